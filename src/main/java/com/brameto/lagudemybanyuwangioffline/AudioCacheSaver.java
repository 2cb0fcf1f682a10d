package com.brameto.lagudemybanyuwangioffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the
 * app's files directory. Broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	// Set when the service is stopped before its work is done: the file is then left alone.
	private volatile boolean stopped;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		goForeground(this);

		return super.onStartCommand(intent, flags, startId);
	}

	// Started with startForegroundService, the cache's workers must go foreground at once. The
	// channel is the one AudioCacheService creates.
	static void goForeground(Service service)
	{
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.ERROR";

		if (stopped)
		{
			result = "com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.write(this, filename);
				result = "com.brameto.lagudemybanyuwangioffline.AudioCacheSaver.broadcast.SAVED";
			}
			catch (IOException ignored)
			{
			}
		}

		Intent broadcast = new Intent(result);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
}
