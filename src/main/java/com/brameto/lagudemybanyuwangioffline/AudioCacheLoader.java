package com.brameto.lagudemybanyuwangioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved as FILENAME in the app's files directory and registers it with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService
{
	// Set when the service is stopped before its work is done: the map read is then dropped.
	private volatile boolean stopped;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME");
		String result;

		try
		{
			AudioCacheMap map = AudioCacheMap.read(this, filename);

			if (stopped)
			{
				result = "com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.CANCELLED";
			}
			else
			{
				AudioCacheService.registerCacheMap(filename, map);
				result = "com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "com.brameto.lagudemybanyuwangioffline.AudioCacheLoader.broadcast.ERROR";
		}

		Intent broadcast = new Intent(result);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.FILENAME", filename);
		broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.brameto.lagudemybanyuwangioffline.extra.MERGE_AND_DELETE", false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		stopped = true;
		super.onDestroy();
	}
}
