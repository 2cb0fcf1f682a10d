package com.brameto.lagudemybanyuwangioffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a file on the web, or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The constant names are the values of the Audio594786_track_types array.
	 */
	public enum AudioType
	{
		ASSET, URL, STREAM;

		public boolean isStream()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem NONE = new AudioItem();

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public AudioType type = AudioType.ASSET;

	public static AudioItem none()
	{
		return NONE;
	}

	// The URI without its query or fragment, so that two links to one file compare equal.
	public static String keyOf(String uri)
	{
		if (uri == null)
			return "";
		int end = uri.length();
		int query = uri.indexOf('?');
		int fragment = uri.indexOf('#');
		if (query >= 0) end = query;
		if (fragment >= 0 && fragment < end) end = fragment;
		return uri.substring(0, end).trim();
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.uri != null && b.uri != null
				&& keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
	}

	// Only files on the web can be downloaded to the cache.
	public boolean isCacheable()
	{
		return type == AudioType.URL && uri != null
				&& (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset()
	{
		return type == AudioType.ASSET;
	}

	// Assets are private to the app, so only web and stream addresses are worth sharing.
	public boolean shouldShareUri()
	{
		return type != AudioType.ASSET;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode()
	{
		return keyOf(uri).hashCode();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = AudioType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	public static class AudioItemBuilder
	{
		public String uri;
		public String title;
		public String description;
		public AudioType type;

		public AudioItem build()
		{
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			if (type != null)
				item.type = type;
			return item;
		}
	}
}
