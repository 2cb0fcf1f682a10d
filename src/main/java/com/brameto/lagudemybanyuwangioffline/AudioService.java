package com.brameto.lagudemybanyuwangioffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to read its state and send
 * the ...audio.action.* intents to control it; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_BASE = "com.brameto.lagudemybanyuwangioffline.audio.action.";
	private static final String EXTRA_BASE = "com.brameto.lagudemybanyuwangioffline.extra.";
	private static final String BROADCAST_BASE = "com.brameto.lagudemybanyuwangioffline.broadcast.";

	/**
	 * Static, so the playlist manager can hand over a loaded playlist without a binding. Stale
	 * once the manager has expanded a newer version of it.
	 */
	private static volatile Playlist playlist;
	private static volatile boolean playlistStale;

	/**
	 * The index a PLAY without TRACK_INDEX starts at when the playlist has no current track.
	 */
	public int startIndex;

	/**
	 * True while a PLAY waits for its playlist to be loaded; clearing it drops that PLAY.
	 */
	private boolean autoPlay;
	private String autoPlayPlaylistId;
	private int autoPlayIndex;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	// player and currentItem are set exactly while the state is not Stopped
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;

	private final BroadcastReceiver playlistLoadedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The manager has already handed the loaded playlist over through setPlaylist.
			if (autoPlay && autoPlayPlaylistId.equals(intent.getStringExtra(
					"com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.PLAYLIST_ID")))
			{
				autoPlay = false;
				play(autoPlayIndex);
			}
		}
	};

	public static void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		playlistStale = false;
	}

	/**
	 * Called with the playlist as it was before an expansion: a held copy of it is out of date,
	 * so the next PLAY carrying its PLAYLIST_ID reloads it first.
	 */
	public static void markExpanded(Playlist expanded)
	{
		if (playlist != null && playlist.isSameAs(expanded))
			playlistStale = true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public String getPlayAction()
	{
		return ACTION_BASE + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_BASE + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_BASE + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION_BASE + "PREV";
	}

	public String getNextAction()
	{
		return ACTION_BASE + "NEXT";
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getTrackTitle()
	{
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isActive()
	{
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isStream();
	}

	// Milliseconds, or -1 when no prepared track
	public int getPosition()
	{
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seek(int ms)
	{
		if (isPlaying() || isPaused())
		{
			player.seekTo(ms);
			broadcastManager.sendBroadcast(broadcastIntent("POSITION_CHANGED")
					.putExtra(EXTRA_BASE + "SEEK_POSITION", ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
		if (getPlayAction().equals(action))
		{
			onPlay(intent);
		}
		else if (getPauseAction().equals(action))
		{
			if (isPlaying())
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			// A PLAY still waiting for its playlist is dropped too.
			autoPlay = false;
			stop();
		}
		else if (getPrevAction().equals(action))
		{
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		player.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// Playlist.advance applies the repeat and shuffle modes.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void onPlay(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
		if (playlistId != null && (playlistStale || playlist == null || !playlistId.equals(playlist.playlistId)))
		{
			// Started from a PendingIntent for a playlist this service does not hold: load it,
			// then play once the manager reports it loaded.
			autoPlay = true;
			autoPlayPlaylistId = playlistId;
			autoPlayIndex = index;
			IntentFilter filter = new IntentFilter(
					intent.getStringExtra(EXTRA_BASE + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
			broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
			try
			{
				((PendingIntent)intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT")).send();
			}
			catch (PendingIntent.CanceledException e)
			{
				autoPlay = false;
			}
			return;
		}
		if (playlist == null)
			return;
		// A PLAY for the paused track resumes it.
		if (isPaused() && (index == -1 || AudioItem.isSameTrack(playlist.getItem(index), currentItem)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (index == -1)
			index = playlist.getCurrentIndex();
		if (index == -1)
			index = startIndex;
		play(index);
	}

	private void play(int index)
	{
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
			return;
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		broadcastManager.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", item.title));
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets().openFd(
						folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				// A track held by the screen's download cache plays from its file.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
				player.setDataSource(path != null && new File(path).exists() ? path : item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	// Stops and reports the track that could not be played.
	private void fail()
	{
		String message = getString(R.string.error_unable_to_play, getTrackTitle());
		stop();
		broadcastManager.sendBroadcast(broadcastIntent("ERROR")
				.putExtra(EXTRA_BASE + "ERROR_MESSAGE", message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		broadcastManager.sendBroadcast(broadcastIntent("STATE_CHANGED")
				.putExtra(EXTRA_BASE + "STATE", newState.name())
				.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType));
	}

	private Intent broadcastIntent(String name)
	{
		Intent intent = new Intent(BROADCAST_BASE + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
