package com.brameto.lagudemybanyuwangioffline;

/**
 * Holds the listener interfaces of the download cache.
 */
public interface CacheListener
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
	}
}
