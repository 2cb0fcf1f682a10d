/*
 * Exercises the playlist manager service and the screen's use of it. A first start expands the
 * resource arrays into a list and saves it, while later starts load the saved file unless it is
 * stale. LOAD, EXPAND, SAVE and CANCEL each end in a PlaylistStatus. Actions go in through the
 * host or the screen, readStatus reads the status back, and every manager broadcast is recorded in
 * events in arrival order. Tests edit, age or corrupt the saved file between starts to steer which
 * path runs.
 */
package com.brameto.lagudemybanyuwangioffline;

import static com.brameto.lagudemybanyuwangioffline.Audio594786_PlaylistManager.readStatus;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
	/**
	 * Prefix of the manager's actions and broadcasts.
	 */
	private static final String PM = "com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.";
	private static final String EXTRA = "com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.";
	private static final String FILE = "Audio594786_playlist.json";
	/**
	 * 24 × 60 × 60 × 1000 ms; the max age the tests pass to LOAD.
	 */
	private static final long DAY = 86400000L;

	private ServiceHost host;
	private File file;
	private String[] titles;
	// Each manager broadcast as "NAME" or "NAME:STATUS".
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp()
	{
		host = new ServiceHost();
		file = host.app.getFileStreamPath(FILE);
		titles = host.app.getResources().getStringArray(R.array.Audio594786_track_titles);
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PM + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Strips the broadcast prefix and appends any status, e.g. PLAYLIST_NOT_LOADED
				// with STALE gives "PLAYLIST_NOT_LOADED:STALE".
				events.add(intent.getAction().substring((PM + "broadcast.").length())
						+ (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	// The rows the list shows, the current one marked with "*".
	private static List<String> rows(Audio594786 activity)
	{
		// Measured and laid out at 480×800 so the RecyclerView has bound its rows.
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView text = (TextView)list.getChildAt(i).findViewById(android.R.id.text1);
			// The current row is the one whose text is set bold.
			boolean bold = text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
			rows.add((bold ? "*" : "") + text.getText());
		}
		return rows;
	}

	// A manager intent for the playlist file; the array extras are read by EXPAND only.
	private static Intent intent(String action, int titlesRes)
	{
		Intent intent = new Intent(PM + "action." + action, null, RuntimeEnvironment.getApplication(),
				Audio594786_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio594786_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", titlesRes);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio594786_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio594786_track_types);
		// Every intent asks for a save after expanding, so a successful EXPAND also broadcasts
		// PLAYLIST_SAVED.
		return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void firstStartExpandsArraysIntoListAndFile() throws Exception
	{
		// No saved file yet, so the start must go through NOT_FOUND, expand and save, in that
		// order.
		assertFalse(file.exists());
		Audio594786 activity = Robolectric.buildActivity(Audio594786.class).setup().get();
		host.run();

		assertEquals(asList(titles), rows(activity));
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
		assertTrue(Files.readString(file.toPath()).contains(titles[2]));
	}

	@Test
	public void secondStartLoadsSavedFile() throws Exception
	{
		ActivityController<Audio594786> first = Robolectric.buildActivity(Audio594786.class).setup();
		host.run();
		first.pause().stop().destroy();
		host.run();
		// Edits the saved file: the first title changes, and currentIndex goes from -1 to 1 so the
		// second start marks row 1 as current.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(titles[0], "Edited Title")
				.replace("\"currentIndex\":-1", "\"currentIndex\":1"));
		events.clear();

		Audio594786 activity = Robolectric.buildActivity(Audio594786.class).setup().get();
		host.run();

		assertEquals(asList("Edited Title", "*" + titles[1], titles[2]), rows(activity));
		assertEquals("PLAYLIST_LOADED", events.get(0));
		assertFalse(events.contains("PLAYLIST_EXPANDED"));
		// Loading did not rewrite the file.
		assertTrue(Files.readString(file.toPath()).contains("Edited Title"));
	}

	@Test
	public void staleFileIsExpandedAgain() throws Exception
	{
		ActivityController<Audio594786> first = Robolectric.buildActivity(Audio594786.class).setup();
		host.run();
		first.pause().stop().destroy();
		host.run();
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(titles[0], "Old Title"));
		// Dated a day and one minute back, older than the max age the screen loads with. The next
		// start therefore expands again and overwrites "Old Title".
		assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 60000));
		events.clear();

		Audio594786 activity = Robolectric.buildActivity(Audio594786.class).setup().get();
		host.run();

		assertEquals(asList(titles), rows(activity));
		assertEquals("PLAYLIST_NOT_LOADED:STALE", events.get(0));
		assertFalse(Files.readString(file.toPath()).contains("Old Title"));
	}

	@Test
	public void loadGivesStatusByFileAndAge() throws Exception
	{
		// No file yet: NOT_FOUND.
		host.start(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus(host.app));

		// Unparseable content: ERROR_LOADING.
		Files.writeString(file.toPath(), "{ not json");
		host.start(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));

		// EXPAND needs a current playlist as its template. With one set, it writes the file; LOAD
		// then finds it FRESH and shares the loaded playlist with the audio service.
		Audio594786_PlaylistManager.setCurrentPlaylist(new Playlist());
		host.start(intent("EXPAND", R.array.Audio594786_track_titles));
		host.start(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
		assertEquals(titles[1], Audio594786_PlaylistManager.getCurrentPlaylist().getItem(1).title);
		assertSame(Audio594786_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());

		// older than the max age, or dated in the future: stale; a max age of 0 ignores the age
		assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 60000));
		host.start(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals(PlaylistStatus.STALE, readStatus(host.app));
		host.start(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
		assertTrue(file.setLastModified(System.currentTimeMillis() + 3600000));
		host.start(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
		assertEquals(PlaylistStatus.STALE, readStatus(host.app));
		// Idles the main looper so all queued broadcasts are delivered before the list is
		// compared.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), events);
	}

	@Test
	public void expandAndSaveEndInTheirStatus() throws Exception
	{
		Playlist template = new Playlist();
		template.playlistId = "test-playlist";
		Audio594786_PlaylistManager.setCurrentPlaylist(template);
		// Expanding with activity_000_classes as the titles fails; the template stays current and
		// no file is written.
		host.start(intent("EXPAND", R.array.activity_000_classes));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(host.app));
		assertSame(template, Audio594786_PlaylistManager.getCurrentPlaylist());
		assertFalse(file.exists());

		// With no current playlist, EXPAND has nothing to expand and SAVE has nothing to save.
		Audio594786_PlaylistManager.setCurrentPlaylist(null);
		host.start(intent("EXPAND", R.array.Audio594786_track_titles));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(host.app));
		host.start(intent("SAVE", 0));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(host.app));
		assertFalse(file.exists());

		Audio594786_PlaylistManager.setCurrentPlaylist(template);
		// With the template back, EXPAND keeps its playlistId, fills three items and saves.
		host.start(intent("EXPAND", R.array.Audio594786_track_titles));
		assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
		Playlist expanded = Audio594786_PlaylistManager.getCurrentPlaylist();
		assertEquals("test-playlist", expanded.playlistId);
		assertEquals(3, expanded.size());
		assertEquals(titles[1], expanded.getItem(1).title);
		assertTrue(Files.readString(file.toPath()).contains(titles[1]));

		// After the file is deleted, SAVE writes it anew with the changed current index.
		assertTrue(file.delete());
		expanded.setCurrentIndex(2);
		host.start(intent("SAVE", 0));
		assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
		assertTrue(Files.readString(file.toPath()).contains("\"currentIndex\":2"));
		shadowOf(Looper.getMainLooper()).idle();
		// Failures are broadcast as ERROR with their status; successes are broadcast under their
		// own names.
		assertEquals(asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED"), events);
	}

	@Test
	public void cancelDuringLoadGivesCancelledLoading() throws Exception
	{
		Files.writeString(file.toPath(), "{\"playlistId\":\"saved\",\"items\":[]}");
		Playlist before = new Playlist();
		Audio594786_PlaylistManager.setCurrentPlaylist(before);
		Audio594786_PlaylistManager manager = (Audio594786_PlaylistManager)host.service(
				Audio594786_PlaylistManager.class.getName());
		// The worker is held so that the cancel reaches the service while the load is under way.
		Looper worker = (Looper)ReflectionHelpers.getField(manager, "mServiceLooper");
		shadowOf(worker).pause();
		// Handed to the service directly with start id 100 while its worker is paused, so the load
		// is queued but not yet begun when CANCEL arrives through the host.
		manager.onStartCommand(intent("LOAD", 0).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), 0, 100);
		host.start(intent("CANCEL", 0));
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();

		// The cancelled load reports CANCELLED_LOADING as an ERROR broadcast and leaves the
		// current playlist untouched.
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
		assertEquals(asList("ERROR:CANCELLED_LOADING"), events);
		assertSame(before, Audio594786_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void refreshShowsProgressUntilExpandedOrError() throws Exception
	{
		Audio594786 activity = Robolectric.buildActivity(Audio594786.class).setup().get();
		host.run();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		events.clear();

		// Refresh shows its progress action view at once; running the host finishes the expand and
		// save, which collapses it.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		assertEquals(asList(titles), rows(activity));

		// an expand that fails (no playlist to expand) clears the progress too
		events.clear();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		// Cleared after the click but before the host runs, so the queued expand finds no
		// playlist.
		Audio594786_PlaylistManager.setCurrentPlaylist(null);
		host.run();
		assertEquals(asList("ERROR:ERROR_EXPANDING"), events);
		assertFalse(refresh.isActionViewExpanded());

		// With no current track, going to it shows the no_current_track toast.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
