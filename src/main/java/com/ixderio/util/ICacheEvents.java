package com.ixderio.util;

import com.ixderio.APIException;

/**
 * Interface used when creating cache entries for the first time.
 */
public interface ICacheEvents<C, R>
{
   /**
    * For a cache miss on a key object, this method returns a new
    * object key to (according to its hash key).
    * This means that the key object can return a value that is the same
    * as a key of another object.
    * @param value The object already in the cache.
    * @return Key to use for indexing the object in the cache.
    */
   public Object getKey(C value) throws APIException;

   /**
    * Creates a cache item from the key that was used to identify the item.
    * @param key A key object submitted to the cache.
    * @return A cache item object. This object is stored in the cache.
    */
   public R createCacheItem(C key) throws APIException;

   /**
    * Called when the cache item is about to be removed from the cache. 
    * @param cacheItem The object about to be removed from the cache.
    * @return true if release went okay, otherwise false.
    */
   public boolean releaseCacheItem(R cacheItem);
}
