/*
 * Expiring cache that keeps each key in a HashMap, mapped to an LRUEntry that is also linked into
 * two doubly linked lists: one ordered by last access and one ordered by creation. Each read,
 * write and size query first sweeps both lists from their oldest ends, disposing entries past the
 * idle or age limit, and stops at the first entry still in time. get moves an entry to the newest
 * end of the access list. put links a new key at the newest end of both lists, evicting the least
 * recently accessed entry when over the size limit; an existing key is moved to both newest ends.
 * Every removal runs the protected dispose(key, value) hook, and main runs timed self-tests.
 */
package com.ixderio.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p> 
 * Implements an expiring, <b>least recently used</b> hash-based cache.
 * This implementation has the following key features:
 * </p><ul> 
 * <li> Objects expire when they have not been accessed within a specified
 *      number of milliseconds.</li>
 * <li> Objects expire when they were created more than a specified
 *      number of milliseconds ago.</li>
 * <li> A minimumSize and maximumSize may be set.
 * </ul>
  */
@SuppressWarnings("unchecked")
public class LRUCache
   implements Map, ICache, Serializable
{
   /**
    * Builds a cache with both expiry periods at 0, so entries leave only through eviction, removal
    * or trimming.
    */
   public static LRUCache create(int minSize, int maxSize)
   {
      return new LRUCache(minSize, maxSize);
   }

   public static LRUCache create(int minSize, int maxSize, float loadFactor)
   {
      return new LRUCache(minSize, maxSize);
   }

   /**
    * Fixed size with no expiry: both limits equal size and both periods are 0.
    */
   public LRUCache(int size) 
   {
      this(size, size, 0, 0);
   }

   public LRUCache(int minSize, int maxSize) 
   {
      this(minSize, maxSize, 0, 0);
   }

   /**
    * Fixed size with only idle expiry; entries are never aged out by creation time.
    */
   public LRUCache(int size, long expiry) 
   {
      this(size, size, expiry, 0);
   }

   /**
    * Construct a new instance of an expiring cache. 
    * @param minSize the minimum size of the cache.
    * @param maxSize the maximum size of the cache.
    * @param lastAccessExpiry the idle period after which cache entries expire.
    */
   public LRUCache(int minSize, int maxSize, long lastAccessExpiry, long creationExpiry) 
   {
      // A maxSize of at least 1 means that when put finds the map over the limit, it holds at
      // least two entries and one is already linked, so the entry to evict is never null.
      if (maxSize <= 0) throw new IllegalArgumentException("maxSize");
      itsDelegate = new HashMap(minSize, maxSize);
      itsMaxSize = maxSize;
      itsMinSize = minSize;
      // Negative periods are stored as 0, and sweepExpired only applies a period above 0, so 0
      // turns that kind of expiry off.
      if (lastAccessExpiry < 0) lastAccessExpiry = 0;
      if (creationExpiry < 0) creationExpiry = 0;
      itsLastAccessExpiry = lastAccessExpiry;
      itsCreationExpiry = creationExpiry;
   }

   /**
    * Takes effect on the next sweep; unlike the constructor it does not clamp, but a negative
    * value acts like 0 because sweepExpired tests for a value above 0.
    */
   public void setLastAccessExpiry(long lastAccessExpiry)
   {
      itsLastAccessExpiry = lastAccessExpiry;
   }

   public void setCreationExpiry(long creationExpiry)
   {
      itsCreationExpiry = creationExpiry;
   }


//------------------------------------------------------------------------------

   public void clear()
   {
      // Replaces the map and drops the four list ends instead of unlinking each entry, so the
      // dispose hook is not called for the discarded entries.
      itsDelegate = new HashMap(itsMinSize, itsMaxSize);
      itsOldestLastAccess = null;
      itsNewestLastAccess = null;
      itsOldestCreation = null;
      itsNewestCreation = null;
   }

   public Object get(Object key)
   {
      long currentTime = System.currentTimeMillis();
      // Sweeping first means an entry already past its limit returns null here instead of being
      // revived by this read.
      sweepExpired(currentTime);
      LRUEntry entry = (LRUEntry)itsDelegate.get(key);
      if (entry != null)
      {
         // An entry already at the newest end would land in the same place, so the unlink and
         // relink are skipped.
         if (itsNewestLastAccess != entry)
         {
            removeFromLastAccess(entry);
            addNewestAccessedEntry(entry);
         }
         // Setting the time after the move keeps the access list sorted by itsLastAccess: this
         // entry now has the latest time and sits at the newest end.
         entry.itsLastAccess = currentTime; // new 'last access'
         return entry.itsValue;
      }
      return null;
   }

   public Object put(Object key, Object value)
   {
      long currentTime = System.currentTimeMillis();
      sweepExpired(currentTime);
      // The private form takes the sweep's timestamp, so the entry's creation and access times
      // come from the same clock reading as the sweep.
      return put(key, value, currentTime);
   }

   private Object put(Object key, Object value, long creation)
   {
      Object prev = null;
      LRUEntry entry = (LRUEntry)itsDelegate.get(key);
      if (entry == null)
      {
         // newEntry is overridable, so subclasses can store their own LRUEntry subtype.
         entry = newEntry();
         entry.itsKey = key;
         itsDelegate.put(key, entry);
         // Eviction happens after the new key is in the map but before it is linked, so
         // itsOldestLastAccess is an older entry, not the new one. Example: with maxSize 2 holding
         // a then b, putting c makes the size 3, so a is disposed and the size returns to 2.
         if (itsDelegate.size() > itsMaxSize)
         {
            dispose(itsOldestLastAccess);
         }
         // New entries go on the newest end of both lists and get the current time below, so both
         // lists stay sorted by time.
         addNewestCreatedEntry(entry);
         addNewestAccessedEntry(entry);
      }
      else
      {
         // Replacing the value of an existing key returns the old value and counts as a fresh
         // creation, so its age limit starts over as well.
         prev = entry.itsValue;
         if (entry != itsNewestCreation)
         {
            removeFromCreation(entry);
            addNewestCreatedEntry(entry);
         }
         if (entry != itsNewestLastAccess)
         {
            removeFromLastAccess(entry);
            addNewestAccessedEntry(entry);
         }
      }
      // Both timestamps are reset for new and replaced entries alike.
      entry.itsValue = value;
      entry.itsCreation = creation;
      entry.itsLastAccess = creation;
      return prev;
   }

   public Object remove(Object key)
   {
      // Sweeps first, so a key that has already expired returns null here; its dispose hook has
      // already run during the sweep.
      sweep();
      LRUEntry entry = (LRUEntry)itsDelegate.remove(key);
      if (entry == null)
      {
         return null;
      }
      Object value = entry.itsValue;
      // The hook runs before unlinking, while the entry is out of the map but still in both lists.
      dispose(key, value);
      removeFromLastAccess(entry);
      removeFromCreation(entry);
      return value;
   }

   public void sweep()
   {
      sweepExpired(System.currentTimeMillis());
   }
   
   /**
    * Hook called with the key and value of each entry that leaves through eviction, expiry, remove
    * or trimming. It does nothing here, and subclasses may override it.
    */
   protected void dispose(Object key, Object value)
   {
   }

   protected LRUEntry newEntry()
   {
      return new LRUEntry();
   }

   /**
    * Remove objects whose last access or creation is older than the
    * configured expiry periods.
    */
   private void sweepExpired(long currentTime)
   {
      // Each list is ordered oldest first by its own time, so the walk stops at the first entry
      // still in time. Example: an idle limit of 1000 at time 5000 gives expiredTime 4000. Entries
      // last accessed at 4000 or earlier are disposed, and one accessed at 4001 ends the walk.
      if (itsLastAccessExpiry > 0)
      {
         long expiredTime = currentTime - itsLastAccessExpiry;
         LRUEntry entry = itsOldestLastAccess;
         while (entry != null && entry.itsLastAccess <= expiredTime)
         {
            dispose(entry);
            // Following the link after dispose works because unlinking leaves the removed entry's
            // own pointers as they were.
            entry = entry.itsNewerLastAccess;
         }
      }
      // The age pass walks the creation list, from which the idle pass's victims are already gone,
      // because dispose unlinks from both lists.
      if (itsCreationExpiry > 0)
      {
         long expiredTime = currentTime - itsCreationExpiry;
         LRUEntry entry = itsOldestCreation;
         while (entry != null && entry.itsCreation <= expiredTime)
         {
            dispose(entry);
            entry = entry.itsNewerCreation;
         }
      }
   }

   /**
    * Common exit path for an entry: it runs the hook, unlinks the entry from both lists and
    * removes its key from the map. The entry must be linked in both lists.
    */
   private void dispose(LRUEntry entry)
   {
      Object key = entry.itsKey;
      Object value = entry.itsValue;
      dispose(key, value);
      removeFromLastAccess(entry);
      removeFromCreation(entry);
      itsDelegate.remove(entry.itsKey);
   }

   /**
    * Appends at the newest end of the access list. The entry must not be linked already, because
    * its old neighbours are not updated.
    */
   private void addNewestAccessedEntry(LRUEntry entry)
   {
      if (itsOldestLastAccess == null)
      {
         itsOldestLastAccess = entry;
      }
      if (itsNewestLastAccess != null)
      {
         itsNewestLastAccess.itsNewerLastAccess = entry;
      }

      entry.itsOlderLastAccess = itsNewestLastAccess;
      entry.itsNewerLastAccess = null;

      itsNewestLastAccess = entry;
   }

   /**
    * An entry at either end has a null link on that side, so the list ends are moved instead. A
    * lone entry is both ends and leaves the list empty. The entry's own links are not cleared.
    */
   private void removeFromLastAccess(LRUEntry entry)
   {
      if (itsNewestLastAccess == entry || itsOldestLastAccess == entry)
      {
         if (itsNewestLastAccess == entry)
         {
            itsNewestLastAccess = itsNewestLastAccess.itsOlderLastAccess;
            if (itsNewestLastAccess != null)
            {
               itsNewestLastAccess.itsNewerLastAccess = null;
            }
         }
         if (itsOldestLastAccess == entry)
         {
            itsOldestLastAccess = itsOldestLastAccess.itsNewerLastAccess;
            if (itsOldestLastAccess != null)
            {
               itsOldestLastAccess.itsOlderLastAccess = null;
            }
         }
      }
      else
      {
         // A middle entry has both neighbours, so they are joined directly.
         entry.itsNewerLastAccess.itsOlderLastAccess =
            entry.itsOlderLastAccess;
         entry.itsOlderLastAccess.itsNewerLastAccess =
            entry.itsNewerLastAccess;
      }
   }

   /**
    * Same as addNewestAccessedEntry, applied to the creation list.
    */
   private void addNewestCreatedEntry(LRUEntry entry)
   {
      if (itsOldestCreation == null)
      {
         itsOldestCreation = entry;
      }
      if (itsNewestCreation != null)
      {
         itsNewestCreation.itsNewerCreation = entry;
      }

      entry.itsOlderCreation = itsNewestCreation;
      entry.itsNewerCreation = null;

      itsNewestCreation = entry;
   }

   /**
    * Mirror of removeFromLastAccess for the creation list.
    */
   private void removeFromCreation(LRUEntry entry)
   {
      if (itsNewestCreation == entry || itsOldestCreation == entry)
      {
         if (itsNewestCreation == entry)
         {
            itsNewestCreation = itsNewestCreation.itsOlderCreation;
            if (itsNewestCreation != null)
            {
               itsNewestCreation.itsNewerCreation = null;
            }
         }
         if (itsOldestCreation == entry)
         {
            itsOldestCreation = itsOldestCreation.itsNewerCreation;
            if (itsOldestCreation != null)
            {
               itsOldestCreation.itsOlderCreation = null;
            }
         }
      }
      else
      {
         entry.itsNewerCreation.itsOlderCreation =
            entry.itsOlderCreation;
         entry.itsOlderCreation.itsNewerCreation =
            entry.itsNewerCreation;
      }
   }

//------------------------------------------------------------------------------

   public boolean containsKey(Object key)
   {
      // Sweeping first keeps this in line with get, so an expired key reports false.
      sweep();
      return itsDelegate.containsKey(key);
   }

   public boolean containsValue(Object value)
   {
      throw new RuntimeException("Not supported");
   }

   /**
    * Collects the entry objects themselves, walked from oldest to newest access, although a
    * HashSet does not keep that order. setValue on a returned entry changes the cached value
    * without touching its times.
    */
   public Set entrySet()
   {
      sweep();
      HashSet inorder = new HashSet(itsDelegate.size());
      LRUEntry entry = itsOldestLastAccess;
      while (entry != null)
      {
         inorder.add(entry);
         entry = entry.itsNewerLastAccess;
      }
      return inorder;
   }

   public boolean isEmpty()
   {
      sweep();
      return itsDelegate.isEmpty();
   }

   public Set keySet()
   {
      sweep();
      // Returns the backing map's own key set rather than a copy.
      return itsDelegate.keySet();
   }

   public void putAll(Map t)
   {
      throw new RuntimeException("Not supported");
   }

   public int size()
   {
      sweep();
      return itsDelegate.size();
   }

   /**
    * Sets the size limit; lowering it sweeps and then evicts the least recently accessed entries
    * until the count fits. Example: 5 live entries and size(3) dispose the two oldest by access.
    */
   public void size(int size)
   {
      if (size <= 0)
      {
         throw new RuntimeException("Size must be greater than 0");
      }
      int prevMaxSize = itsMaxSize;
      itsMaxSize = size;
      if (prevMaxSize > size)
      {
         // Might need to trim the size of the cache before
         // continuing.
         sweep();
         while (itsDelegate.size() > size)
         {
            dispose(itsOldestLastAccess);
         }
      }
   }

   /**
    * Fresh list of values, ordered from least to most recently accessed.
    */
   public Collection values()
   {
      sweep();
      ArrayList inorder = new ArrayList(itsDelegate.size());
      LRUEntry entry = itsOldestLastAccess;
      while (entry != null)
      {
         inorder.add(entry.itsValue);
         entry = entry.itsNewerLastAccess;
      }
      return inorder;
   }


//------------------------------------------------------------------------------

   protected static class LRUEntry
      implements Serializable, Map.Entry
   {
      /**
       * Times are from System.currentTimeMillis. The Older and Newer links place the entry in the
       * access list and in the creation list, with null at each list end.
       */
      long itsLastAccess;
      long itsCreation;
      LRUEntry itsOlderLastAccess;
      LRUEntry itsNewerLastAccess;
      LRUEntry itsOlderCreation;
      LRUEntry itsNewerCreation;
      Object itsKey;
      Object itsValue;

      public Object getKey()
      {
         return itsKey;
      }

      public Object getValue()
      {
         return itsValue;
      }

      public Object setValue(Object value)
      {
         Object val = itsValue;
         itsValue = value;
         return val;
      }
   }

   /**
    * Changed after construction only by size(int).
    */
   private int itsMaxSize;
   private final int itsMinSize;
   private long itsLastAccessExpiry;
   private long itsCreationExpiry;
   /**
    * Maps each key to its LRUEntry; its size is the cache size.
    */
   private Map itsDelegate;
   /**
    * Ends of the access list: the oldest end is swept first by idle time and is the one evicted
    * when over the limit.
    */
   private LRUEntry itsOldestLastAccess;
   private LRUEntry itsNewestLastAccess;
   /**
    * Ends of the creation list, swept from the oldest end by age.
    */
   private LRUEntry itsOldestCreation;
   private LRUEntry itsNewestCreation;

//------------------------------------------------------------------------------


   public static void main(String args[])
   {
      try
      {
         ICache cache;
         
         // Idle limit of 1000 ms and age limit of 2000 ms. A key read every 700 ms stays within
         // the idle limit until its age passes 2000 ms (about 2100 ms). A key left unread for 1500
         // ms is dropped by idle time.
         cache = new LRUCache(7, 7, 1000, 2000);
         System.out.println("Test#1");
         cache.put("key_a", "val_a");                                    test(cache.get("key_a"), "val_a");
         Thread.sleep(500);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(1500);
         test(cache.get("key_a"), null);
         cache.clear();
         
         System.out.println("Test#2");
         cache.put("key_a", "val_a");                                    test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), null);
         cache.clear();

         System.out.println("Test#3");
         cache.put("key_a", "val_a");   cache.put("key_b", "val_b");     test(cache.get("key_a"), "val_a");
         Thread.sleep(500);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(1500);
         test(cache.get("key_a"), null);
         test(cache.get("key_b"), null);
         cache.clear();

         System.out.println("Test#4");
         cache.put("key_a", "val_a");   cache.put("key_b", "val_b");     test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         // key_b has gone unread for about 1400 ms, past the 1000 ms idle limit, while key_a was
         // read again at 700 ms.
         test(cache.get("key_b"), null);
         Thread.sleep(700);
         test(cache.get("key_a"), null);
         cache.clear();
         
         System.out.println("Test#5");
         cache.put("key_a", "val_a");   cache.put("key_b", "val_b");
         cache.put("key_c", "val_c");                                    test(cache.get("key_a"), "val_a");
         Thread.sleep(500);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(1500);
         test(cache.get("key_a"), null);
         test(cache.get("key_b"), null);
         test(cache.get("key_c"), null);
         cache.clear();

         System.out.println("Test#6");
         cache.put("key_a", "val_a");   cache.put("key_b", "val_b");
         cache.put("key_c", "val_c");                                    test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         test(cache.get("key_b"), null);
         test(cache.get("key_c"), null);
         Thread.sleep(700);
         test(cache.get("key_a"), null);
         cache.clear();
         
         System.out.println("Test#7");
         cache.put("key_a", "val_a");   cache.put("key_b", "val_b");
         cache.put("key_c", "val_c");   cache.put("key_d", "val_d");     test(cache.get("key_a"), "val_a");
         Thread.sleep(500);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(1500);
         test(cache.get("key_a"), null);
         test(cache.get("key_b"), null);
         test(cache.get("key_c"), null);
         test(cache.get("key_d"), null);
         cache.clear();

         System.out.println("Test#8");
         cache.put("key_a", "val_a");   cache.put("key_b", "val_b");
         cache.put("key_c", "val_c");   cache.put("key_d", "val_d");     test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         test(cache.get("key_b"), null);
         test(cache.get("key_c"), null);
         test(cache.get("key_d"), null);
         Thread.sleep(700);
         test(cache.get("key_a"), null);
         cache.clear();
         
         // Age expiry is off, so reading every 700 ms keeps the key past 2000 ms.
         cache = new LRUCache(7, 7, 1000, 0);
         System.out.println("Test#9");
         cache.put("key_a", "val_a");                                    test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         cache.clear();

         // Idle expiry is off and only age counts, so the key is gone at about 2100 ms despite
         // regular reads.
         cache = new LRUCache(7, 7, 0, 2000);
         System.out.println("Test#10");
         cache.put("key_a", "val_a");                                    test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), "val_a");
         Thread.sleep(700);
         test(cache.get("key_a"), null);
         cache.clear();

      }
      catch (Throwable e)
      {
         e.printStackTrace();
      }
   }

   /**
    * A mismatch throws, which ends the run in the catch of main.
    */
   private static void test(Object a, Object b)
   {
      if (!equals(a, b))
      {
         throw new RuntimeException("Test failed");
      }
   }

   /**
    * Null-aware equality that compares byte arrays by content. When a is null, b cannot be null,
    * because a == b was checked first.
    */
   public static boolean equals(Object a, Object b)
   {
      if (a == b)
      {
         return true;
      }
      if (a == null)
      {
         return b.equals(a);
      }
      if (a.getClass() == byte[].class)
      {
         return Arrays.equals((byte[])a, (byte[])b);
      }
      return a.equals(b);
   }
}
