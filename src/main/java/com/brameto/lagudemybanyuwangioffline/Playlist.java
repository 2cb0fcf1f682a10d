/*
 * Holds a playlist's tracks and play state, picks the next or previous track from the shuffle and
 * repeat modes, and moves playlists to and from JSON. Expander.build, PlaylistBuilder.build and
 * the constructor taking a PlaylistFile each produce a Playlist; PlaylistFile.load reads the JSON
 * that this constructor needs, and PlaylistFile.save writes the fields back under the same keys.
 * setCurrentIndex keeps currentIndex at -1 or a valid position. advance and previous walk
 * playOrder, which in SHUFFLE mode makes a new shuffleOrder whenever its length no longer matches
 * the items. Expander and PlaylistFile each have a volatile state that another thread can set to
 * CANCELLED to stop their loops.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, a shuffle order and the shuffle and repeat
 * modes that decide which track comes next.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * Shared by all playlists and created lazily by initialize. initialize is synchronized, so two
	 * threads never create two generators.
	 */
	private static Random random;

	// Identifies the logical playlist; it travels as the PLAYLIST_ID extra.
	public String playlistId;
	public String label;
	public String title;
	public String category;
	public String tag;
	// Folder of the asset tracks inside the app's assets; null or "" for the assets' root.
	public String folder;
	public String sourceName;
	public long timestamp;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public List<AudioItem> items = new ArrayList<>();
	public List<Integer> shuffleOrder;

	private int currentIndex = -1;

	Playlist()
	{
	}

	/**
	 * Builds the playlist that a loaded file holds.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		// The file must already be loaded so that file.json is set. A key missing from the JSON
		// leaves its field null, leaves timestamp at 0 and leaves the modes at their defaults.
		JSONObject json = file.json;
		playlistId = json.optString("playlistId", null);
		label = json.optString("label", null);
		title = json.optString("title", null);
		category = json.optString("category", null);
		tag = json.optString("tag", null);
		folder = json.optString("folder", null);
		sourceName = json.optString("sourceName", null);
		timestamp = json.optLong("timestamp");
		// A stored mode name that is not a constant of its enum makes valueOf throw
		// IllegalArgumentException.
		loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject o = array.optJSONObject(i);
			AudioItem item = new AudioItem();
			item.uri = o.optString("uri", null);
			item.title = o.optString("title", null);
			item.description = o.optString("description", null);
			item.album = o.optString("album", null);
			item.artist = o.optString("artist", null);
			item.year = o.optString("year", null);
			// A missing type defaults to ASSET; an unknown type name makes valueOf throw.
			item.type = AudioItem.AudioType.valueOf(o.optString("type", AudioItem.AudioType.ASSET.name()));
			items.add(item);
		}
		// shuffleOrder is taken as stored, with no check. playOrder replaces it when its length
		// differs from the item count.
		array = json.optJSONArray("shuffleOrder");
		if (array != null)
		{
			shuffleOrder = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
				shuffleOrder.add(array.optInt(i));
		}
		// This is set after the items are read because setCurrentIndex checks the index against
		// them. A stored 5 with three items becomes -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	public static synchronized void initialize()
	{
		if (random == null)
			random = new Random();
	}

	/**
	 * Whether this app keeps its playlists as files, that is whether its files directory is there.
	 */
	public static boolean hasPlaylistFile(Context context)
	{
		File dir = context.getFilesDir();
		return dir != null && dir.isDirectory();
	}

	// Two instances stand for the same logical playlist when their ids match.
	public boolean isSameAs(Playlist other)
	{
		// A null playlistId never matches, not even when other is this same instance.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	public int size()
	{
		// items is a public field, so a null list counts as empty here. isValidIndex, getItem and
		// the order builders all rely on this count.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean canPlayAt(int index)
	{
		return getItem(index) != null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Any out-of-range value, such as 7 in a five-track list, is stored as -1, which means no
		// current track.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	// A new random order of all the tracks.
	public void shuffle()
	{
		// Makes sure the shared Random exists. Each call replaces shuffleOrder with a new
		// permutation of 0..size-1; three tracks might give [2, 0, 1].
		initialize();
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	// The order that next and previous follow: the shuffle order, or the list itself.
	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// The order is rebuilt when its length differs from the item count, for example after
			// tracks were added or removed.
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		// In SEQUENTIAL mode the order is built anew on each call and is not cached.
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK keeps the track, ALL_TRACKS wraps after
	 * the last and OFF stops there (false, index unchanged); a manual move always wraps.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (size() == 0)
			return false;
		// Repeating one track keeps currentIndex and returns true so the caller plays the same
		// track again. With no current track, the normal step runs instead.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		List<Integer> order = playOrder();
		// With no current track, indexOf gives -1, so position is 0 and the first track in play
		// order is chosen. For order [2, 0, 1] with currentIndex 0, indexOf gives 1, position is 2
		// and the next index is 1.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size())
		{
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	// Moves back one track in the same order, wrapping at the start.
	public boolean previous()
	{
		if (size() == 0)
			return false;
		List<Integer> order = playOrder();
		// With no current track, position is -2, so the last track in play order is chosen. For
		// order [2, 0, 1] with currentIndex 2, position -1 wraps to 2, giving index 1.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0)
			position = order.size() - 1;
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Collects the fields of a playlist that the screen makes by itself.
	 */
	public static class PlaylistBuilder
	{
		public enum BuildState { PENDING, CANCELLED, DONE }

		public String key;
		public List<AudioItem> items;
		public long timestamp;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String sourceName;
		public BuildState buildState = BuildState.PENDING;

		public PlaylistBuilder(Context context)
		{
		}

		public Playlist build()
		{
			// Only these fields are set; label, title, category, tag and folder stay null, and
			// currentIndex stays -1. The builder's own list becomes the playlist's items, so both
			// share one list. Without a list, the playlist keeps its own empty one.
			Playlist playlist = new Playlist();
			playlist.playlistId = key;
			if (items != null)
				playlist.items = items;
			playlist.timestamp = timestamp;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.sourceName = sourceName;
			return playlist;
		}
	}

	/**
	 * A playlist kept as a JSON file in the app's files directory.
	 */
	public static class PlaylistFile
	{
		public enum State { PENDING, RUNNING, STOPPED, CANCELLED, DONE }

		// Written by another thread to cancel a running load.
		public volatile State state = State.PENDING;
		public long lastModified;
		JSONObject json;
		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		// Ended early: cancelled while loading.
		public boolean isFinished()
		{
			return state == State.CANCELLED;
		}

		public void load(Context context, String filename) throws IOException
		{
			// Reads the whole file into a buffer sized from its length, then parses it. If state
			// turns CANCELLED between reads, the method returns with json unset and state still
			// CANCELLED. Success sets json and state DONE. A thrown exception leaves state at
			// RUNNING.
			state = State.RUNNING;
			File file = context.getFileStreamPath(filename);
			if (!file.isFile())
				throw new FileNotFoundException(file.getPath());
			lastModified = file.lastModified();
			byte[] bytes = new byte[(int)file.length()];
			try (FileInputStream in = new FileInputStream(file))
			{
				int read = 0;
				while (read < bytes.length && state != State.CANCELLED)
				{
					int n = in.read(bytes, read, bytes.length - read);
					// read returns -1 at end of stream, which ends the loop if the file is shorter
					// than its recorded length.
					if (n < 0) break;
					read += n;
				}
			}
			if (state == State.CANCELLED)
				return;
			try
			{
				// Decoded as UTF-8, the same charset save writes with. Malformed JSON is rethrown
				// as IOException, so callers handle one exception type.
				json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			}
			catch (JSONException e)
			{
				throw new IOException("Unreadable playlist file " + filename, e);
			}
			state = State.DONE;
		}

		public void save(Context context, String filename) throws IOException
		{
			// Serialises the Playlist given to the constructor and writes it with MODE_PRIVATE,
			// which replaces any earlier file of that name. A JSONException from toJson becomes an
			// IOException. As with load, a failure leaves state at RUNNING.
			state = State.RUNNING;
			String text;
			try
			{
				text = toJson(playlist).toString();
			}
			catch (JSONException e)
			{
				throw new IOException("Unable to write playlist " + filename, e);
			}
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(text.getBytes(StandardCharsets.UTF_8));
			}
			state = State.DONE;
		}

		private static JSONObject toJson(Playlist p) throws JSONException
		{
			// Uses the keys the Playlist constructor reads. JSONObject.put with a null value
			// removes the key, so null fields are left out and read back as null through
			// optString's default.
			JSONObject json = new JSONObject();
			json.put("playlistId", p.playlistId);
			json.put("label", p.label);
			json.put("title", p.title);
			json.put("category", p.category);
			json.put("tag", p.tag);
			json.put("folder", p.folder);
			json.put("sourceName", p.sourceName);
			json.put("timestamp", p.timestamp);
			json.put("loadMode", p.loadMode.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("currentIndex", p.getCurrentIndex());
			JSONArray items = new JSONArray();
			for (int i = 0; i < p.size(); i++)
			{
				AudioItem item = p.items.get(i);
				JSONObject o = new JSONObject();
				o.put("uri", item.uri);
				o.put("title", item.title);
				o.put("description", item.description);
				o.put("album", item.album);
				o.put("artist", item.artist);
				o.put("year", item.year);
				// name() here round-trips with AudioType.valueOf in the constructor.
				o.put("type", item.type.name());
				items.put(o);
			}
			json.put("items", items);
			if (p.shuffleOrder != null)
				json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			return json;
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays.
	 */
	public static class Expander
	{
		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		private final String playlistId;
		private final String label;
		public String baseDir;
		public String title;
		public String category;
		public String tag;
		// Written by another thread to cancel a running build.
		public volatile State state = State.PENDING;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public Expander(String playlistId, String label)
		{
			this.playlistId = playlistId;
			this.label = label;
		}

		public Expander setEntries(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		// Null when the arrays are missing or of different lengths, or when cancelled.
		public Playlist build()
		{
			// A cancel that arrives before building returns null and leaves state CANCELLED.
			if (state == State.CANCELLED)
				return null;
			state = State.RUNNING;
			// All four arrays must line up index by index. For example, 3 files with 2 titles
			// gives null and state DONE, not an exception.
			if (files == null || titles == null || descriptions == null || types == null
					|| files.length != titles.length || files.length != descriptions.length
					|| files.length != types.length)
			{
				state = State.DONE;
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.playlistId = playlistId;
			playlist.label = label;
			playlist.folder = baseDir;
			playlist.title = title;
			playlist.category = category;
			playlist.tag = tag;
			for (int i = 0; i < files.length; i++)
			{
				// Checked before each track so a cancel from another thread stops the loop. The
				// partly filled playlist is dropped, and state stays CANCELLED.
				if (state == State.CANCELLED)
					return null;
				AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
				builder.uri = files[i];
				builder.title = titles[i];
				builder.description = descriptions[i];
				// The string must name an AudioType constant exactly; otherwise valueOf throws
				// IllegalArgumentException out of build.
				builder.type = AudioItem.AudioType.valueOf(types[i]);
				playlist.items.add(builder.build());
			}
			// Stamped only after every track has been added.
			playlist.timestamp = System.currentTimeMillis();
			state = State.DONE;
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}
	}
}
