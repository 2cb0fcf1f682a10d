package com.brameto.lagudemybanyuwangioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brameto.lagudemybanyuwangioffline.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. SET_DOWNLOADED marks
 * KEY downloaded and pinned at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the one in the file) and saves it. Broadcasts SAVED, CANCELLED or ERROR with the extras of
 * its request (KEY and PATH among them).
 */
public class AudioCacheUpdater extends IntentService
{
	// Set when the service is stopped before its work is done: nothing is changed then.
	private volatile boolean stopped;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.goForeground(this);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.KEY");
		String result = "com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.CANCELLED";

		if (!stopped)
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);

				if (map == null)
				{
					try
					{
						map = AudioCacheMap.read(this, filename);
					}
					catch (FileNotFoundException e)
					{
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}

				map.setPath(key, intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.PATH"));
				map.setPinned(key, true);
				map.setStatus(key, CacheState.DOWNLOADED);

				map.write(this, filename);

				result = "com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				result = "com.brameto.lagudemybanyuwangioffline.AudioCacheUpdater.broadcast.ERROR";
			}
		}

		Intent broadcast = new Intent(result);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
}
