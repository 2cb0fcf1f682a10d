/*
 * Robolectric tests for the track actions of the Audio594786 screen: sharing, the track info
 * dialog, and setting a track as ringtone, notification or alarm sound. Each test first calls
 * open, which saves a playlist file and starts the screen with a fresh ServiceHost. It then picks
 * context menu items through select, which runs the host afterwards so that services, broadcasts
 * and AsyncTasks finish before the assertions. Results are read from started intents, shown
 * dialogs, toasts, and the MediaStore rows and default sounds the platform reports.
 */
package com.brameto.lagudemybanyuwangioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackActionsTest
{
	private static final AudioItem.AudioType ASSET = AudioItem.AudioType.ASSET,
			STREAM = AudioItem.AudioType.STREAM;
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Prefix of the local broadcast actions the tests listen for; RINGTONE_SET or ERROR is
	 * appended to it.
	 */
	private static final String RINGTONE = "com.brameto.lagudemybanyuwangioffline.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * host, controller and activity are set by open; activity is replaced when the screen is
	 * recreated.
	 */
	private ServiceHost host;
	private ActivityController<Audio594786> controller;
	private Audio594786 activity;
	private HttpServer server;

	/**
	 * Runs after every test; server stays null in the tests that start no HTTP server.
	 */
	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	@Test
	public void shareSendsListeningText()
	{
		// Current index 0. item's arguments run type, uri, title, album, artist, year, so "Live"
		// is the album and "Duo" the artist.
		open(0, item(ASSET, "track_01.wav", "Intro", "Live", "Duo", "2001"),
				item(ASSET, "track_02.wav", "Solo", null, "Duo", "1999"),
				item(AudioItem.AudioType.URL, "http://127.0.0.1:9/song.mp3", "Song", null, null, null));
		select(4, 0);
		// Non-null album, artist and year are joined by ", " in brackets; the second track has no
		// album, so only "Duo, 1999" is shown.
		assertEquals("Listening to Intro (Live, Duo, 2001)", sentText());
		select(4, 1);
		assertEquals("Listening to Solo (Duo, 1999)", sentText());
		select(4, 2);
		// A URL track with no tags gets its uri after the title instead of a bracket.
		assertEquals("Listening to Song http://127.0.0.1:9/song.mp3", sentText());
		// The options menu shares the playlist's current track while the player has none.
		shadowOf(activity).clickMenuItem(R.id.share);
		// open gave index 0, so the first track is the one shared.
		assertEquals("Listening to Intro (Live, Duo, 2001)", sentText());
	}

	@Test
	public void trackInfoShowsTagsAndHidesEmptySections()
	{
		// Every asset file descriptor is mapped to the data source "asset", so the metadata added
		// below is what the retriever returns for any opened asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro (tag)");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Duo");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		AudioItem intro = item(ASSET, "track_01.wav", "Intro", null, null, null);
		intro.description = "The first song";
		// Index -1 leaves no current track; "missing.wav" is not among the app's assets.
		open(-1, intro, item(ASSET, "missing.wav", "Gone", null, null, null));

		Dialog info = trackInfo(0);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertTrue(shown.get(0) instanceof ProgressDialog);
		// Exactly two dialogs: the progress dialog shown while the tags load, then the info
		// dialog.
		assertEquals(Arrays.asList(shown.get(0), info), shown);
		// The tag title replaces the playlist title "Intro".
		assertEquals("Intro (tag)", text(info, R.id.title_text));
		assertEquals("Duo", text(info, R.id.artist_text));
		assertEquals("Live", text(info, R.id.album_text));
		assertEquals("The first song", text(info, R.id.description_text));
		// No year tag and not a stream, so those sections are gone.
		assertHidden(info, R.id.year_heading, R.id.year_line, R.id.year_text,
				R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);

		// An asset that can't be opened shows no info.
		Dialog progress = trackInfo(1);
		assertTrue(progress instanceof ProgressDialog);
		assertNotSame(shown.get(0), progress);
		// The shown dialogs are the first progress dialog, the info dialog and the new progress
		// dialog; no second info dialog is added.
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void streamInfoFromStatusPage() throws Exception
	{
		// Port 0 makes the system choose a free port, read back below for the stream URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange ->
		{
			// Like a Shoutcast server, it gives the page to browsers only.
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Any other User-Agent gets "ICY 200 OK", so the test only passes if the app's request
			// looks like a browser's.
			byte[] body = (agent != null && agent.startsWith("Mozilla") ?
					"<html><body>5,1,12,100,7,128,Duo - Song, Live</body></html>" : "ICY 200 OK")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AudioItem radio = item(STREAM, "http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
				"Radio", null, null, null);
		radio.description = "Live radio";
		open(-1, radio);

		Dialog info = trackInfo(0);
		// From the body, 5 is read as current listeners, 1 as online, 12 as peak, 100 as maximum
		// and 128 as bitrate; everything after the sixth comma, commas included, becomes the song
		// title below the station title.
		assertEquals("Radio\n\nDuo - Song, Live", text(info, R.id.title_text));
		assertEquals("Status: online\nListeners: 5 of 100\nPeak listeners: 12\nMax listeners: 100\n"
				+ "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Live radio", text(info, R.id.description_text));
		assertHidden(info, R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
				R.id.year_heading, R.id.year_text);
	}

	@Test
	public void unreachableStreamShowsEmptyInfo() throws Exception
	{
		int port;
		// The socket is closed at once, so nothing listens on the port and the connection fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = socket.getLocalPort();
		}
		open(-1, item(STREAM, "http://127.0.0.1:" + port + "/stream", "Radio", null, null, null));

		Dialog info = trackInfo(0);
		assertEquals("Radio", text(info, R.id.title_text));
		// Only the title is left visible when the status page can't be read.
		assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
				R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text);
	}

	@Test
	public void cancellingProgressStopsFetch()
	{
		open(-1, item(ASSET, "track_01.wav", "Intro", null, null, null));
		List<Runnable> fetches = new ArrayList<>();
		// Holds the fetch instead of running it, so the dialog can be cancelled while the fetch is
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);

		Dialog progress = trackInfo(0);
		assertTrue(progress.isShowing());
		progress.cancel();
		assertEquals(1, fetches.size());
		// The fetch finishes after the cancel; the checks below show that its result neither keeps
		// the progress dialog up nor opens a new dialog.
		fetches.get(0).run();
		host.run();
		assertFalse(progress.isShowing());
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void trackInfoFetchGoesOnAfterRotation()
	{
		open(-1, item(ASSET, "track_01.wav", "Intro", null, null, null));
		// The fetch is dropped, so it never finishes before the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(fetch -> { });
		trackInfo(0);
		// The screen turns while the fetch runs. As the platform does, the new screen prepares
		// the restored progress dialog before its list has loaded again.
		activity = controller.recreate().get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Dialog id 3 is created and prepared on the new screen; with the executor running in
		// place again, preparing it starts the fetch anew.
		activity.onPrepareDialog(3, activity.onCreateDialog(3));
		host.run();
		assertEquals("Intro", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void alarmSoundSetWithPermissionsGranted() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		open(-1, item(ASSET, "track_01.wav", "Intro", null, null, null));
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
		filter.addAction(RINGTONE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both actions are registered with the default category; results collects every action
		// received, in order.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent.getAction());
			}
		}, filter);

		select(3, 0);
		String sound = defaultSound(RingtoneManager.TYPE_ALARM);
		// The sound must be a row of the external audio media table.
		assertTrue(sound, sound.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
		try (InputStream asset = app.getAssets().open("track_01.wav");
				InputStream row = app.getContentResolver().openInputStream(Uri.parse(sound)))
		{
			// The row's content must match the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), row.readAllBytes());
		}
		assertEquals("Intro", column(sound, MediaStore.MediaColumns.TITLE));
		assertEquals("audio/x-wav", column(sound, MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(column(sound, MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Alarms"));
		assertEquals("1", column(sound, MediaStore.Audio.AudioColumns.IS_ALARM));
		// Only the alarm default is changed; the ringtone stays unset.
		assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
		assertEquals(Arrays.asList(RINGTONE + "RINGTONE_SET"), results);
	}

	@Test
	public void permissionStepsBeforeSetting()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is denied and the WRITE_SETTINGS app op errors, so the app can't yet write
		// settings.
		shadowOf(app).denyPermissions(STORAGE);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open(-1, item(ASSET, "track_01.wav", "Intro", null, null, null),
				item(ASSET, "track_02.wav", "Solo", null, null, null));

		// No WRITE_SETTINGS: the user is asked and sent to the settings screen.
		select(3, 1);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		// The settings screen is opened for this package, as the "package:" data shows.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		// Allowed before the result comes back, as if the user had switched it on in settings.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		// Back with it, the storage permission is asked for; denied, nothing is set.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Denied: no alarm sound may be set.
		answer(PackageManager.PERMISSION_DENIED);
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

		// Asked again and granted, the pending track is set.
		select(3, 1);
		// answer consumes the next permission request, which is the one this second select made.
		answer(PackageManager.PERMISSION_GRANTED);
		assertEquals("track_02.wav", column(defaultSound(RingtoneManager.TYPE_ALARM),
				MediaStore.MediaColumns.DISPLAY_NAME));
	}

	@Test
	public void soundNotSetWhenChecksFail()
	{
		shadowOf(app).grantPermissions(STORAGE);
		open(-1, item(ASSET, "track_01.wav", "Intro", null, null, null),
				item(STREAM, "http://127.0.0.1:9/stream", "Radio", null, null, null));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("Unable to set alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		select(2, 1);
		assertEquals("Unable to set a live stream as notification sound.", ShadowToast.getTextOfLatestToast());
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals("Unable to set a ringtone on a device without telephony.",
				ShadowToast.getTextOfLatestToast());
		for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM})
			assertNull(defaultSound(type));
	}

	/**
	 * Fills only the fields the tests read; description is set by the callers that need it.
	 */
	private static AudioItem item(AudioItem.AudioType type, String uri, String title, String album,
			String artist, String year)
	{
		AudioItem item = new AudioItem();
		item.type = type;
		item.uri = uri;
		item.title = title;
		item.album = album;
		item.artist = artist;
		item.year = year;
		return item;
	}

	// Saves the playlist as the app does, so that the screen loads it on start.
	private void open(int current, AudioItem... items)
	{
		// ServiceHost clears the in-memory playlists, so the screen gets its list from this saved
		// file.
		Playlist playlist = new Playlist.PlaylistBuilder(app).build();
		playlist.playlistId = "Audio594786/test";
		playlist.items = new ArrayList<>(Arrays.asList(items));
		playlist.setCurrentIndex(current);
		try
		{
			new Playlist.PlaylistFile(playlist).save(app, "Audio594786_playlist.json");
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		// The host is built before the activity so that its services are already bound when the
		// screen starts.
		host = new ServiceHost();
		controller = Robolectric.buildActivity(Audio594786.class).setup();
		activity = controller.get();
		host.run();
		// Fails fast if the screen did not load the saved playlist.
		assertEquals(items[0].title, Audio594786_PlaylistManager.getCurrentPlaylist().getItem(0).title);
	}

	private void select(int group, int position)
	{
		// The position goes in as the menu item's id, and the group picks the action: 1 ringtone,
		// 2 notification, 3 alarm, 4 share, 6 track info, as the tests show.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		// Running the host lets services and AsyncTasks started by the action finish before the
		// caller checks them.
		host.run();
	}

	private Dialog trackInfo(int position)
	{
		select(6, position);
		// Either the progress dialog or the info dialog, whichever was shown last.
		return ShadowDialog.getLatestDialog();
	}

	private String sentText()
	{
		// Takes the next started activity off the queue, so each call sees the next share in
		// order.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	// The system's answer to the storage permission request.
	private void answer(int result)
	{
		// Robolectric sends the permission request as an activity for result; these extras are the
		// platform's keys for the names and results it returns.
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, answer);
		// Runs the services started once the answer is handled.
		host.run();
	}

	private String defaultSound(int type)
	{
		android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// null when no default of that type was set.
		return uri != null ? uri.toString() : null;
	}

	private String column(String uri, String name)
	{
		// Returns the first row's value and fails the test when the URI has no row.
		try (Cursor row = app.getContentResolver().query(Uri.parse(uri), new String[]{name}, null, null, null))
		{
			assertTrue(row.moveToFirst());
			return row.getString(0);
		}
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// A hidden view fails here, so text also checks that the section is shown.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static void assertHidden(Dialog dialog, int... ids)
	{
		// Each id must be GONE, not merely INVISIBLE.
		for (int id : ids)
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
	}
}
