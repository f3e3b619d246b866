package com.tordator.lagu.djbadliar.fullbass;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheApi
{
	/**
	 * Told when the status of a cached item changes.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
