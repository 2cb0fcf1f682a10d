/*
 * onHandleIntent takes the track, its asset folder and a RingtoneManager type from the intent. It
 * writes the bytes through insert on Android 10 and later, or through copy and then
 * addToMediaStore before that, and makes the resulting content URI the default sound for that
 * type. write serves both paths and picks its source from the item: an app asset, an http or https
 * URL, or a local file path. A caught IOException or RuntimeException, a stream item or a null URI
 * ends in the ERROR broadcast, which carries no extras.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder through MediaStore (by file
 * path below Android 10) and makes it the default sound of that type. Broadcasts RINGTONE_SET, or
 * ERROR when that fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(
				"com.brameto.lagudemybanyuwangioffline.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra(
				"com.brameto.lagudemybanyuwangioffline.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra(
				"com.brameto.lagudemybanyuwangioffline.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR until the default is actually set, so every path that stops short of that
		// reports ERROR.
		String action = "com.brameto.lagudemybanyuwangioffline.SetRingtoneService.ERROR";
		try
		{
			// A live stream has no end to copy.
			if (!item.type.isStream())
			{
				Uri soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? insert(item, folder, type)
						: addToMediaStore(item, copy(item, folder, type), type);
				if (soundUri != null)
				{
					// Throws SecurityException when the app may not change system settings. As a
					// RuntimeException, it is caught below and ends in ERROR.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
					action = "com.brameto.lagudemybanyuwangioffline.SetRingtoneService.RINGTONE_SET";
				}
			}
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Any type other than notification or alarm, TYPE_RINGTONE included, maps to the ringtones
	 * folder.
	 */
	private static String directory(int type)
	{
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}

	private File copy(AudioItem item, String folder, int type) throws IOException
	{
		File dir = Environment.getExternalStoragePublicDirectory(directory(type));
		dir.mkdirs();
		// Named after the uri's last path segment, so "music/lagu.mp3" becomes "lagu.mp3". An
		// existing file of that name is overwritten.
		File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
		write(item, folder, new FileOutputStream(file));
		return file;
	}

	// Writes the track's bytes (asset, web or file) to output, and closes it.
	private void write(AudioItem item, String folder, OutputStream output) throws IOException
	{
		InputStream in;
		// Asset paths join folder and uri: folder "songs" with uri "a.mp3" opens "songs/a.mp3",
		// while a null or "" folder opens the uri at the assets' root.
		if (item.isAsset())
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		else if (item.uri.startsWith("http://") || item.uri.startsWith("https://"))
			in = new URL(item.uri).openStream();
		else
			in = new FileInputStream(item.uri);
		// Both streams are closed by try-with-resources, even when a read or write throws.
		try (InputStream input = in; OutputStream out = output)
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
	}

	// Android 10 and later: MediaStore makes the file in the type's folder; the bytes go in through its URI.
	private Uri insert(AudioItem item, String folder, int type) throws IOException
	{
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = values(item, name, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
		// A null uri skips the write and is returned as is, so onHandleIntent reports ERROR.
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri != null)
			write(item, folder, getContentResolver().openOutputStream(uri));
		return uri;
	}

	private Uri addToMediaStore(AudioItem item, File file, int type)
	{
		String path = file.getAbsolutePath();
		ContentValues values = values(item, path, type);
		values.put(MediaStore.MediaColumns.DATA, path);
		// getContentUriForPath chooses the internal or external media table from where the path
		// lies.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		return getContentResolver().insert(contentUri, values);
	}

	private static ContentValues values(AudioItem item, String name, int type)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The lower-cased text after the last dot picks the MIME type, so "A.MP3" looks up "mp3".
		// A name with no dot passes whole, because lastIndexOf gives -1 and substring starts at 0.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		// Exactly one flag column is set true, chosen by the same type test that directory uses.
		values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION :
				type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM :
				MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		return values;
	}
}
