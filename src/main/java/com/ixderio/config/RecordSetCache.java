package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.UBCacheJDK14;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * A two-level cache of RecordSetCacheEntry instances per MegaInterval.
 * This class is thread safe.
 * 
 */
class RecordSetCache {

    /**
     * Filled only in the constructor, and only for intervals with a positive first-level size. A
     * missing interval means caching is off for it. All access is under getMonitor().
     */
    private Map<MegaInterval, Map<String, RecordSetCacheEntry>> itsMegaIntervalData =
        new HashMap<MegaInterval, Map<String, RecordSetCacheEntry>>(); //MegaInterval -> key -> RecordSetCacheEntry

    /**
     * Maximum records per entry; isCacheFull and couldFitInCache compare against it.
     */
    private int itsSecLevelSize;

    /**
     * A firstLevelSize of 0 or less disables every interval. Lookups then give null, 0 or
     * Long.MAX_VALUE, and adds do nothing.
     */
    RecordSetCache(int firstLevelSize, int secLevelSize) {
        //init first levelSize for each Interval
        initResultCache(MegaInterval.getMegaInterval("Gather"), firstLevelSize);
        initResultCache(MegaInterval.getMegaInterval("Hour"), firstLevelSize);
        initResultCache(MegaInterval.getMegaInterval("Day"), firstLevelSize);
        initResultCache(MegaInterval.getMegaInterval("Week"), firstLevelSize);
        initResultCache(MegaInterval.getMegaInterval("Month"), firstLevelSize);
        initResultCache(MegaInterval.getMegaInterval("Quarter"), firstLevelSize);
        initResultCache(MegaInterval.getMegaInterval("Year"), firstLevelSize);

        itsSecLevelSize = secLevelSize;
    }

    void addToCache(String key, MegaInterval megaIntervalType, long start, long end, List<? extends RDBBase> records, boolean isCreateIfMissing)
    throws APIException {
        assert key != null;
        // Normalized so that variants of one interval share one map; getData normalizes the same
        // way.
        MegaInterval normalizedInterval = MegaInterval.prepareMegaInterval(megaIntervalType);

        RecordSetCacheEntry cacheEntry = null;
        // Without creation, records for a key that has no entry are dropped.
        if (isCreateIfMissing) {
            cacheEntry = getOrCreateCacheEntry(key, normalizedInterval);
        }
        else {
            //
            //Might not add the data, we don't need to create empty holder for it.
            //
            cacheEntry = getCacheEntry(key, normalizedInterval);
        }

        if (cacheEntry == null) { 
            return;
        }

        // Runs outside this cache's monitor.
        cacheEntry.add(records, end);
    }

    List<RDBBase> getFromCache(String key, MegaInterval megaIntervalType, long start, long end, int batchSize) {
        assert key != null;
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return null;
        }
        return entry.fetch(batchSize, start, end);
    }

    /*
     * Clean stale cache data of the Gather interval.
     */
    void cleanFromCache(long dbStartTime) {
        // Only the Gather interval is cleaned.
        synchronized(getMonitor()) {
            final Map<String, RecordSetCacheEntry> data = getData(MegaInterval.getGatherMegaInterval());
            if (!isActive(data)) {
                return;
            }

            for (RecordSetCacheEntry entry : data.values()) {
                entry.cleanFromCache(dbStartTime);
            }
        }
    }

    /*
     * Get the monitor that is used to synchronize the access to DB.
     */
    Object getDBAccessMonitor(String key, MegaInterval megaIntervalType) {
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return null;
        }

        return entry.getDBAccessMonitor();
    }

    /*
     * Get if cache is full for the key and MegaInterval.
     */
    boolean isCacheFull(String key, MegaInterval megaIntervalType) {
        // Asking creates an empty entry. An inactive interval reports full.
        final RecordSetCacheEntry entry = getOrCreateCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return true;
        }

        return (entry.size() >= itsSecLevelSize);
    }

    /*
     * Get the earliest key in cache.
     * returns null if there is no key in the cache.
     */
    Object getEarliestKey(String key, MegaInterval megaIntervalType) {
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return null;
        }
        return entry.getEarliestKey();
    }
        
    /*
     * Get the earliest query start recorded for the cache.
     * returns Long.MAX_VALUE if there is none.
     */
    long getEarliestQueryStart(String key, MegaInterval megaIntervalType) {
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            // This Long.MAX_VALUE sentinel is the same one couldFitInCache tests for.
            return Long.MAX_VALUE;
        }
        return entry.getEarliestQueryStart();
    }

    /*
     * Get the latest key in cache.
     * Returns null if there is no key in the cache.
     */
    Object getLatestKey(String key, MegaInterval megaIntervalType) {
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return null;
        }
        return entry.getLatestKey();
    }
    
    /*
     * Get the number of elements that was in the DB the last time it
     * was scanned.
     */
    long getLastDBSize(String key, MegaInterval megaIntervalType, boolean isEarliest) {
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return 0;
        }
        return entry.getLastDBSize(isEarliest);
    }
            
    /*
     * Save the number of elements that was in the DB the
     * last time it was scanned.
     */
    void setLastDBSize(String key, MegaInterval megaIntervalType, boolean isEarliest, long lastScanSize) {
        final RecordSetCacheEntry entry = getCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return;
        }
        entry.setLastDBSize(lastScanSize, isEarliest);
    }
    
    /*
     * Records the lowest timestamp that anyone has asked for trying to fill up
     * the cache.
     */
    void setEarliestQueryStart(String key, MegaInterval megaIntervalType, long time) {
        // Creates the entry if needed, so the time is kept even before any data is cached.
        final RecordSetCacheEntry entry = getOrCreateCacheEntry(key, megaIntervalType);
        if (entry == null) {
            return;
        }

        entry.setEarliestQueryStart(time);
    }
    
    /*
     * Get the first level size for a sample interval.
     */
    int size(MegaInterval megaIntervalType) {
        synchronized(getMonitor()) {
            final Map<String, RecordSetCacheEntry> data = getData(megaIntervalType);
            return (isActive(data)) ? data.size() : 0;
        }
    }

    private boolean isActive(Map<String, RecordSetCacheEntry> data) {
        return (data != null);
    }

    /*
     * Get the sum of the elements number in the entries
     * for a sample interval in the 1st level cache.
     */
    int totalCacheEntries(MegaInterval megaIntervalType) {
        synchronized(getMonitor()) {
            Map<String, RecordSetCacheEntry> data = getData(megaIntervalType);
            if (!isActive(data)) {
                return 0;
            }

            int totalSize = 0;
            for (RecordSetCacheEntry entry : data.values()) {
                totalSize += entry.size();
            }

            return totalSize;
        }
    }
    
    private Map<String, RecordSetCacheEntry> getData(MegaInterval megaIntervalType) {
        final MegaInterval normalizedInterval = MegaInterval.prepareMegaInterval(megaIntervalType);
        return itsMegaIntervalData.get(normalizedInterval);
    }

    /*
     * Return the number of recycle for a sample interval
     * since the last call to resetNumberOfRecycle
     */
    public int resetNumberOfRecycle(MegaInterval megaIntervalType) {
        // The interval must be active. Otherwise getData returns null and this call throws
        // NullPointerException.
        synchronized(getMonitor()) {
            return ((FirstLevelCache) getData(megaIntervalType)).resetNumberOfRecycle();
        }
    }

    private void initResultCache(MegaInterval megaIntervalType, int firstLevelSize) {
        Map<String, RecordSetCacheEntry> entry = null;
        synchronized(getMonitor()) {
            if (firstLevelSize > 0) {
                // Initial capacity 200; at most firstLevelSize keys. Evicted keys are counted by
                // FirstLevelCache.
                entry = new FirstLevelCache(200, firstLevelSize);
                itsMegaIntervalData.put(megaIntervalType, entry);
            }
        }
    }

    private RecordSetCacheEntry getOrCreateCacheEntry(String key, MegaInterval megaIntervalType) {
        assert key != null;
        RecordSetCacheEntry entry = null;
        final MegaInterval normalizedInterval = MegaInterval.prepareMegaInterval(megaIntervalType);
        synchronized(getMonitor()) {
            Map<String, RecordSetCacheEntry> data = getData(normalizedInterval);
            if (!isActive(data)) {
                return null;
            }

            // Lookup and creation happen under one lock, so concurrent callers get the same entry
            // for a key.
            entry = data.get(key);
            if (entry == null) {
                entry = new RecordSetCacheEntry(itsSecLevelSize, key, normalizedInterval);
                data.put(key, entry);
            }

            return entry;
        }
    }

    private RecordSetCacheEntry getCacheEntry(String key, MegaInterval megaIntervalType) {
        assert key != null;
        RecordSetCacheEntry entry = null;
        synchronized(getMonitor()) {
            final Map<String, RecordSetCacheEntry> data = getData(megaIntervalType);
            if (isActive(data)) {
                entry = data.get(key);
            }
        }
        return entry;
    }

    /*
     * Monitor guarding access to the first level cache.
     */
    private Object getMonitor() {
        // The cache itself is the lock, so outside code synchronizing on this object blocks all
        // first-level access.
        return this;
    }

    /*
     * Check whether the query will fit in the cache at its current resolution.
     */
    public boolean couldFitInCache(String key, MegaInterval megaIntervalType, long startTime, long endTime) {
        final RecordSetCacheEntry cacheEntry = getCacheEntry(key, megaIntervalType);
        int cacheSize;
        if (cacheEntry != null) {
            // We should only try to fit the query when the query hasn't already been fully satisfied
            // from the cache.  Then only DB data could be the 'earliest key'.
            assert( cacheEntry.getEarliestKey() == null ||
                    endTime < (Long) cacheEntry.getEarliestKey() ) :
                "Didn't expect a range completely covered by the cache";

            // Determine whether we can expand the cache by the requested 
            // amount. There's three cases to consider here:
            // 1. nothing's in the cache.
            //    For this case, we can anticipate a lengthy query.
            // 2. something's in the cache and we've already exceeded its size
            //    In this case, we know that we won't be able to expand the
            //    cache.
            // 3. something's in the cache and there's room in the cache to hold
            //    it.
            //    For this case, we might be able to make it all the way from
            //    now.
            cacheSize = cacheEntry.size();
            if (cacheSize == itsSecLevelSize) {
                // The cache is damaged and can't be extended.
                return false;
            }
            long earliestKey = cacheEntry.getEarliestQueryStart();
            // Long.MAX_VALUE means no query start was ever recorded.
            if (earliestKey == Long.MAX_VALUE) {
                // The cache is not damaged, but has likely not yet been
                // populated.  We can presume that if it takes very much
                // extra work to lengthen the cache, that will take an
                // extremely long time.
                startTime = System.currentTimeMillis();
            } else {
                startTime = earliestKey;
            }
        } else {
            cacheSize = 0;
        }
        final MegaInterval.Boundaries currentInterval = megaIntervalType.getBoundaries(endTime);
		final long intervalSpan = currentInterval.itsEnd - currentInterval.itsStart;
		// Counts whole intervals between the two times, truncated. For Hour, 10.5 hours gives 10,
		// which fits when itsSecLevelSize - cacheSize is at least 10. A startTime before endTime
		// gives a negative count, which always fits.
		final long queryResolution = (startTime - endTime) / intervalSpan;
		return queryResolution <= (itsSecLevelSize - cacheSize);
    }

    /*
     * First level of the cache. Counts the entries it recycles.
     */
    static protected class FirstLevelCache extends UBCacheJDK14 {
        /**
         * Evictions since the last resetNumberOfRecycle call.
         */
        private int numberOfRecycle;
        
        public FirstLevelCache(int initialCapacity, int capacity) {
            super(initialCapacity, capacity);
        }
        
        public int resetNumberOfRecycle() {
            // Reads and zeroes the count in one call, so each eviction is reported once.
            final int result = numberOfRecycle;
            numberOfRecycle = 0;
            return result;
        }
        
        @Override
        protected void removeEntry(Map.Entry eldest) {
            numberOfRecycle ++;
        }
    }

}
// RecordSetCache
