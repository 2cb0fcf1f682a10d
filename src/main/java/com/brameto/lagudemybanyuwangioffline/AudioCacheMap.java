package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.brameto.lagudemybanyuwangioffline.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: one CacheItem per source URI, the files in getDirectory().
 * Its file (in the app's files directory) is UTF-8 text, one line per entry with these fields
 * separated by tabs: uri, state name, pinned (true/false), path, total bytes, progress bytes.
 * All methods may be called from any thread.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String source, String path, boolean succeeded);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteCallback deleteCallback;
	volatile CacheListener.StatusListener statusListener;

	private final Map<String, CacheItem> items;

	// size is the initial capacity.
	AudioCacheMap(int size, DeleteCallback deleteCallback)
	{
		items = new LinkedHashMap<>(size);
		this.deleteCallback = deleteCallback;
	}

	// ========================================================================

	// The cache folder: the app's own folder on external storage.
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.brameto.lagudemybanyuwangioffline/files/audio_cache").getPath();
	}

	/**
	 * A plain file name made of the URI's last path segment: "http://h/a/My%20Song.mp3?x=1" gives
	 * "My_Song.mp3". A name made here gives itself back, so getPath(item.fileName) finds the file.
	 */
	String getFileName(String uri)
	{
		String name = uri.replaceFirst("[?#].*", "");

		name = Uri.decode(name.substring(name.lastIndexOf('/') + 1)).replaceAll("[^\\w.-]", "_");

		return name.length() > 0 ? name : Integer.toHexString(uri.hashCode());
	}

	// Where a download of uri is written; the file keeps this path once downloaded.
	String getTempPath(String uri)
	{
		return new File(getDirectory(), getFileName(uri)).getPath();
	}

	// The entry's path, or where its file would be (getTempPath) for a key that has none.
	synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);

		if (item != null && item.path.length() > 0)
			return item.path;

		return getTempPath(key);
	}

	synchronized void setPath(String key, String path)
	{
		CacheItem item = entry(key);

		item.path = path;
		item.fileName = new File(path).getName();
	}

	// ========================================================================

	synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	// A downloaded or pinned entry with a path.
	synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);

		return item != null
				&& (item.pinned || item.state == CacheState.DOWNLOADED)
				&& item.path.length() > 0;
	}

	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);

		return item != null ? item : CacheItem.empty();
	}

	// The setters below add an entry for a URI the map does not hold yet.
	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}

	// Tells the status listener when the state changes.
	void setStatus(String uri, CacheState state)
	{
		boolean changed;

		synchronized (this)
		{
			CacheItem item = entry(uri);

			changed = item.state != state;
			item.state = state;
		}

		CacheListener.StatusListener listener = statusListener;

		if (changed && listener != null)
			listener.onStatusChanged(uri, state);
	}

	void update(String uri, long totalBytes, CacheState status)
	{
		synchronized (this)
		{
			entry(uri).totalBytes = totalBytes;
		}

		setStatus(uri, status);
	}

	synchronized void setProgress(String uri, long bytes)
	{
		entry(uri).progressBytes = bytes;
	}

	synchronized void setPinned(String uri, boolean pinned)
	{
		entry(uri).pinned = pinned;
	}

	// Adds the other map's entries for URIs this one does not hold.
	void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> others;

		synchronized (other)
		{
			others = new LinkedHashMap<>(other.items);
		}

		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : others.entrySet())
			{
				if (!items.containsKey(e.getKey()))
					items.put(e.getKey(), e.getValue());
			}
		}
	}

	// ========================================================================
	// File.

	/**
	 * Reads a map from the named file in the app's files directory. Throws FileNotFoundException
	 * when there is no such file, IllegalArgumentException for a malformed line.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.openFileInput(filename), "UTF-8")))
		{
			String line;

			while ((line = reader.readLine()) != null)
			{
				String[] f = line.split("\t", -1);

				if (f.length != 6)
					throw new IllegalArgumentException("Bad cache entry: " + line);

				CacheItem item = map.entry(f[0]);

				item.state = CacheState.valueOf(f[1]);
				item.pinned = Boolean.parseBoolean(f[2]);
				map.setPath(f[0], f[3]);
				item.totalBytes = Long.parseLong(f[4]);
				item.progressBytes = Long.parseLong(f[5]);
			}
		}

		return map;
	}

	// Writes the map to the named file in the app's files directory, replacing it.
	void write(Context context, String filename) throws IOException
	{
		StringBuilder text = new StringBuilder();

		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> e : items.entrySet())
			{
				CacheItem item = e.getValue();

				text.append(e.getKey()).append('\t')
						.append(item.state.name()).append('\t')
						.append(item.pinned).append('\t')
						.append(item.path).append('\t')
						.append(item.totalBytes).append('\t')
						.append(item.progressBytes).append('\n');
			}
		}

		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(text.toString().getBytes("UTF-8"));
		}
	}
}
