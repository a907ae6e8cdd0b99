/*
 * Checks that a Cache created with a timeout of 0 keeps its item: a second lookup after a short
 * sleep returns the same object instead of a newly created one.
 */
package com.ixderio.util;

import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Items kept by a cache.
 */
public class CacheTest
{
	@Test
	public void withoutATimeoutItemsStay() throws Exception
	{
		Cache<String, Object> aCache = new Cache<String, Object>(new ICacheEvents<String, Object>()
		{
			public Object getKey(String value) { return value; }
			public Object createCacheItem(String key) { return new Object(); }
			public boolean releaseCacheItem(Object cacheItem) { return true; }
		}, 0);
		Object anItem = aCache.lookup("k");
		Thread.sleep(20);
		assertSame(anItem, aCache.lookup("k"));
	}
}
