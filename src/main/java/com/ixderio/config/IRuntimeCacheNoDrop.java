package com.ixderio.config;

/**
 * Marker for objects that are always retained in the runtime cache.
 */
public interface IRuntimeCacheNoDrop
{

}
