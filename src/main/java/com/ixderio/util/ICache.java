/*
 * Contract for a key-value cache whose entries can expire by idle time or by age, with on-demand
 * sweeping.
 */
package com.ixderio.util;

/**
 * Simple cache data structure.
 */
public interface ICache
{
   public void setLastAccessExpiry(long expiry);
   public void setCreationExpiry(long expiry);
   public Object put(Object key, Object value);
   public Object get(Object key);
   public Object remove(Object key);
   public void clear();
   public void sweep();
}
