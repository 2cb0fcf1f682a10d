package com.brameto.lagudemybanyuwangioffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras of its request (FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). The file is written beside TO_PATH
 * and moved there once complete, so a cancelled or failed download leaves nothing behind.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA_FROM_URI = "com.brameto.lagudemybanyuwangioffline.extra.FROM_URI";
	private static final String ACTION_CANCEL = "com.brameto.lagudemybanyuwangioffline.FileDownloader.action.CANCEL";

	// Least time between two PROGRESS broadcasts, in milliseconds.
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * URIs whose downloads are cancelled. A CANCEL adds its URI here from onStartCommand, so a
	 * running download stops at once and a queued one is skipped; when the CANCEL itself comes
	 * up in the queue, every download queued before it is done and the URI is dropped.
	 */
	private final Set<String> cancelledUris =
			Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelledUris.remove(fromUri);
			return;
		}

		if (cancelledUris.contains(fromUri))
		{
			send(result("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.CANCELLED", intent));
			return;
		}

		send(result("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.DOWNLOADING", intent));

		String toPath = intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.TO_PATH");
		File part = new File(toPath + ".part");
		boolean cancelled = false;
		String error = null;
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.brameto.lagudemybanyuwangioffline.extra.ACCEPT_HEADER"));

			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(
					"com.brameto.lagudemybanyuwangioffline.extra.UNACCEPTABLE_MIME_TYPES");

			if (code != HttpURLConnection.HTTP_OK)
			{
				error = "HTTP " + code + " " + connection.getResponseMessage();
			}
			else if (type != null && refused != null
					&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				error = "Unacceptable content type " + type;
			}
			else
			{
				// An unknown length counts as 0.
				long totalBytes = Math.max(connection.getContentLength(), 0);
				long progressBytes = 0;
				long lastProgress = 0;

				try (InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(part))
				{
					byte[] buffer = new byte[16384];
					int n;

					while ((n = in.read(buffer)) != -1)
					{
						if (cancelledUris.contains(fromUri))
						{
							cancelled = true;
							break;
						}

						out.write(buffer, 0, n);
						progressBytes += n;

						long now = System.currentTimeMillis();

						if (now - lastProgress >= PROGRESS_INTERVAL)
						{
							lastProgress = now;

							Intent progress = result(
									"com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.PROGRESS", intent);

							progress.putExtra("com.brameto.lagudemybanyuwangioffline.extra.PROGRESS_BYTES", progressBytes);
							progress.putExtra("com.brameto.lagudemybanyuwangioffline.extra.TOTAL_BYTES", totalBytes);

							send(progress);
						}
					}
				}

				if (!cancelled && !part.renameTo(new File(toPath)))
					error = "Unable to write " + toPath;
			}
		}
		catch (IOException e)
		{
			error = e.toString();
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}

		// Once renamed the part file is gone; otherwise it is a partial download.
		part.delete();

		if (cancelled)
		{
			send(result("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.CANCELLED", intent));
		}
		else if (error != null)
		{
			Intent broadcast = result("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.ERROR", intent);

			broadcast.putExtra("com.brameto.lagudemybanyuwangioffline.extra.ERROR_MESSAGE", error);

			send(broadcast);
		}
		else
		{
			send(result("com.brameto.lagudemybanyuwangioffline.FileDownloader.broadcast.DOWNLOADED", intent));
		}
	}

	// A broadcast carrying the request's extras.
	private static Intent result(String action, Intent request)
	{
		Intent broadcast = new Intent(action);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);

		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
