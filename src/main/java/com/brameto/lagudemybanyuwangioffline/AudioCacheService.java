/*
 * Runs an Android service that keeps a map from audio source URIs to cached file paths, starts
 * downloads into that map, and loads and saves the map through separate helper services. Work goes
 * out as intents to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Their
 * results come back as local broadcasts, which four inner receivers handle; onCreate registers
 * them and onDestroy removes them. A static registry keyed by cache filename lets the helpers and
 * this service share AudioCacheMap instances, with currentCache and currentName naming the one in
 * use. Each counted download raises activeDownloads and keeps the service in the foreground; when
 * the count falls to zero, the map is saved if it changed since the last confirmed save and the
 * foreground state ends.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.brameto.lagudemybanyuwangioffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	// ========================================================================

	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * When non-null, it is told about each status change after the STATUS_CHANGE broadcast has
	 * been sent; when null, only the broadcast goes out.
	 */
	private StatusListener statusListener;

	// ========================================================================

	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Every AudioCacheMap this service creates gets this size: the field initialiser, selectCache
	 * and onCreate all call it.
	 */
	static int getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}

	// ========================================================================

	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDeleted(String source, String path, boolean succeeded)
		{
			// Turns a map's report of a removed file into either a DELETED broadcast with the
			// source and path, or an ERROR broadcast whose message names the path that could not
			// be removed.
			if (succeeded)
				broadcastDeleted(source, path);
			else
				broadcastErrorMessage(source, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * The field initialiser builds this map with the delete callback but no status listener;
	 * onCreate attaches statusCallback. selectCache and mergeCache replace it, and onDestroy sets
	 * it to null, so the public methods check it for null before use.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	/**
	 * Registry filename of currentCache, empty until selectCache runs. It is sent with each
	 * download so results can be matched to this cache, and it is the fallback target for
	 * SAVE_CACHE and LOAD_CACHE intents that carry no filename.
	 */
	String currentName = "";

	/**
	 * Filename of the load in progress. startLoading ignores a repeated request for the same name.
	 * It is cleared to empty when the loader's result for that name is handled.
	 */
	private String loadingName;
	/**
	 * Filename of the save in progress. startSaving ignores a repeated request for it, and the
	 * saver receiver acts only on results that name it.
	 */
	private String savingName;
	/**
	 * Filename whose load waits for the running save to end. The saver receiver starts that load
	 * after a SAVED, CANCELLED or ERROR result and then empties this field.
	 */
	private String queuedName = "";

	/**
	 * Wall-clock times in milliseconds. The map counts as changed while lastChangeTime is later
	 * than lastSaveTime. Status changes, loads and merges stamp lastChangeTime; only a SAVED
	 * result for savingName stamps lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Each receiver is created and registered in onCreate, then unregistered and set to null in
	 * onDestroy. The null checks in onCreate keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate. Every broadcast and receiver registration in this class goes through it, so
	 * all traffic stays inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Used by the PROGRESS handler to replace the foreground notification in place under the same
	 * id.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	// URIs of the downloads started or tracked by this service.
	private Set<String> pendingDownloads;

	// How many downloads we have in progress.
	private int activeDownloads;

	// ========================================================================

	// Returns the part of the path after the last '/' (or '\').
	private static String baseName(String s)
	{
		// A null path gives an empty string. A backslash is looked for only when there is no '/'.
		// Examples: "a/b/song.mp3" gives "song.mp3"; "x\\t.mp3" gives "t.mp3"; a name with neither
		// separator is returned unchanged.
		if (s == null)
			return "";

		int i = s.lastIndexOf('/');

		if (i < 0)
		{
			i = s.lastIndexOf('\\');
		}

		if (i >= 0)
			s = s.substring(i + 1);

		return s;
	}

	// ========================================================================

	// Builds the download notification once and reuses it.
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is shared. download and the PROGRESS handler each set content text on it
		// before building, so a notification carries the last text and progress set on it. Its
		// channel id matches the channel that onCreate creates on Android O and later.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder( 
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	// Counts a new download and shows the foreground notification.
	private void showForegroundNotification(Notification n)
	{
		// Each call adds one. onDownloadFinished takes one away and leaves the foreground when the
		// count reaches zero. Calling startForeground again with the same id replaces the
		// notification already shown.
		activeDownloads += 1;

		startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * The set is created on first use, and removePending drops it back to null when it empties, so
	 * a null set means nothing is pending.
	 */
	private void addPending(String fromUrl)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(fromUrl);
	}

	/**
	 * Unknown URLs are ignored; removing the last entry releases the set.
	 */
	private void removePending(String fromUrl)
	{
		if (pendingDownloads == null)
			return;

		pendingDownloads.remove(fromUrl);

		if (pendingDownloads.isEmpty())
			pendingDownloads = null;
	}

	/**
	 * Returns false when no set exists or the URL is null, so callers need no null checks of their
	 * own.
	 */
	final boolean isPending(String fromUrl)
	{
		return pendingDownloads != null
				&& fromUrl != null
				&& pendingDownloads.contains(fromUrl);
	}

	// ========================================================================

	final void startLoading(String filename)
	{
		// Skips null, empty or already-loading names. Records the name in loadingName before the
		// loader is started, and clears queuedName if this load is the queued one.
		if (filename == null
				|| filename.length() == 0
				|| filename.equals(loadingName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);

		loadingName = filename;

		startService(intent);

		if (filename.equals(queuedName))
			queuedName = "";
	}

	/**
	 * Skips null or empty names, a null map, and a save already running under the same name.
	 * ContextCompat starts the saver as a foreground service, which on Android O and later must
	 * call startForeground soon after it starts.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if (filename == null
				|| filename.length() == 0
				|| cache == null
				|| filename.equals(savingName))
		{
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// The saver picks the map up from the registry by its filename.
		registerCacheMap(filename, cache);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);

		savingName = filename;

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * The name need not equal currentName; the current map is also registered under whatever name
	 * is given.
	 */
	final void saveToCache(String filename)
	{
		startSaving(filename, currentCache);
	}

	// ========================================================================

	// Makes the named cache the current one, loading it first if it isn't registered yet.
	final void selectCache(String filename, boolean merge)
	{
		// When no map is registered under the name, a fresh empty map becomes current at once and
		// a load starts. When the loader later reports LOADED for currentName, the receiver calls
		// this again with merge set.
		AudioCacheMap cache = getCacheMap(filename);

		if (cache == null)
		{
			// Registering the empty map before loading means a second call for the same name finds
			// it, and so does not start another load.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

			currentCache.statusListener = statusCallback;

			registerCacheMap(filename, currentCache);

			startLoading(filename);
		}
		else
		{
			// Register the callbacks for the map so it'll be able to notify us.
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusCallback;

			// The previous current map is passed to merge on the newly selected map before it is
			// replaced. A map is never merged with itself.
			if (merge
					&& currentCache != null
					&& cache != currentCache)
			{
				cache.merge(currentCache);
			}

			currentCache = cache;
		}

		currentName = filename;
	}

	// ===========================================================================
	// Main API.

	public final String getCacheDirectory()
	{
		if (currentCache != null)
			return currentCache.getDirectory();

		return "";
	}

	/**
	 * Plain download: no overwrite, no playback afterwards, no pending intent.
	 */
	public final boolean downloadItem(String source)
	{
		return download(source, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is cached with a file on disk, or has been
	 * handed to FileDownloader. Returns false when there is no map, the URI is null or empty, or
	 * there is no connectivity.
	 */
	public final boolean download(
			String fromUri, boolean overwrite,
			boolean playAfter,
			PendingIntent playIntent)
	{
		// Don't call download twice.
		if (isPending(fromUri))
			return true;

		if (currentCache == null
				|| fromUri == null
				|| fromUri.length() == 0)
		{
			return false;
		}

		// With overwrite false, a cached entry whose file exists returns early: its status becomes
		// READY and ALREADY_IN_CACHE is broadcast. If the file has gone, the code falls through
		// and downloads it again.
		if (!overwrite && currentCache.isCached(fromUri))
		{
			String path = currentCache.getPath(fromUri);

			// Verify cached file actually exists.
			if (new File(path).exists())
			{
				currentCache.setStatus(fromUri, CacheState.READY);

				broadcastAlreadyInCache(fromUri, path);

				return true;
			}
		}

		// Checked after the cache lookup, so items already cached still resolve while offline.
		if (!ConnectivityChecker.isAvailable())
		{
			return false;
		}

		// Every download started here shows the notification and counts one active download. A
		// duplicate returns true without counting again.
		Notification n = getNotificationBuilder()
				.setContentText("")
				.build();

		// Counted before the downloader starts. The matching decrement comes from the receivers
		// when a DOWNLOADED, CANCELLED or ERROR result arrives for a tracked URL.
		showForegroundNotification(n);

		currentCache.setStatus(fromUri, CacheState.QUEUED);

		// Create the parent directory if necessary, for FileDownloader's benefit.
		File destDir = new File(currentCache.getDirectory());
		destDir.mkdirs();

		// The entry's path is set to a temporary path before the download starts, and the TO_PATH
		// extra reads that path back from the map.
		String toPath = currentCache.getTempPath(fromUri);
		currentCache.setPath(fromUri, toPath);

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH", currentCache.getPath(fromUri));
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.ACCEPT_HEADER", "audio/*");
		// The receiver reads AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME from the result
		// broadcast. The filename tells it whether the result belongs to the current cache or must
		// go to the updater.
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY", playAfter);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUDIO_CACHE_FILENAME", currentName);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TIMESTAMP", System.currentTimeMillis());

		if (playIntent != null)
			intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY_INTENT", playIntent);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.OVERWRITE", false);

		ArrayList<String> badTypes = new ArrayList<>();
		badTypes.add("text/html");

		intent.putStringArrayListExtra(
				"com.brameto.lagudemybanyuwangioffline.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

		startService(intent);

		// The URI is marked pending only after the start is requested. This mark makes a second
		// call for the same URI return true early, and it lets the receivers count the result.
		addPending(fromUri);

		return true;
	}

	/**
	 * Returns false for no map, an empty source, or an item that is not cached; otherwise returns
	 * true, even though the file deletion itself finishes later on FileDeleteTask.
	 */
	public final boolean deleteItem(String source)
	{
		if (currentCache == null
				|| source == null
				|| source.length() == 0
				|| !currentCache.isCached(source))
		{
			return false;
		}

		String toPath = currentCache.getPath(source);

		// A null or empty path still returns true and leaves the entry unchanged.
		if (toPath != null && toPath.length() > 0)
		{
			if (new File(toPath).exists())
			{
				FileDeleteTask.DeleteResultCallback callback =
						new FileDeleteTask.DeleteResultCallback()
						{
							@Override
							public void onResult(boolean deleted)
							{
								// Runs when FileDeleteTask reports its result. Only a successful
								// delete unpins the entry, resets it to READY and broadcasts
								// DELETED. The callback captures source and toPath from the
								// enclosing call.
								if (deleted)
								{
									// Unpin and reset the status.
									currentCache.setPinned(source, false);
									currentCache.setStatus(source, CacheState.READY);

									broadcastDeleted(source, toPath);
								}
								else
								{
									broadcastErrorMessage(source,
											getString(R.string.unable_to_delete_file, toPath));
								}
							}
						};

				new FileDeleteTask(callback).execute(toPath);
			}
			else
			{
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				currentCache.setPinned(source, false);
				currentCache.setStatus(source, CacheState.READY);
			}
		}

		return true;
	}

	// ------------------------
	// Proxy methods.

	public final CacheItem getItem(String source)
	{
		// Each proxy below forwards to currentCache. After onDestroy has set the map to null, they
		// fall back to an empty item, false, an empty string, or doing nothing.
		if (currentCache != null)
			return currentCache.getItem(source);

		return CacheItem.empty();
	}

	public final boolean containsItem(String source)
	{
		if (currentCache != null)
			return currentCache.contains(source);

		return false;
	}

	public final boolean isItemCached(String source)
	{
		if (currentCache != null)
			return currentCache.isCached(source);

		return false;
	}

	public final String getItemPath(String source)
	{
		if (currentCache != null)
			return currentCache.getPath(source);

		return "";
	}

	public final String getItemFileName(String source)
	{
		if (currentCache != null)
			return currentCache.getFileName(source);

		return "";
	}

	public final void updateItemProgress(String source, int totalBytes, CacheState status)
	{
		if (currentCache != null)
			currentCache.update(source, totalBytes, status);
	}

	public final void setItemProgress(String source, int downloadedBytes)
	{
		if (currentCache != null)
			currentCache.setProgress(source, downloadedBytes);
	}

	public final void setItemStatus(String source, CacheState status)
	{
		if (currentCache != null)
			currentCache.setStatus(source, status);
	}

	public final void setItemPinned(String source, boolean pinned)
	{
		if (currentCache != null)
			currentCache.setPinned(source, pinned);
	}

	// ========================================================================

	private void saveIfChanged()
	{
		// Saves under currentName only when a change has been stamped since the last confirmed
		// save. startSaving still ignores an empty currentName.
		if (hasUnsavedChanges())
		{
			startSaving(currentName, currentCache);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Example: a status change at 5000 ms after a save at 4000 ms gives true until a SAVED
		// result stamps a later time. A save that is cancelled or fails leaves lastSaveTime
		// unchanged, so the map stays changed.
		return lastChangeTime > lastSaveTime;
	}

	// ========================================================================
	// Callbacks.

	private CacheListener.StatusListener statusCallback = new StatusListener()
	{
		// Attached to each map that becomes current. Every status change marks the map changed and
		// is broadcast as STATUS_CHANGE, with the enum name as the status.
		@Override
		public void onStatusChanged(String fromUri, CacheState newStatus)
		{
			// This keeps this service aware of file changes.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.STATUS", newStatus.name());
			intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILE", fromUri);

			broadcastManager.sendBroadcast(intent);

			if (statusListener != null)
				statusListener.onStatusChanged(fromUri, newStatus);
		}
	};

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by both the downloader and updater receivers, whether or not the URL was counted as an
	 * active download.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	// ------------------------------------------------------------------------

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR with an empty FILE extra and no message, for failures not tied to one source, such as
	 * a failed load or save.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, but carrying a message and the source it concerns.
	 */
	final void broadcastErrorMessage(String fromUrl, String message)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILE", fromUrl);

		broadcastManager.sendBroadcast(intent);
	}

	// ========================================================================
	// Downloader stuff.

	// Hands a download finished for another cache file over to the AudioCacheUpdater.
	private void startUpdater(String sFileName, String fromUrl, String toPath, Intent intent)
	{
		// Needs a cache filename, a URL and a path; without all three nothing happens. The
		// downloader's extras are copied first and the three keys are set afterwards, so these
		// values replace any same-named ones copied over.
		if ((sFileName == null || sFileName.isEmpty())
				|| (fromUrl == null || fromUrl.isEmpty())
				|| (toPath == null || toPath.isEmpty()))
		{
			return;
		}

		Intent i = new Intent("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				getApplicationContext(), AudioCacheUpdater.class);

		if (intent != null)
			i.putExtras(intent.getExtras());

		i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.AUDIO_CACHE_FILENAME", sFileName);
		i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.KEY", fromUrl);
		i.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PATH", toPath);

		ContextCompat.startForegroundService(this, i);
	}

	// BroadcastReceiver for FileDownloader actions.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Determine whether the current file is the relevant one.
			String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.AUDIO_CACHE_FILENAME");
			// A result is handled when it names the current cache file or when its URL already has
			// an entry in currentCache.
			boolean isCurrent = filename != null && filename.equals(currentName);

			if ("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");
				String path;

				if (fromUrl != null
						&& fromUrl.length() > 0
						&& (isCurrent || currentCache.contains(fromUrl)))
				{
					path = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH");

					currentCache.setStatus(fromUrl, CacheState.DOWNLOADING);

					// Adds the URL to the pending set even if the download was not started here,
					// so its later result counts as tracked. This does not raise activeDownloads.
					addPending(fromUrl);

					AudioCacheService.this.broadcastDownloading(fromUrl, path);
				}
			}

			if ("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");

				if (fromUrl != null
						&& fromUrl.length() > 0)
				{
					// The current map is updated only when the result belongs to it. A result for
					// another cache file is then also forwarded to the updater below, so a URL
					// present in both is updated in both.
					if (isCurrent || currentCache.contains(fromUrl))
					{
						String path = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH");

						// Finished downloads are pinned and marked DOWNLOADED.
						currentCache.setPinned(fromUrl, true);
						currentCache.setStatus(fromUrl, CacheState.DOWNLOADED);

						// Trigger the audio to play.
						if (intent.getBooleanExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY", false))
						{
							PendingIntent playIntent = intent.getParcelableExtra(
									"com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY_INTENT");

							if (playIntent != null)
							{
								// A cancelled pending intent is ignored and does not stop the rest
								// of the handling.
								try
								{
									playIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Only downloads counted by this service finish one here.
						boolean trackingUrl = AudioCacheService.this.isPending(fromUrl)
								|| isCurrent;

						// isPending was read just above, before this removal. Swapping the two
						// steps would lose the tracked state for URLs started by download.
						AudioCacheService.this.removePending(fromUrl);

						AudioCacheService.this.broadcastDownloaded(fromUrl, path);

						if (trackingUrl)
							AudioCacheService.this.onDownloadFinished();
					}

					// A result for another cache file goes to the updater, even when the URL was
					// also handled above.
					if (!isCurrent)
					{
						String path = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH");
						startUpdater(filename, fromUrl, path, intent);
					}
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");

				if (fromUrl != null
						&& fromUrl.length() > 0
						&& (isCurrent || currentCache.contains(fromUrl)))
				{
					// Both values default to 0 when absent. setProgress takes the maximum first,
					// then the current value, so a total of 4000000 with 1000000 received shows a
					// bar a quarter full.
					long progressBytes = intent.getLongExtra(
							"com.brameto.lagudemybanyuwangioffline.extra.PROGRESS_BYTES", 0);

					long totalBytes = intent.getLongExtra(
							"com.brameto.lagudemybanyuwangioffline.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH");

					String message = "";

					if (toPath != null)
						message = baseName(toPath);

					Notification n = getNotificationBuilder()
							.setContentText(message)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

					// Replaces the foreground notification in place by reusing its id;
					// activeDownloads is unchanged.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");

				if (fromUrl != null
						&& fromUrl.length() > 0
						&& (isCurrent || currentCache.contains(fromUrl)))
				{
					// A cancelled download keeps its map entry with the new status. Only tracked
					// URLs lower the active count.
					currentCache.setStatus(fromUrl, CacheState.CANCELLED);

					if (isCurrent || isPending(fromUrl))
					{
						AudioCacheService.this.removePending(fromUrl);

						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");

				if (fromUrl != null
						&& fromUrl.length() > 0
						&& (isCurrent || currentCache.contains(fromUrl)))
				{
					currentCache.setStatus(fromUrl, CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.ERROR_MESSAGE");

					// With a non-empty message, the same ERROR broadcast that
					// broadcastErrorMessage builds is assembled inline. Otherwise the generic
					// ERROR with an empty FILE extra is sent.
					if (errorMessage != null
							&& errorMessage.length() > 0)
					{
						Intent broadcast = new Intent();

						broadcast.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.ERROR_MESSAGE", errorMessage);
						broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILE", fromUrl);

						broadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}

					// As for cancellation, only a URL started here or belonging to the current
					// cache file finishes one counted download.
					if (isCurrent || isPending(fromUrl))
					{
						AudioCacheService.this.removePending(fromUrl);

						AudioCacheService.this.onDownloadFinished();
					}
				}
			}
		}
	}

	// Receives the results of the AudioCacheUpdater.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// KEY and PATH carry the URL and path that startUpdater put on its request.
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.KEY");

				if (fromUrl != null
						&& fromUrl.length() > 0)
				{
					String path = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.PATH");

					if (intent.getBooleanExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY", false))
					{
						PendingIntent playIntent = intent.getParcelableExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY_INTENT");

						if (playIntent != null)
						{
							try
							{
								playIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Like in the FileDownloaderReceiver handler above.
					if (AudioCacheService.this.isPending(fromUrl))
					{
						// DOWNLOADED is sent on both branches; only a pending URL also finishes
						// one counted download.
						AudioCacheService.this.removePending(fromUrl);

						AudioCacheService.this.broadcastDownloaded(fromUrl, path);

						AudioCacheService.this.onDownloadFinished();
					}
					else
						AudioCacheService.this.broadcastDownloaded(fromUrl, path);
				}

			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.KEY");

				// Cancelled or failed updates for URLs that are not pending are ignored entirely,
				// with no broadcast.
				if (fromUrl != null
						&& fromUrl.length() > 0
						&& AudioCacheService.this.isPending(fromUrl))
				{
					AudioCacheService.this.removePending(fromUrl);

					AudioCacheService.this.onDownloadFinished();
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.KEY");

				if (fromUrl != null
						&& fromUrl.length() > 0
						&& AudioCacheService.this.isPending(fromUrl))
				{
					AudioCacheService.this.removePending(fromUrl);

					AudioCacheService.this.onDownloadFinished();
				}
			}
		}
	}

	// Receives the results of the AudioCacheSaver.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				// Results naming any file other than savingName are ignored, so an older save's
				// result cannot clear the one now running.
				if (filename != null && filename.equals(savingName))
				{
					// Only SAVED stamps lastSaveTime. After CANCELLED or ERROR the map still
					// counts as changed and will be saved again.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcast = new Intent();

					broadcast.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcast);

					savingName = "";

					// The queued load starts once the save has ended, whatever the outcome, so it
					// waits for the save to finish.
					if (queuedName != null && queuedName.length() > 0)
					{
						startLoading(queuedName);

						queuedName = "";
					}
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				if (filename != null && filename.equals(savingName))
				{
					AudioCacheService.this.broadcastCancelled(filename);

					savingName = "";

					if (queuedName != null && queuedName.length() > 0)
					{
						startLoading(queuedName);

						queuedName = "";
					}
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				if (filename != null && filename.equals(savingName))
				{
					AudioCacheService.this.broadcastError();

					savingName = "";

					if (queuedName != null && queuedName.length() > 0)
					{
						startLoading(queuedName);

						queuedName = "";
					}
				}
			}
		}
	}

	private void broadcastDownloading(String fromUrl, String path)
	{
		Intent intent = new Intent();

		intent.setAction("com.brameto.lagudemybanyuwangioffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI", fromUrl);
		intent.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Values below zero are reset to 0. Example: two counted downloads give a count of 2; the
	 * first result leaves 1 and the service stays in the foreground; the second leaves 0, the map
	 * is saved if changed, and the notification goes away.
	 */
	private void onDownloadFinished()
	{
		activeDownloads -= 1;

		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			// Save the cache once all downloads have finished.
			saveIfChanged();

			// Passing true also removes the notification.
			stopForeground(true);
		}
	}

	// ========================================================================
	// Loader stuff.

	// Receives the results of the AudioCacheLoader.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// MERGE_AND_DELETE marks a load of another cache file whose contents are folded into
			// the current map before that file is removed. Without it, only a load of currentName
			// is accepted.
			if ("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				if (filename != null
						&& filename.length() > 0)
				{
					if (intent.getBooleanExtra(
							"com.brameto.lagudemybanyuwangioffline.extra.MERGE_AND_DELETE", false))
					{
						// Stamps a change and broadcasts LOADED only when mergeCache actually
						// merged.
						if (mergeCache(filename))
						{
							// Note that the caches have changed.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentName))
					{
						// Select the cache and request a merge.
						selectCache(filename, true);

						if (filename.equals(queuedName))
							queuedName = "";

						// Stamped as changed, so the merged map is saved on the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(filename);

						loadingName = "";
					}
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				if (filename != null && filename.equals(loadingName))
				{
					AudioCacheService.this.broadcastCancelled(filename);

					loadingName = "";
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				// For a merge load, a missing file is recorded in preferences so isNotFound
				// reports it later. Otherwise an error is broadcast only when the missing file is
				// the one being loaded.
				if (intent.getBooleanExtra(
						"com.brameto.lagudemybanyuwangioffline.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingName))
				{
					AudioCacheService.this.broadcastError();

					loadingName = "";
				}
			}
			else if ("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

				// Errors in merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra(
						"com.brameto.lagudemybanyuwangioffline.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingName))
					{
						AudioCacheService.this.broadcastError();

						loadingName = "";
					}
				}
			}
		}
	}

	// Merges a loaded cache into the current one, then deletes its file and registration.
	private boolean mergeCache(String filename)
	{
		// Returns false for an empty name, for currentName itself, or for a name with no
		// registered map.
		if (filename == null
				|| filename.length() == 0
				|| filename.equals(currentName))
		{
			return false;
		}

		AudioCacheMap loadedCache = getCacheMap(filename);

		if (loadedCache == null)
			return false;

		loadedCache.deleteCallback = deleteCallback;
		loadedCache.statusListener = statusCallback;

		if (loadedCache != currentCache && currentCache != null)
		{
			loadedCache.merge(currentCache);
		}

		// The loaded map becomes the current cache and is registered under currentName, replacing
		// the old entry; its own registry entry is removed further down.
		currentCache = loadedCache;

		registerCacheMap(currentName, currentCache);

		File file = getFileStreamPath(filename);

		String path = file.getAbsolutePath();

		// The deletion runs in the background, and its result is ignored.
		if (file.exists())
		{
			FileDeleteTask.DeleteResultCallback callback =
					new FileDeleteTask.DeleteResultCallback()
					{
						@Override
						public void onResult(boolean deleted)
						{
						}
					};

			// Delete the file in the background.
			new FileDeleteTask(callback).execute(path);
		}

		// Marked in preferences without waiting for the background deletion, so isNotFound reports
		// the file at once.
		markNotFound(this, filename);

		if (filename != null
				&& filename.length() > 0
				&& cacheMaps != null)
		{
			cacheMaps.remove(filename);
		}

		return true;
	}

	// Tells whether a cache file was marked as merged or not found.
	static boolean isNotFound(Context context, String filename)
	{
		// Reads the notfound_ flag that markNotFound writes into the private AudioCacheService
		// preferences. An absent flag or an empty name reads as false.
		if (filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);

			if (prefs != null)
			{
				return prefs.getBoolean("notfound_" + filename, false);
			}
		}

		return false;
	}

	/**
	 * apply writes to disk asynchronously but updates the in-memory preferences immediately, so
	 * isNotFound sees the flag straight away.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null
				&& filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);

					editor.apply();
				}
			}
		}
	}

	// cache registry

	// Registers a map under a filename; a null map removes the entry.
	public static void registerCacheMap(String filename, AudioCacheMap map)
	{
		// Empty names are ignored. The registry is a ConcurrentHashMap, which rejects null keys
		// and values, so a null map removes the entry rather than being stored.
		if (filename == null || filename.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (map != null)
			cacheMaps.put(filename, map);
		else
			cacheMaps.remove(filename);
	}

	/**
	 * Returns null when the name is empty, nothing has been registered yet, or no map exists under
	 * that name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null
				&& filename.length() > 0
				&& cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}

		return null;
	}

	// ========================================================================

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder built around this service instance.
		return new ServiceBinder<>(this);
	}

	// ========================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before the receivers below are registered and before any broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.setContext(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on, and this id matches the builder's. Low
		// importance with no lights, vibration or badge keeps download progress quiet, and secret
		// visibility hides it on the lock screen.
		if (android.os.Build.VERSION.SDK_INT
				>= android.os.Build.VERSION_CODES.O)
		{
			String channelId = "audio_cache";
			String channelDescription = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel(channelId, channelDescription, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// The field initialiser already made a map, so this only replaces a null map or one that
		// is AudioCacheMap.EMPTY.
		if (currentCache == null
				|| currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}

		// Attaching statusCallback here means changes to the initial map are also stamped and
		// broadcast.
		currentCache.statusListener = statusCallback;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			broadcastManager.registerReceiver(saverReceiver, intentFilter);

			// savingName starts empty, so no saver result matches until a save begins.
			savingName = "";
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			broadcastManager.registerReceiver(loaderReceiver, intentFilter);

			// loadingName starts empty, so startLoading accepts the first name and no loader
			// result matches before then.
			loadingName = "";
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The system does not restart the service for these commands if it is killed, because
		// onStartCommand returns START_NOT_STICKY.
		String action = intent.getAction();

		if (action.equals("com.brameto.lagudemybanyuwangioffline.AudioCache.action.START"))
		{
			// Nothing to do; this only starts the service.
		}
		else if (action.equals("com.brameto.lagudemybanyuwangioffline.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

			// SAVE_CACHE falls back to currentName when the intent carries no filename.
			if ((filename == null
					|| filename.length() == 0)
					&& currentName != null
					&& currentName.length() > 0)
			{
				filename = currentName;
			}

			// ONLY_IF_CHANGED makes the save depend on hasUnsavedChanges. Without that flag, the
			// save starts subject only to startSaving's own checks.
			if (!intent.getBooleanExtra("com.brameto.lagudemybanyuwangioffline.extra.ONLY_IF_CHANGED", false)
					|| hasUnsavedChanges())
			{
				saveToCache(filename);
			}
		}
		else if (action.equals("com.brameto.lagudemybanyuwangioffline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");

			if ((filename == null
					|| filename.length() == 0)
					&& currentName != null
					&& currentName.length() > 0)
			{
				// LOAD_CACHE uses the same fallback to currentName as SAVE_CACHE.
				filename = currentName;
			}

			startLoading(filename);
		}
		else if (action.equals("com.brameto.lagudemybanyuwangioffline.AudioCache.action.SET_ITEM"))
		{
			// Not handled here.
		}
		else if (action.equals("com.brameto.lagudemybanyuwangioffline.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");

			boolean overwrite = intent.getBooleanExtra("com.brameto.lagudemybanyuwangioffline.extra.OVERWRITE", false);

			boolean playAfter = intent.getBooleanExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY", false);

			PendingIntent playIntent = intent.getParcelableExtra("com.brameto.lagudemybanyuwangioffline.extra.AUTOPLAY_INTENT");

			// The boolean result is not passed back to the sender; outcomes reach clients only
			// through the local broadcasts.
			this.download(fromUri, overwrite, playAfter, playIntent);
		}
		else if (action.equals("com.brameto.lagudemybanyuwangioffline.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FROM_URI");

			this.deleteItem(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// ========================================================================

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true has onRebind(Intent) called when new clients bind.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no late result reaches state that is being torn down.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the saver receiver is gone, so the SAVED result for this last save is not
		// received here and lastSaveTime is not updated.
		saveIfChanged();

		// We won't need any more callbacks.
		if (currentCache != null)
		{
			// The map may stay in the static registry, so its callbacks are cleared to keep it
			// from calling back into this destroyed service.
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}

		// With currentCache null, the public methods return their fallbacks from here on.
		currentCache = null;

		super.onDestroy();
	}
}
