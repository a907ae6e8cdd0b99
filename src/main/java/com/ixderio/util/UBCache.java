package com.ixderio.util;

/**
 * Factory of bounded least recently used caches.
 */
public class UBCache
{
	/**
	 * @param isSynchronized wraps the cache so that every operation holds its monitor.
	 * @param theInitialSize initial capacity.
	 * @param theMaxSize number of entries past which the least recently used one is evicted.
	 * @return a cache without expiry until one is set.
	 */
	public static ICache create(boolean isSynchronized, int theInitialSize, int theMaxSize)
	{
		ICache aCache = new LRUCache(theInitialSize, theMaxSize);
		return isSynchronized ? new SynchronizedCache(aCache) : aCache;
	}
}
