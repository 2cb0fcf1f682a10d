/*
 * Checks playback through the screen and AudioService under Robolectric, on the three-track
 * playlist the screen starts with. Taps, menu items and seek-bar changes go through the activity,
 * and the host is run after each. Assertions read the service's state and index along with the
 * bar's title, time, seek bar and play/pause buttons. Time moves only when the main looper is
 * idled, and that idling drives track ends, the paused blink and the position. The player and the
 * playlist's random source are reached by reflection.
 */
package com.brameto.lagudemybanyuwangioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private static final String EXTRA = "com.brameto.lagudemybanyuwangioffline.extra.";
	/**
	 * 100 ms past a track's length, so idling this long passes its end. TRACK_MS lies between 3000
	 * and 3999, as the total "0:03" shows.
	 */
	private static final Duration TRACK_END = Duration.ofMillis(ServiceHost.TRACK_MS + 100);

	/**
	 * Robolectric's main looper: idleFor advances its clock and runs the tasks that fall due.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
	private ServiceHost host;
	private AudioService service;
	private ActivityController<Audio594786> controller;
	private Audio594786 screen;
	private TextView title;
	private TextView current;
	private SeekBar seekBar;
	private View play;
	private View pause;

	@Before
	public void setUp()
	{
		start();
	}

	/**
	 * Kept apart from setUp so modesSurviveNewStart can build a fresh host, service and screen
	 * mid-test. The views are looked up only after the host has run.
	 */
	private void start()
	{
		host = new ServiceHost();
		service = host.audioService;
		controller = Robolectric.buildActivity(Audio594786.class).setup();
		screen = controller.get();
		host.run();
		title = (TextView)screen.findViewById(R.id.track_title);
		current = (TextView)screen.findViewById(R.id.time_current);
		seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		play = screen.findViewById(R.id.play);
		pause = screen.findViewById(R.id.pause);
	}

	/**
	 * index is zero-based while titles count from 1, so index 1 expects "Placeholder Track 2".
	 */
	private void assertPlaying(int index)
	{
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals("Placeholder Track " + (index + 1), title.getText().toString());
	}

	@Test
	public void tappingRowPlaysTrackOnBar()
	{
		View root = screen.getWindow().getDecorView();
		// RecyclerView creates rows only during layout, so the window is measured and laid out at
		// 480×800 before the rows are counted.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		assertEquals(3, list.getChildCount());
		list.getChildAt(1).performClick();
		host.run();

		assertPlaying(1);
		assertEquals("track_02.wav", service.getCurrentItem().uri);
		assertEquals("0:00", current.getText().toString());
		assertEquals("0:03", ((TextView)screen.findViewById(R.id.time_total)).getText().toString());
		assertTrue(seekBar.isEnabled());
		assertEquals(ServiceHost.TRACK_MS, seekBar.getMax());
		assertEquals(View.VISIBLE, pause.getVisibility());
		assertEquals(View.GONE, play.getVisibility());
		// Laid out again so the rows rebind after the track change; only row 1 then has a
		// non-transparent background.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		for (int i = 0; i < 3; i++)
			assertEquals(i == 1, ((ColorDrawable)list.getChildAt(i).getBackground()).getColor() != 0);
	}

	@Test
	public void pauseBlinksThenPlayResumesAndStopResets()
	{
		screen.onItemClick(0);
		host.run();
		// One second of play, so the paused position is at least 1000 ms.
		looper.idleFor(Duration.ofMillis(1000));
		pause.performClick();
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
		int position = service.getPosition();
		assertTrue(position >= 1000);
		// While paused, the current time blinks: hidden 600 ms after the pause, shown at 1100 ms,
		// hidden again at 1600 ms, with the position unchanged throughout.
		looper.idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, current.getVisibility());
		looper.idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, current.getVisibility());
		looper.idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, current.getVisibility());
		assertEquals(position, service.getPosition());

		// Once resumed, the position advances by exactly the clock time since resuming, since the
		// service and the test read the same fake clock.
		long resumed = SystemClock.uptimeMillis();
		play.performClick();
		host.run();
		assertPlaying(0);
		assertEquals(position + SystemClock.uptimeMillis() - resumed, service.getPosition());
		assertEquals(View.VISIBLE, pause.getVisibility());
		looper.idleFor(Duration.ofMillis(1000));
		// While playing, the time stays shown.
		assertEquals(View.VISIBLE, current.getVisibility());

		// Stop clears the track: the title is empty, the time reads "0:00", the seek bar is at 0
		// and the play button is back.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertFalse(service.hasTrack());
		assertEquals("", title.getText().toString());
		assertEquals("0:00", current.getText().toString());
		assertEquals(0, seekBar.getProgress());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
	}

	@Test
	public void nextAndPrevFollowListThenShuffleOrder()
	{
		View next = screen.findViewById(R.id.next);
		View prev = screen.findViewById(R.id.prev);
		screen.onItemClick(0);
		host.run();
		// From track 0: next goes to 1, prev to 0, prev wraps to 2, and next wraps back to 0.
		int[] sequential = { 1, 0, 2, 0 };
		for (int i = 0; i < 4; i++)
		{
			(i == 0 || i == 3 ? next : prev).performClick();
			host.run();
			assertPlaying(sequential[i]);
		}

		// Seeded so that in the shuffle order track 1 does not follow track 0.
		ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(0));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		host.run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// at is where track 0 sits in the shuffle order, and each next steps one place on,
		// wrapping past the end. After three steps play is back at track 0, so prev lands on the
		// place before it, (at+2) % 3.
		List<Integer> order = service.getPlaylist().shuffleOrder;
		int at = order.indexOf(0);
		// Proves the order differs from list order, so the steps below really follow the shuffle.
		assertNotEquals(1, (int)order.get((at + 1) % 3));
		for (int i = 1; i <= 3; i++)
		{
			next.performClick();
			host.run();
			assertPlaying(order.get((at + i) % 3));
		}
		prev.performClick();
		host.run();
		assertPlaying(order.get((at + 2) % 3));
	}

	@Test
	public void trackEndFollowsRepeatMode()
	{
		// OFF: on to the next track, and stop after the last.
		screen.onItemClick(1);
		host.run();
		// Track 1 ends and play moves to 2; when 2 ends with repeat off, playback stops and the
		// bar clears.
		looper.idleFor(TRACK_END);
		host.run();
		assertPlaying(2);
		looper.idleFor(TRACK_END);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("", title.getText().toString());
		assertEquals(View.VISIBLE, play.getVisibility());

		screen.findViewById(R.id.indicator_repeat).performClick();
		host.run();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		screen.onItemClick(2);
		host.run();
		// Repeating one track replays index 2 on a new player instance, which the reference check
		// proves.
		Object player = ReflectionHelpers.getField(service, "player");
		looper.idleFor(TRACK_END);
		host.run();
		assertPlaying(2);
		assertNotSame(player, ReflectionHelpers.getField(service, "player"));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		host.run();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// ALL_TRACKS wraps from the last track to the first.
		looper.idleFor(TRACK_END);
		host.run();
		assertPlaying(0);
	}

	@Test
	public void draggingSeekBarMovesPosition()
	{
		screen.onItemClick(0);
		host.run();
		// A user drag (fromUser true) to 2000 ms seeks the service, and the bar shows "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, service.getPosition());
		assertEquals(2000, seekBar.getProgress());
		assertEquals("0:02", current.getText().toString());

		// While paused too, and the track stays paused.
		pause.performClick();
		host.run();
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		host.run();
		assertEquals(500, service.getPosition());
		assertEquals(500, seekBar.getProgress());
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
	}

	@Test
	public void modesSurviveNewStart()
	{
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Round 0 checks that the shuffle and repeat-one set before the restart survived it, then
		// switches them to off and all. Round 1 checks that those settings survive the next
		// restart.
		for (int round = 0; round < 2; round++)
		{
			// A new start of the app, its playback stopped first.
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			controller.pause().stop().destroy();
			host.run();
			start();
			screen.onItemClick(round == 0 ? 1 : 2);
			host.run();
			// With repeat-one, track 1 replays at its end; with repeat-all and no shuffle, track 2
			// ends into track 0.
			looper.idleFor(TRACK_END);
			host.run();
			if (round == 0)
			{
				assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
				assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
				ImageView repeat = (ImageView)screen.findViewById(R.id.indicator_repeat);
				// The repeat indicator shows the repeat-one icon.
				assertEquals(R.drawable.ic_repeat_one_black_24dp,
						shadowOf(repeat.getDrawable()).getCreatedFromResId());
				assertPlaying(1);
				screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
				screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
			}
			else
			{
				assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
				assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
				assertPlaying(0);
			}
		}
	}

	@Test
	public void failedTrackEndsInErrorOnBar()
	{
		Playlist playlist = service.getPlaylist();
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.uri = "http://127.0.0.1/missing.mp3";
		builder.title = "Missing";
		builder.type = AudioItem.AudioType.URL;
		playlist.items.add(builder.build());
		// A fourth, URL-type item whose data source the shadow player is told to reject with an
		// IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(builder.uri), new IOException());
		screen.onItemClick(3);
		host.run();
		// Failing to open it stops playback, and the title reads "Unable to play" followed by the
		// item's title.
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Missing", title.getText().toString());
		assertEquals(View.VISIBLE, play.getVisibility());

		// An error while playing ends the same way.
		screen.onItemClick(0);
		host.run();
		assertPlaying(0);
		MediaPlayer player = ReflectionHelpers.getField(service, "player");
		// Simulates a player error mid-play.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Placeholder Track 1", title.getText().toString());

		// Assets are opened under the playlist's folder.
		playlist.folder = "missing";
		screen.onItemClick(1);
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Placeholder Track 2", title.getText().toString());
	}

	@Test
	public void pendingPlayLoadsItsPlaylistFirst() throws Exception
	{
		// The service is handed another playlist, so a PLAY for the real one must first run the
		// intent that loads it.
		String id = service.getPlaylist().playlistId;
		Playlist other = new Playlist();
		other.playlistId = "other";
		AudioService.setPlaylist(other);
		// Built as context-menu group 11 builds it.
		Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", 2);
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		intent.putExtra(EXTRA + "PLAYLIST_ID", id);
		intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio594786_PlaylistManager.getKeyPrefix());
		intent.putExtra(EXTRA + "TITLE", "Placeholder Track 3");
		Intent load = Audio594786_PlaylistManager.loadIntent(host.app, "Audio594786_playlist.json");
		// The load intent travels as a PendingIntent extra, and the PLAY itself is sent as a
		// PendingIntent as well.
		intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(host.app, RequestIdGenerator.next(), load, 0));
		PendingIntent.getService(host.app, RequestIdGenerator.next(), intent, 0).send();
		host.run();
		// The load restored the playlist id; index 2 then played, showing the title from the
		// extra.
		assertEquals(id, service.getPlaylist().playlistId);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("track_03.wav", service.getCurrentItem().uri);
		assertEquals("Placeholder Track 3", title.getText().toString());

		// A STOP while its playlist loads drops the PLAY.
		AudioService.setPlaylist(other);
		// PLAY and STOP are both queued before running. The playlist still loads, but nothing
		// plays.
		host.start(intent);
		host.start(new Intent(service.getStopAction(), null, host.app, AudioService.class));
		host.run();
		assertEquals(id, service.getPlaylist().playlistId);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}
}
