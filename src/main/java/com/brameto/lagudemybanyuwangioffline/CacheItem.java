package com.brameto.lagudemybanyuwangioffline;

/**
 * One entry of the download cache, kept by AudioCacheMap under its source URI.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	public boolean pinned;

	// The cached file's path, and its last segment (AudioCacheMap.setPath keeps both).
	public String path = "";
	public String fileName = "";

	public long totalBytes;
	public long progressBytes;

	// A fresh entry with no state, for URIs the cache does not hold.
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
