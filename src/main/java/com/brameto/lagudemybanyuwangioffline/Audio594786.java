/*
 * Runs a screen that lists one playlist of audio tracks, with transport controls, seek bar and
 * shuffle and repeat indicators, and hands playback to AudioService and downloads to
 * AudioCacheService. onCreate either builds the playlist from four parallel resource arrays or
 * asks Audio594786_PlaylistManager to load or expand a saved JSON copy, which comes back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the receivers,
 * and onStop unbinds, unregisters and saves the playlist, so the two calls must stay paired.
 * Player events reach AudioServiceReceiver, which updates title, time, buttons and the pause
 * blink. Shuffle and repeat modes are kept in shared preferences and written to both the
 * activity's playlist and the service's. Context-menu entries lead to track-info dialogs, sharing,
 * cache actions, and ringtone, notification or alarm setting behind WRITE_SETTINGS and storage
 * permission steps.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio594786 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" theme is enabled
	 * for this activity.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Resource id of the application name, or -1 until onCreate resolves it once through Utils;
	 * the share paths use it to build fallback text when no track text is available.
	 */
	int appNameRes = -1;
	/**
	 * With pendingPosition, holds a ringtone request across a permission dialog or the system
	 * settings screen: 1 is ringtone, 2 notification, 3 alarm, and the position is a playlist
	 * index. Both are -1 when nothing is pending and are reset after every grant, refusal or
	 * cancel.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Each receiver field is non-null exactly while its receiver is registered with
	 * localBroadcast; onStart registers only when the field is null and onStop unregisters and
	 * nulls it, so a second onStart cannot register twice.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private int toolbarColor;
	/**
	 * Started on every cache-service connection and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's own playlist; it is replaced by the service's instance when
	 * onServiceConnected finds the two are the same playlist, and by the manager's result when a
	 * load or expand broadcast arrives.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private Toast toast = null;
	private String statusText;

	/**
	 * Tint for transport buttons and time and title text; applyToolbarTheme overwrites it, and
	 * activeTint, used by the shuffle and repeat indicators, starts as the same value.
	 */
	private int normalTint = 0xdfffffff;
	private int activeTint = normalTint;
	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding
	 * marks a bind already requested, so onStart and playTrack do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareMenuShown decides whether the options menu keeps
	 * its share item.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Set true when the activity hands over a non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * A refresh progress request made before the options menu existed; enableRefresh sets it and
	 * it is cleared once the refresh action view can be expanded.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefresh;
	/**
	 * True when Playlist.hasPlaylistFile finds a saved playlist file; it switches loading to the
	 * playlist manager, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	private boolean autoPlayFirst;
	private boolean blinkOn = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the main thread;
	 * dialog changes from the track-info callbacks go through it.
	 */
	private final Handler handler = new Handler();

	// Track info
	private View trackInfoView;
	/**
	 * The track-info fields feed dialog 2 and are saved in onSaveInstanceState, so the dialog
	 * shows the same text and scroll position after the activity is recreated.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while progress dialog 3 is up; null when no fetch
	 * is running.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URI in isDifferentFrom; when they match, stream details are not
	 * fetched and empty stream info is shown instead.
	 */
	volatile String lastHtml;

	// Services
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheListener cacheListener;

	// Views
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is played
	 * once, either on service connection or in refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Once the player service binds, either adopts the service's playlist, when it is the same
	 * one, or gives the service this activity's playlist if the service has none, then starts any
	 * pending automatic playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service object; the null checks that follow
			// allow for it yielding no service.
			audioService = (AudioService)((ServiceBinder)service).reference.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused track from this playlist makes the current time blink, as the Paused
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches is taken over as the shared instance,
				// so the list shows the service's current index and state; a non-matching one is
				// left alone and the activity keeps its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the intent takes priority over playing the first track;
				// both flags are cleared so automatic playback happens only once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; onStart binds again when both serviceBound and
			// serviceBinding are false.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service binds, switches it to the shared "audio_cache.dat" index, merges any
	 * leftover per-activity cache file into it, and starts a CacheSyncTask to reconcile cache
	 * entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheBound = true;
			// Switch the service over to this activity's cache file, saving the previous one first
			if (audioCacheService.currentCache != null)
			{
				// The second argument of selectCache is true only when the service has an index but
				// no file name yet.
				if (!"audio_cache.dat".equals(audioCacheService.currentName))
				{
					// With no current name the service is told to adopt the loaded index under the
					// new name; with another name its index is first saved under that name and
					// unregistered, then the shared file is selected.
					if (audioCacheService.currentName == null || audioCacheService.currentName.length() <= 0)
					{
						audioCacheService.selectCache("audio_cache.dat", true);
					}
					else
					{
						audioCacheService.saveToCache(audioCacheService.currentName);
						AudioCacheService.registerCacheMap(audioCacheService.currentName, null);
						audioCacheService.selectCache("audio_cache.dat", false);
					}
				}
			}
			else
			{
				audioCacheService.selectCache("audio_cache.dat", false);
			}
			// When a separate "Audio594786_cache.dat" exists and is not the current cache,
			// AudioCacheLoader is asked to merge it into the current cache and delete it
			// afterwards.
			if (!AudioCacheService.isNotFound(audioCacheService, "Audio594786_cache.dat")
					&& !"Audio594786_cache.dat".equals(audioCacheService.currentName))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME",
						"Audio594786_cache.dat");
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio594786.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, giving a blinking clock
	 * while paused; startBlink schedules it and hideBlink resets it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time from the service, then posts itself again after 1000
	 * ms while the service is playing; it ends when playback stops or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;
			int position = audioService.getPosition();
			String currentTime;

			// A position of -1 means the service has no position; the time text then reads "0:00".
			if (position != -1)
			{
				seekBar.setProgress(position);
				currentTime = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(position);
				currentTime = "0:00";
			}
			setCurrentTime(currentTime);
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, so clicks without a list position do nothing.
		if (position < 0) return;
		playTrack(position);
		Analytics.track("Audio", "Play", "Audio594786");
	}

	/**
	 * Menu group ids select the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and each item id carries the playlist position, which onContextItemSelected reads
	 * back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on a device that hasTelephony accepts.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contrastColor)
	{
		// A background of -1 means no swatch colour, so the controls bar keeps its colour; the
		// contrast colour is passed on, where -1 selects the theme's toolbar colour.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(contrastColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio594786_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Names of the parent activity classes come from the activity_000_classes string array
		// resource.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen is reachable only when the "material" theme is enabled.
		return themeChecker.isThemeEnabled(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If access is now granted, the stored request resumes with the storage permission step;
		// if not, the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
					requestRingtonePermission(pendingRequestCode, pendingPosition);
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons: play, pause and stop go to the service as start commands; prev
	 * and next go to the service only when it is playing this playlist, otherwise they move the
	 * local current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The command intent is addressed to the service's own class with its play action,
				// carrying the track index and player type 0; a null playlist sends index 0.
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
				i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PLAYER_TYPE", 0);
				startService(i);
				Analytics.track("Audio", "Play", "Audio594786");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK to
			// ALL_TRACKS and back to OFF, each change showing a short toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist position set when the menu was built; -1 is left to the base
		// class.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info only records the item and shows progress dialog 3; onPrepareDialog then
		// starts the fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
		// Groups 1 to 3 share one path: with WRITE_SETTINGS granted they go on to the storage
		// permission check, otherwise the user is sent to the settings screen first and
		// onActivityResult resumes the request.
		case 1:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(1, position);
				else
					requestWriteSettingsPermission(1, position);
			}
			break;
		case 2:
			if (notificationAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(2, position);
				else
					requestWriteSettingsPermission(2, position);
			}
			break;
		case 3:
			if (alarmAllowed)
			{
				if (canWriteSettings())
					requestRingtonePermission(3, position);
				else
					requestWriteSettingsPermission(3, position);
			}
			break;
		case 4: // share
		{
			if (!shareAllowed) return true;
			Intent shareIntent = null;
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null)
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				else
				{
					// When getListeningText gives an empty string, the message falls back to the
					// listening text with the application name.
					String message = getListeningText(audioItem);
					if (message.length() == 0)
						message = getString(R.string.listening_to,
								Utils.getApplicationName(this, appNameRes));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null)
			{
				startActivity(shareIntent);
			}
			break;
		}
		// Download-then-play: a PLAY intent for this position is wrapped in a PendingIntent and
		// given to the cache download, so playback starts once the file is cached. Streams and
		// non-cacheable items are skipped.
		case 11: // download to cache, then play
		{
			if (playlist == null) break;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isStream())
				break;
			// Each PendingIntent gets a fresh request code from RequestIdGenerator, so a new one
			// does not replace an earlier one built from a similar intent.
			int requestId = RequestIdGenerator.next();
			Intent initialIntent = new Intent("com.brameto.lagudemybanyuwangioffline.audio.action.PLAY",
					null, this, AudioService.class);
			initialIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TRACK_INDEX", position);
			initialIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PLAYER_TYPE", 0);
			if (playlist != null)
			{
				initialIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PLAYLIST_ID",
						playlist.playlistId);
			}
			// The manager key prefix and a pending playlist LOAD intent let the service reload
			// this playlist from its JSON file when it must play the track later.
			initialIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PLAYLIST_MANAGER_PREFIX",
					Audio594786_PlaylistManager.getKeyPrefix());
			if (audioItem.title != null && !audioItem.title.isEmpty())
				initialIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TITLE", audioItem.title);
			Intent loadIntent = Audio594786_PlaylistManager.loadIntent(this, "Audio594786_playlist.json");
			initialIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PLAYLIST_LOAD_INTENT",
					PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, 0));
			PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, initialIntent, 0);
			if (autoplayIntent == null)
			{
				Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				break;
			}
			// When the cache service is bound it is called directly; otherwise a DOWNLOAD intent
			// with autoplay set carries the same PendingIntent to it.
			if (audioCacheService != null)
			{
				audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
			}
			else
			{
				Intent intent = new Intent("com.brameto.lagudemybanyuwangioffline.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY", true);
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY_INTENT", autoplayIntent);
				startService(intent);
			}
			Analytics.track("Audio", "Play", "Audio594786");
			break;
		}
		case 12: // download to cache
		{
			if (playlist == null) break;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isStream())
				break;
			// Without a bound cache service the download is requested by intent, with autoplay
			// off.
			if (audioCacheService == null)
			{
				Intent intent = new Intent("com.brameto.lagudemybanyuwangioffline.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY", false);
				startService(intent);
			}
			else
			{
				audioCacheService.downloadItem(audioItem.uri);
			}
			break;
		}
		case 13: // cancel download
		{
			// Cancelling needs the bound cache service, since only it knows the item's cache
			// state.
			if (playlist == null || audioCacheService == null) break;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null) break;
			String uri = audioItem.uri;
			if (audioCacheService.currentCache != null && uri != null && uri.length() > 0)
			{
				CacheItem.CacheState state = audioCacheService.getItem(uri).state;
				// Only queued or running downloads can be cancelled
				if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				{
					// The cancel request goes to FileDownloader with the URI, the current time and
					// the cache file name, so the downloader can match it to the running download.
					Intent cancelIntent = new Intent("com.brameto.lagudemybanyuwangioffline.FileDownloader.action.CANCEL",
							null, audioCacheService.getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", uri);
					cancelIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TIMESTAMP",
							System.currentTimeMillis());
					cancelIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUDIO_CACHE_FILENAME",
							audioCacheService.currentName);
					audioCacheService.startService(cancelIntent);
				}
			}
			break;
		}
		case 14:
		case 15:
			playTrack(position);
			Analytics.track("Audio", "Play", "Audio594786");
			break;
		// Pause and stop act only when the service holds this playlist and the position can be
		// played; otherwise the selection does nothing.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;
		// Restart from the beginning: if the service holds this playlist the player seeks to 0,
		// and in every case with a bound cache service the saved progress of that item is reset to
		// 0, then the list is redrawn.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayAt(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seek(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // delete from cache
		{
			if (playlist == null) break;
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem == null) break;
			// Deletion goes by intent when the cache service is not bound, otherwise by direct
			// call.
			if (audioCacheService == null)
			{
				Intent deleteIntent = new Intent("com.brameto.lagudemybanyuwangioffline.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", audioItem.uri);
				startService(deleteIntent);
			}
			else
			{
				audioCacheService.deleteItem(audioItem.uri);
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the controls and list, restores saved track-info and menu state, then obtains the
	 * playlist: from the playlist manager when a saved file exists, or directly from the resource
	 * arrays otherwise, unless the manager is already loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio594786_activity_title);

		// The music controls start as a ViewStub and are inflated here; a failed inflate hides the
		// stub.
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}
		// Buttons are looked up only if not yet cached, and each gets this activity as its click
		// listener.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Every row has a fixed height, so the list size does not depend on its contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appNameRes == -1)
			this.appNameRes = Utils.getApplicationNameRes(this);

		boolean restoringTrackInfo = false;

		// A dialog that was showing is shown again after recreation, and onPrepareDialog then
		// relies on these restored fields; a saved gettingTrackInfo means a fetch was in progress
		// and will restart.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the launching intent names no track to play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;

		// While the manager is already loading, nothing is started here; its result arrives later
		// as a broadcast.
		if (!Audio594786_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.hasPlaylistFile(this);
			if (playlistExpandable)
			{
				needRefresh = true; // must be set before loadPlaylist call
				// One day is the maximum age passed to the playlist manager. While a track-info
				// dialog is shown or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// The builder reads four parallel string arrays: file, title, description and type
				// for each track. If any is missing or their lengths differ, items stays null and
				// the playlist is built empty.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio594786/playlist_1034496_804629_594786";
				builder.buildState = Playlist.PlaylistBuilder.BuildState.PENDING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio594786_track_files);
				String[] titles = resources.getStringArray(R.array.Audio594786_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio594786_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio594786_track_types);
				builder.items = null;
				builder.buildState = Playlist.PlaylistBuilder.BuildState.PENDING;
				boolean cancelled = false;
				if (files != null && titles != null && descriptions != null &&
						types != null &&
						files.length == titles.length &&
						files.length == descriptions.length &&
						files.length == types.length)
				{
					builder.items = new ArrayList<AudioItem>(files.length);
					int itemCount = files.length;
					for (int i = 0; i < itemCount; i++)
					{
						// A CANCELLED build state stops the loop and leaves the build unfinished.
						if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED)
						{
							cancelled = true;
							break;
						}
						String file = files[i];
						// AudioType.valueOf throws for a type name not defined in the enum, so
						// every entry of the types array must be a valid constant name.
						AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
						AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
						itemBuilder.uri = file;
						itemBuilder.title = titles[i];
						itemBuilder.description = descriptions[i];
						itemBuilder.type = type;
						builder.items.add(itemBuilder.build());
					}
				}
				// A cancelled build is left without a timestamp and not marked as done
				if (!cancelled)
				{
					builder.timestamp = System.currentTimeMillis();
					builder.buildState = Playlist.PlaylistBuilder.BuildState.DONE;
				}
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// The new playlist takes the modes last chosen by the user, read from preferences.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.sourceName = getClass().getName();
				playlist = builder.build();
				// refreshList attaches or updates the adapter and may start automatic playback.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start reads the playlist file state; after recreation the restored
				// values are kept.
				playlistExpandable = Playlist.hasPlaylistFile(this);
				needRefresh = playlistExpandable;
			}
			if (Audio594786_PlaylistManager.isExpanding(this))
				enableRefresh();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, findViewById(R.id.contentAdLayout));

		// The current display rotation is stored in lastRotation.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 selects the theme's toolbar colour as the control tint.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the managed dialogs: id 2 is the track-info view, whose OK and cancel both clear
	 * showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel aborts the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
		case 2: // Track Info
		{
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int whichButton)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;
		}
		case 3: // Get Track Info
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the task, clears gettingTrackInfo and discards the dialog, so the
			// next showDialog(3) builds it afresh.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						Audio594786.this.removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, shows share as an action when allowed, and keeps refresh only
	 * when needRefresh is set; a progress request made earlier is applied now that the refresh
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;
		if (shareMenuShown)
		{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				enableRefresh();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled so its callback does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Fills dialogs just before they show: for id 2 each section shows its heading, line and text
	 * only when its value is non-empty; for id 3 the detail fetch for gettingTrackInfo starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2: {
			// Dialog 2 is filled only while showingTrackInfo is set and its view exists.
			if (!showingTrackInfo || trackInfoView == null) break;
			TextView textView = trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title shows the track_has_no_title text.
			if (textView != null)
				textView.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the dialog lays out its content,
					// restoring the saved offset from before recreation.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			break;
		}
		case 3:
		{
			final AudioItem audioItem = gettingTrackInfo;
			// With no item to fetch, the dialog is removed on a later main-thread turn, after the
			// current preparation finishes.
			if (audioItem == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
			}
			// Stream items: if the URI equals lastHtml, empty stream info is shown at once;
			// otherwise a StreamInfoTask fetches it and showTrackInfo displays the result.
			if (audioItem.type.isStream())
			{
				if (!isDifferentFrom(audioItem.uri))
				{
					showTrackInfo(audioItem, StreamInfo.empty());
					break;
				}

				gettingTrackInfo = audioItem;
				StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener()
				{
					@Override
					public void onStreamInfo(StreamInfo streamInfo)
					{
						showTrackInfo(audioItem, streamInfo);
					}
				});
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String[]{audioItem.uri});
				break;
			}

			// File items: the listener clears the fetch state, then on the main thread swaps the
			// progress dialog for dialog 2, using the item's own title when the file gives none.
			gettingTrackInfo = audioItem;
			TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener()
			{
				@Override
				public void onTrackInfo(final String title, final String album, final String artist,
						final String year)
				{
					trackInfoTask = null;
					gettingTrackInfo = null;
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = audioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};

			// Asset items are opened from the app's assets, prefixed by the playlist folder:
			// folder "music" and uri "a.mp3" open "music/a.mp3". An IOException clears the fetch
			// state and removes the progress dialog.
			if (audioItem.isAsset())
			{
				AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
				trackInfoTask = assetTask;
				try
				{
					String assetName = audioItem.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder))
						assetName = folder + "/" + assetName;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
				}
				catch (IOException e)
				{
					e.printStackTrace();
					trackInfoTask = null;
					gettingTrackInfo = null;
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
				}
			}
			else
			{
				// Other items are read from their URI by UriTrackInfoTask.
				UriTrackInfoTask uriTask = new UriTrackInfoTask(trackInfoListener);
				trackInfoTask = uriTask;
				uriTask.execute(new String[]{audioItem.uri});
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved before the playlist is expanded again, so refreshList can
		// scroll back to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			Analytics.track("Audio", "Refresh", "Audio594786");
			handled = true;
			break;
		// The share text uses the service's current title when it is playing a real track, adding
		// the item's URI when shouldShareUri allows; otherwise it uses the playlist's current
		// item, and as a last resort the application name.
		case R.id.share:
		{
			String message = "";
			if (audioService != null && audioService.hasTrack())
			{
				// A title equal to the no_track placeholder is not shared.
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.shouldShareUri())
				{
					if (message.length() > 0) message = message + " ";
					message = message + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				message = getListeningText(playlist.getCurrentItem());
			}
			if (message.length() == 0)
				message = getString(R.string.listening_to,
						Utils.getApplicationName(this, appNameRes));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		// The shuffle entries leave handled false, so the base class also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_single:
			// Repeat entries need a playlist; without one they fall through to the base class.
			if (playlist == null) break;
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist == null) break;
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist == null) break;
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is stored whenever the screen leaves the foreground.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// Request codes 1 to 3 are the ones passed to requestPermissions by
		// requestRingtonePermission; a grant sets the pending position as that sound type. The
		// pending request is cleared whatever the outcome.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only playlists backed by a saved file are refreshed on restart, and the ad is reloaded
		// at the same time.
		if (playlistExpandable)
		{
			AdHelper.reload();

			PlaylistStatus status = Audio594786_PlaylistManager.readStatus(this);
			// An expanded playlist is expanded again and nothing else is loaded. A saved one is
			// reloaded with the same one-day maximum age as in onCreate.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Recorded so other code can tell a configuration change from a real stop.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The item of a running fetch is saved so onCreate can restart it.
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is refreshed from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while one is in progress. onStop clears both flags
		// after unbinding a bound or still pending service.
		if ((serviceBound == false) && (serviceBinding == false))
		{
			serviceBinding = true;
			// The bind intent uses the START action with player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent i = new Intent("com.brameto.lagudemybanyuwangioffline.audio.action.START",
					null, this, AudioService.class);
			i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			// The player receiver listens for state, now-playing text, position, track change and
			// error broadcasts; each is sent only inside this app through LocalBroadcastManager.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			// Playlist manager results: loaded, not loaded, saved, expanded and error.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(
			"com.brameto.lagudemybanyuwangioffline." +
					"Audio594786.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
			"com.brameto.lagudemybanyuwangioffline." +
					"Audio594786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
			"com.brameto.lagudemybanyuwangioffline." +
					"Audio594786.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
			"com.brameto.lagudemybanyuwangioffline." +
					"Audio594786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
			"com.brameto.lagudemybanyuwangioffline." +
					"Audio594786.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// The controls are refreshed at once, before the service connection arrives.
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: saves the playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services, unregisters every receiver and stops the refresh progress.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio594786_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is unbound as well, so no connection arrives after the activity
		// stops.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes later calls look them up again; with seekBar null,
		// progressUpdater stops rescheduling itself.
		titleView = null;
		seekBar = null;
		disableRefresh();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
	 * the JSON file afterwards. The manager first gets an empty playlist carrying this key, load
	 * mode and the current modes; the result arrives as PLAYLIST_EXPANDED, and the refresh
	 * progress shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio594786_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio594786/playlist_1034496_804629_594786";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.sourceName = this.getClass().getName();
		Audio594786_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio594786_track_files);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio594786_track_titles);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio594786_track_descriptions);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio594786_track_types);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.FILENAME",
				"Audio594786_playlist.json");
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		enableRefresh();
	}

	/**
	 * Builds the "listening to" text for an item: the title followed by any of album, artist and
	 * year in parentheses, then the URI when shouldShareUri allows. For example title "T", no
	 * album, artist "A", year "Y" gives "T (A, Y)". A missing title falls back to the URI alone.
	 */
	private String getListeningText(AudioItem audioItem)
	{
		String message = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title == null)
				title = "";
			if (title.length() > 0)
			{
				String album = audioItem.album;
				if (album == null) album = "";
				String artist = audioItem.artist;
				if (artist == null) artist = "";
				String year = audioItem.year;
				if (year == null) year = "";
				boolean hasAlbum = (album.length() > 0);
				boolean hasArtist = (artist.length() > 0);
				boolean hasYear = (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					title = title + " (";
					if (hasAlbum)
					{
						title = title + album;
						if (hasArtist)
						{
							title = title + ", " + artist;
						}
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasArtist)
					{
						title = title + artist;
						if (hasYear)
						{
							title = title + ", " + year;
						}
					}
					else if (hasYear)
					{
						title = title + year;
					}
					title = title + ")";
				}
				message = title;
				if (audioItem.shouldShareUri())
				{
					if (message.length() > 0) message = message + " ";
					message = message + audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					message = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Ensures storage write permission before setting a sound. If it is already granted the sound
	 * is set at once and the pending request cleared; otherwise the system prompt, after a
	 * rationale dialog when advised, returns through onRequestPermissionsResult with the same
	 * request code.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio594786.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode)
			{
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the JSON playlist file no older than maxAge milliseconds;
	 * 0 is passed while a track-info dialog is involved, and the result comes back as a broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.action.LOAD",
				null, this, Audio594786_PlaylistManager.class);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.FILENAME",
				"Audio594786_playlist.json");
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track-info fields for a stream: with real stream info the title gains a blank line
	 * and the stream name, and the status text lists online state, listeners, peak, maximum and
	 * bitrate, one per line. The empty sentinel, compared by identity, or null gives just the
	 * title.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String shoutcast;
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (streamInfo.getName().length() > 0) ?
					(audioItem.title + separator + separator + streamInfo.getName()) :
					audioItem.title;
			shoutcast =
					getString(streamInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners,
							streamInfo.currentListeners,
							streamInfo.listenersLimit) + separator +
					getString(R.string.metadata_peak_listeners,
							streamInfo.peakListeners) + separator +
					getString(R.string.metadata_max_listeners,
							streamInfo.maxListeners) + separator +
					getString(R.string.metadata_bitrate,
							streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once, then on the main thread replaces the progress dialog with
	 * dialog 2 filled from the stream info.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private static boolean isStorageMounted()
	{
		// Returns true only when external storage is mounted for reading and writing.
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
		// returns false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android M, WRITE_SETTINGS is granted at install time, so the check returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Stores the request and explains why system-settings write access is needed; OK opens the
	 * system screen for this package with request code 50, and cancel or dismiss drops the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.brameto.lagudemybanyuwangioffline"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a stream, and that a ringtone is wanted only on a telephony device, showing a toast on
	 * the first failure. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the sound type.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(index)) item = playlist.getItem(index);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	/**
	 * Only the alarm, ringtone and notification types have labels; any other value throws.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int labelResId;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(labelResId);
	}

	private void updatePlayControls(boolean playing)
	{
		// Playback of a different playlist counts as not playing, so this screen then shows the
		// play button.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up again each time;
	 * when the service is missing or plays another playlist, everything resets to "0:00" and the
	 * no_track title.
	 */
	private void updatePlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayControls(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				hideBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);

			// With a track loaded, the seek bar range becomes the duration; the title is replaced
			// only when no real title is shown yet, so a title set from a broadcast is kept.
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}
				int currentPosition = audioService.getPosition();
				String currentTime;
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				currentPosition = audioService.getDuration();
				if (currentPosition != -1)
					currentTime = TimeFormatter.format(currentPosition);
				else
					currentTime = "0:00";
				setTotalTime(currentTime);

				// The one-second progress loop is started only while playing.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
				seekBar.setProgress(0);
			// The listener is installed on every call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// Only user drags act; the player seeks only while it holds this playlist, but
					// the time text follows the drag in either case.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seek(progress);
						}
						String currentTime = TimeFormatter.format(progress);
						setCurrentTime(currentTime);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through a static slot before the SAVE intent starts, so the
	 * manager can read it when it handles the save.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.action.SAVE",
				null, this, Audio594786_PlaylistManager.class);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.FILENAME",
				"Audio594786_playlist.json");
		Audio594786_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTotalTime(String formattedTime)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(formattedTime);
		}
	}

	private void setCurrentTime(String formattedTime)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(formattedTime);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept so the title survives recreation and so updatePlayerUi can tell a
		// real title from the placeholder.
		statusText = title;

		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Attaches or updates the list adapter, scrolls back to the saved position, then starts any
	 * pending automatic playback. It plays only when the service is active, or paused on a
	 * different playlist, so a paused track of this same playlist is not restarted.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0)
		{
			boolean playing = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isActive() || (audioService.isPaused() && !playing))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayFirst)
				return;
			boolean playing = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isActive() || (audioService.isPaused() && !playing))
				playTrack(0);
		}
		autoPlayFirst = false;
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes are stored in this named preferences file; the list position
		// uses getPreferences instead.
		return getSharedPreferences("com.brameto.lagudemybanyuwangioffline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only when no preferences file is available, so the playlist and
	 * service fallbacks apply only then; otherwise the stored mode, or OFF by default, is used.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored preference first, SEQUENTIAL as its default, then the
	 * playlist, then the service.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Sets the playlist's current index, then, when the adapter has an item at that position and
	 * the service is known, gives the service the playlist and sends a PLAY command. Clearing
	 * titleView makes updatePlayerUi take the new track's title from the service. When not bound,
	 * the same intent is used to bind and the UI updates on connection.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item == null || audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TRACK_INDEX", position);
		startService(i);
		titleView = null;
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlayerUi();
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws if the stored string is not a ShuffleMode name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private void restoreListPosition()
	{
		// The activity-private preferences hold the first fully visible row saved by
		// saveListPosition; 0 is used when none was saved.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, along with the
	 * playlist's playback state and current index; commit writes synchronously.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = null;
			if (prefs != null)
				editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and isSameAs matches the activity's playlist with the
		// service's.
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isDifferentFrom(String html)
	{
		// A null URI never counts as different.
		return ((html != null) && !html.equals(lastHtml));
	}

	private boolean isCachedFile(String cacheFileName)
	{
		// True only when the cache service is bound, a file name is given and the cached file
		// exists on disk.
		return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
				&& new File(audioCacheService.getItemPath(cacheFileName)).exists();
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing calls the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * One Toast is reused, so repeated mode changes replace the message instead of stacking
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and the service's, persists it and updates
	 * the indicator. The service reuses the activity's shuffle order when its length fits: 5 items
	 * and an order of 5 entries are copied, 6 items force a fresh shuffle there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Reuse this activity's shuffle order when it fits the service's playlist
				boolean copied = false;
				if (playlist != null && playlist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| playlist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sends the repeat mode to the service and the playlist, updates the indicator and stores the
	 * mode in preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * With -1 the normal tint comes from the toolbar theme, otherwise from the given contrast
	 * colour; the active tint is the theme colour with the normal tint as fallback. Transport
	 * buttons and time and title texts get the normal tint, the shuffle and repeat indicators the
	 * active one.
	 */
	private void applyToolbarTheme(int contrastColor)
	{
		if (contrastColor == -1)
		{
			int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				normalTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemeFromAttr(this, themeRes));
			}
		}
		else
			normalTint = contrastColor;

		activeTint = normalTint;
		int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			activeTint = ThemeUtils.getThemeColor(ThemeUtils.getThemeFromAttr(this, themeRes), normalTint);
		}

		ImageView imageButton = findViewById(R.id.play);
		if (imageButton != null)
			imageButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		imageButton = findViewById(R.id.pause);
		if (imageButton != null)
			imageButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(normalTint);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(normalTint);
		imageButton = findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(normalTint);
	}

	/**
	 * Shows refresh progress by expanding the refresh action view; without the menu item yet, the
	 * request waits in progressWhenReady until onCreateOptionsMenu.
	 */
	private void enableRefresh()
	{
		progressWhenReady = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
	}

	private void disableRefresh()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	private void startBlink()
	{
		// The running flag keeps a second call from scheduling another chain of blink ticks.
		if (blinkTimer != null)
		{
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	private void hideBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the plain icon, OFF tinted
	 * with the active tint and the others with the normal tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = activeTint;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = normalTint;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				color = normalTint;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the active tint; SHUFFLE keeps the current icon and uses
	 * the normal tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = activeTint;
				break;
			case SHUFFLE:
				color = normalTint;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its playback position. When the
	 * activity's playlist differs from the service's in any field but the new one isSameAs the
	 * service's, the service's current track is found in the new list: by its index if that still
	 * holds the current item, else by equals, else by case-insensitive URI. A match sets the new
	 * current index; the service's playback state is copied before handing it over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.initialize();
			Playlist current = playlist;
			boolean playlistsEqual = true;
			if (current != servicePlaylist)
			{
				if (current == null
						|| !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
						|| !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
						|| !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
						|| !ObjectUtils.equal(servicePlaylist.folder, current.folder)
						|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
						|| !ObjectUtils.equal(servicePlaylist.sourceName, current.sourceName)
						|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
						|| !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
						|| !ObjectUtils.equal(servicePlaylist.items, current.items)
						|| !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
				{
					playlistsEqual = false;
				}
			}
			if (!playlistsEqual)
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;
				// Find the service's current track in the new playlist
				int newIndex = servicePlaylist.getCurrentIndex();
				// An index of -1, or an index now holding another item, triggers the search by
				// item.
				if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex),
						audioService.getCurrentItem()))
				{
					newIndex = -1;
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (newPlaylist.items != null)
						{
							for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
							{
								if (currentItem.equals(newPlaylist.items.get(i)))
								{
									newIndex = i;
									break;
								}
							}
						}
						if (newIndex == -1)
						{
							String path = currentItem.uri;
							if (newPlaylist.items != null && path != null)
							{
								for (int i = 0, n = newPlaylist.items.size(); i < n; i++)
								{
									if (path.equalsIgnoreCase(newPlaylist.items.get(i).uri))
									{
										newIndex = i;
										break;
									}
								}
							}
						}
					}
				}
				if (newPlaylist.isValidIndex(newIndex))
					newPlaylist.setCurrentIndex(newIndex);
			}
			// The new playlist takes on the service's playback state, so the list shows it as
			// playing, paused or stopped.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.brameto.lagudemybanyuwangioffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.brameto.lagudemybanyuwangioffline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles playlist manager results. Loaded and expanded playlists replace the current one
	 * while keeping the chosen modes, are synced to the service and redrawn; a loaded one is also
	 * saved. A failed load starts an expansion, and an ERROR_EXPANDING error ends the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the playlist is replaced, against the old one; a service with no
				// playlist also counts as the same.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap, so the user's choice overrides whatever the
				// loaded file holds.
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio594786_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode previousRepeatMode = getRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio594786_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The expansion is finished, so the refresh progress stops even when no playlist
				// came back.
				disableRefresh();
			}
			else if (!"com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String playlistStatus = intent.getStringExtra(
						"com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
					case ERROR_EXPANDING:
						disableRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service holds this playlist;
	 * everything else is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.brameto.lagudemybanyuwangioffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.STATE");
				// The state extra must name an AudioService.PlaybackState constant, since valueOf
				// throws otherwise.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayControls(true);
					hideBlink();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				// A stop clears a real title to an empty string but leaves the no_track
				// placeholder in place.
				case Stopped:
					resetSeekBar();
					updatePlayControls(false);
					hideBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					updatePlayerUi();
					updatePlayControls(true);
					hideBlink();
					break;
				// A pause shows the play button and starts the blinking clock.
				case Paused:
					updatePlayControls(false);
					startBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.brameto.lagudemybanyuwangioffline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.brameto.lagudemybanyuwangioffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.brameto.lagudemybanyuwangioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra(
						"com.brameto.lagudemybanyuwangioffline.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; text arriving after a stop while a
				// real title is shown is blanked, as the Stopped case does.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if (!"com.brameto.lagudemybanyuwangioffline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.brameto.lagudemybanyuwangioffline.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title.
				String errorMessage = intent.getStringExtra(
						"com.brameto.lagudemybanyuwangioffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on storage and with the player's state, off the main
	 * thread, and reports whether anything changed so onPostExecute can redraw the list. It reads
	 * the activity's playlist and services directly and checks isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio594786 activity;

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean needRefresh = false;
			if (activity.playlist == null || activity.audioCacheService == null)
				return needRefresh;

			String sdcardState = Environment.getExternalStorageState();
			// A read-only mount still counts, since only the existence of cached files is checked.
			boolean sdcardMounted = (Environment.MEDIA_MOUNTED.equals(sdcardState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdcardState));
			boolean online = ConnectivityChecker.isConnected();
			if (activity.audioService != null)
			{
				// The player's current item matters only when the service holds this playlist;
				// otherwise AudioItem.none() stands for no current item.
				boolean playlistLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem;
				if (playlistLoaded)
					currentItem = activity.audioService.getCurrentItem();
				else
					currentItem = AudioItem.none();
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String itemUri = item.uri;
					// Two URIs match when their keyOf values are equal, ignoring case.
					boolean sameUri = (currentItem != null && item.uri != null &&
							currentItem.uri != null) &&
							AudioItem.keyOf(item.uri).equalsIgnoreCase(
									AudioItem.keyOf(currentItem.uri));
					if (activity.audioCacheService.containsItem(itemUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						// A pinned item whose file is gone is unpinned; a downloaded but unpinned
						// item is pinned if its file exists, or reset to NONE if not.
						if (cacheItem.pinned)
						{
							if (!(sdcardMounted && activity.isCachedFile(cacheItem.fileName)))
							{
								activity.audioCacheService.setItemPinned(itemUri, false);
								needRefresh = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (sdcardMounted && activity.isCachedFile(cacheItem.fileName))
							{
								activity.audioCacheService.setItemPinned(itemUri, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(itemUri,
										CacheItem.CacheState.NONE);
							}
							needRefresh = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloads restart when online and the item is cacheable and not a
						// stream; a PLAYING or STREAMING mark on any item other than the player's
						// current one is reset to STOPPED.
						if (online && state == CacheItem.CacheState.QUEUED)
						{
							if (item.isCacheable() && !item.type.isStream())
								activity.audioCacheService.downloadItem(item.uri);
						}
						else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) &&
								(!playlistLoaded || !sameUri))
						{
							activity.audioCacheService.setItemStatus(itemUri,
									CacheItem.CacheState.STOPPED);
							needRefresh = true;
						}
					}
					// The player's current item is marked STREAMING or PLAYING while it plays, or
					// PAUSED while paused.
					if (playlistLoaded && sameUri)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								activity.audioCacheService.setItemStatus(itemUri,
										CacheItem.CacheState.STREAMING);
							else
								activity.audioCacheService.setItemStatus(itemUri,
										CacheItem.CacheState.PLAYING);
							needRefresh = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setItemStatus(itemUri,
									CacheItem.CacheState.PAUSED);
							needRefresh = true;
						}
					}
				}
			}
			else
			{
				// Without a player only the pinning reconciliation runs; items with an existing
				// pinned file and undownloaded items are skipped.
				for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String itemUri = item.uri;
					if (activity.audioCacheService.containsItem(itemUri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
						if (cacheItem.pinned)
						{
							if (sdcardMounted && activity.isCachedFile(cacheItem.fileName))
								continue;
							activity.audioCacheService.setItemPinned(itemUri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (sdcardMounted && activity.isCachedFile(cacheItem.fileName))
							{
								activity.audioCacheService.setItemPinned(itemUri, true);
							}
							else
							{
								activity.audioCacheService.setItemStatus(itemUri,
										CacheItem.CacheState.NONE);
							}
						}
						needRefresh = true;
					}
				}
			}
			return needRefresh;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so the cast holds; nothing is redrawn after
			// cancellation or when the list view is gone.
			boolean needRefresh = (Boolean)result;
			if (!isCancelled() && needRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		}
	}
}
