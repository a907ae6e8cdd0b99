package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.InternalErrorException;
import com.ixderio.WeakHashSet;
import com.ixderio.settings.IIntegerSetting;
import com.ixderio.settings.IntegerSetting;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements a simple Map-based cache with on-demand object creation.
 * <p>
 * If an object is requested and it doesn't exist in the map, it is created on-demand.
 * Objects in the cache may be released either when they expire or on demand.
 * <p>
 * The <code>ICacheEvents</code> interface must be implemented in order to provide
 * the cache with factory functionality for the cached objects and optional facilities
 * for calculating a key from a known context as well as doing arbitrary object clean up.
 * <p>
 * The <code>terminate</code> method must be called before this object is discarded!
 * This cancels the cleanup task and provides the opportunity to
 * free up any outstanding objects held by the cache.
 * 
 * @param <C> This is the context object type passed to the <code>createCacheItem</code> method
 * in order to actually create a `new`, `non-existent` object if it couldn't be found in the map.
 * <p>
 * 			  Simply specify <code>Object</code> or some other arbitrary type if not needed. 
 *  
 * @param <R> This is the object type that is cached for any one context.
 */
public class Cache<C,R> {
	/**
	 * INACTIVITY measures expiry from the last lookup, TIME_TO_LIVE from creation.
	 */
	public enum TimeoutType { INACTIVITY, TIME_TO_LIVE }
	
	protected static final long NO_CACHE_LIMIT = -1;

    /**
     * Registry of every live cache, used by list(). It holds caches weakly and is pruned every 5
     * minutes (300000 ms).
     */
    private static WeakHashSet itsCaches;
    
    protected Map<Object,CachedItem> itsValues;
    protected long itsMaxSize;
    protected ICacheEvents<C,R> itsEvents;
    protected Task itsCleanupTask;
    protected boolean itIsTerminated;
    protected IIntegerSetting itsTimeout;
    protected int itsTimeoutMultiplier;
    private TimeoutType itsTimeoutType;

    /**
     * Initializes the cache. Also schedules a task for the cleanup of expired entries.
     * 
     * @param values  Map that the cache should initially use for tracking controlled items. If <code>null</code> is passed
     * then an internal map is initialized. Note that controlled items are created on-demand.
     * 
     * @param events  The event provider and factory -- May not be <code>null</code>
     * 
     * @param timeoutMs  The timeout value for the cache in milliseconds. Use 0 for no cleanup interval.
     *          The timeout value is used for time to live algorithms.
     * 
     * @param maxSize  The maximum number of cached items allowed before an LRU eviction happens. A value of -1 is uncontrolled.<p>
     * 			Note that this is used for LRU algorithms and will therefore override other values though <code>timeoutMs</code> is still
     * 			honored for invalidating objects that will become GC'able once removed from the map.
     */
	protected void init(Map<Object,CachedItem> values, ICacheEvents<C,R> events, long timeoutMs, long maxSize) {
		// A maxSize of -1 gives an unbounded HashMap. Any other value, including 0, gives an LRU
		// map. A caller-supplied map is used as is, and maxSize is then ignored.
		if (values == null) {
			if (maxSize == NO_CACHE_LIMIT) {
				itsValues = new HashMap<Object,CachedItem>();
			} else {
				itsValues = new LRULinkedHashMap(maxSize);
			}
		} else {
			itsValues = values;
		}

		itsEvents = events;
        setTimeoutMs(timeoutMs);
        itsTimeoutType = TimeoutType.INACTIVITY;
        itIsTerminated = false;
        
        // The registry is static, so it is guarded by the class lock. Only the first cache creates
        // it and schedules the pruning task.
        synchronized (Cache.class) {
            if (itsCaches == null) {
                itsCaches = new WeakHashSet();
                PeriodicTask.maintenance.schedule(new PruneCacheSetTask(), 300000, false);
            }
            itsCaches.add(this);
        }
	}

    /**
     * Create an internal cache list and set the timeout to one minute.
     * 
     * @param events Instance of the event provider and factory -- May not be <code>null</code>
     */
    public Cache(ICacheEvents<C,R> events) {
		init(null, events, 60000, NO_CACHE_LIMIT);
    }

    /**
     * Create an internal cache list with given timeout value.
     * 
     * @param events          Instance of the event provider and factory -- May not be <code>null</code>
     * 
     * @param timeoutMs The timeout value for the cache
     * 
     * @param maxSize The maximum number of cached items allowed before an LRU eviction happens. A value of -1 is uncontrolled.
     */
	public Cache(ICacheEvents<C,R> events, long timeoutMs, long maxSize) {
		init(null, events, timeoutMs, maxSize);
	}

    /**
     * Create an internal cache list with given timeout value.
     * 
     * @param events Instance of the event provider and factory -- May not be <code>null</code>
     * 
     * @param timeoutMs The timeout value for the cache
     */
	public Cache(ICacheEvents<C,R> events, long timeoutMs) {
		init(null, events, timeoutMs, NO_CACHE_LIMIT);
	}
	
	/**
	 * 
	 * @param map A hashmap that should initially be used for tracking controlled items. If <code>null</code> is passed
	 * 			  then an internal map is initialized.
	 * @param events Instance of the event provider and factory -- May not be <code>null</code>
	 * @param timeoutMs The timeout value for the cache
	 */
	public Cache(Map<Object,CachedItem> map, ICacheEvents<C,R> events, long timeoutMs) {
		init(map, events, timeoutMs, NO_CACHE_LIMIT);
	}

    /**
     * Sets whether entries expire after a period of inactivity or a fixed time after their creation.
     */
	public void setTimeoutType(TimeoutType theType) {
		itsTimeoutType = theType;
	}

	/**
     * Set the cleanup timeout according to <code>theNewTimeout</code>
	 */
	private void setTimeoutMs(final long theNewTimeout) {
        // The fixed timeout is cast to int, so values above Integer.MAX_VALUE ms wrap around.
        itsTimeout = new IIntegerSetting() {
            public int _getValue() {
                return (int)theNewTimeout;
            }
        };
        // The value is already in milliseconds, so no scaling is needed.
        itsTimeoutMultiplier = 1;
        initCleanupTask(theNewTimeout);
	}
	
	/**
	 * Change the cache timeout using the timeout Setting and multiplier provided.
	 */
	public void setTimeout(IIntegerSetting theSetting, int theMultiplier) {
	    itsTimeout = theSetting;
	    itsTimeoutMultiplier = theMultiplier;
        initCleanupTask((long) itsTimeout._getValue() * itsTimeoutMultiplier);
    }

    /**
     * Any earlier task is cancelled first. With a timeout of 0 or less no cleanup task runs, and
     * hasExpired never expires an item.
     */
    private void initCleanupTask(long theTimeoutMs) {
        if (itsCleanupTask != null) {
            itsCleanupTask.cancel();
            itsCleanupTask = null;
        }
    	
    	if (theTimeoutMs > 0) {
    		// The interval is half the timeout, at least 5 s and at most 60 s: 8000 gives 5000,
    		// 30000 gives 15000, 120000 gives 60000.
    		long aInterval = theTimeoutMs > 60000 ? 60000 : Math.max(theTimeoutMs / 2, 5000);
    		itsCleanupTask = new CleanupTask<C,R>(this, aInterval);
    	}
    }
	
	/**
	 * Lookup an object in the cache, usually by a key wholly or somehow derived from the <code>context</code>.
	 * If the object is missing, it will be created on the fly.
	 * 
	 * @param context The context to use when looking up an object. This will be passed along to a factory method
	 *                if it is determined that the desired object does not exist in the cache. For this reason, you
	 *                may pass any object that is needed so long as it can be either used in the key generation or
	 *                passed along as the second arg when creating a new object.
	 *                
	 * @return The data
	 */
	public R lookup(C context) throws APIException {
		// The factory runs here, after doLookup has released the cache lock, so a slow factory
		// blocks only that item's monitor.
		return doLookup(context).getDataWithInit();
	}

	/**
	 * Lookup an object in the cache, usually by a key wholly or somehow derived from the <code>context</code>.
	 * If the object is missing, it will be created on the fly. This may return the metadata and does not force the initialization of the cache item.
	 */
	protected synchronized CachedItem doLookup(C context) throws APIException {
		if (itIsTerminated) {
			throw new InternalErrorException("The cache is terminated; it should no longer be used.");
		}
		
		Object key = itsEvents.getKey(context);
		CachedItem aItem = itsValues.get(key);
		// An expired item is dropped only if its release succeeds. An uninitialized expired item
		// stays, is returned, and gets its access time refreshed.
		if (aItem != null && aItem.hasExpired(System.currentTimeMillis()) && releaseCacheItem(aItem)) {
			//		The item has expired so remove it from the map (we have the lock, so no thread can sneak in)
			//		If we don't remove the item here and it's not re-added below because of an exception,
			//		then we will try to remove it in the cleanup logic since we are somehow out of sync.
			itsValues.remove(key);
			aItem = null;
		}
		if (aItem == null) {
			// Only the holder is created here. Its data is built lazily by getDataWithInit.
			aItem = createCachedItem(context);
			itsValues.put(key, aItem);
		}

		readCachedItem(aItem);
		return aItem;
	}

    /**
     * Creates a new item. Derived classes may override.
     */
	protected CachedItem createCachedItem(C context) {
		return new CachedItem(context);
	}

	/**
	 * Updates the last-accessed time for the current object.
	 */
	protected void readCachedItem(CachedItem theItem) {
		// This timestamp is what keeps an item alive under INACTIVITY.
		theItem.itsLastAccessTimeMs = System.currentTimeMillis();
	}

	/**
	 * Releases the mapped object for <code>context</code>. Makes the object eligible for GC.
	 * 
	 * @param context Same as passed to <code>lookup</code>
	 */
	public synchronized void release(C context) throws APIException {
		if (itIsTerminated) {
			return;	// this is basically harmless, and other threads may have just called terminate()
		}
		
		Object key = itsEvents.getKey(context);
		CachedItem aItem = itsValues.remove(key);		// the entire item is released; ie both key and object so the map won't hold a null value
		
		if (aItem != null) {
			releaseCacheItem(aItem);
		}
	}

	/**
	 * Notifies the events handler that the data of <code>aItem</code> is up for GC.
	 * 
	 * @return <code>true</code> if the item was released and should be removed from its map.
	 */
	protected boolean releaseCacheItem(CachedItem aItem) {
		// An item that is not yet initialized reports false, so callers keep it in the map.
		if (aItem.isInit()) {
			return itsEvents.releaseCacheItem(aItem.getData());
		}
		// An item that is not initialized is not released
		return false;
	}
	
	/**
	 * Releases all currently controlled items.
	 */
	public synchronized void releaseAll() {
		if (itIsTerminated) {
			return;
		}
		
		// The map is cleared whatever each release returns.
		for (Map.Entry<Object,CachedItem> entry : itsValues.entrySet()) {
			releaseCacheItem(entry.getValue());
		}
		itsValues.clear();
	}

	/**
	 * Stops the cleanup task (if running) and releases any controlled objects. Only used during normal shutdown.
	 */
	public synchronized void terminate() {
		// releaseAll must run before the flag is set, because it returns early once terminated.
		releaseAll();
		if (itsCleanupTask != null) {
			itsCleanupTask.cancel();
		}
		itIsTerminated = true;
	}
	
	/**
	 * Releases expired items.
	 */
	private void cleanup() {
		// Keys and items are gathered in pairs and removed afterwards, so the map is not modified
		// during iteration. Everything runs under the cache lock.
		List<Object> aObjects = null;
		long aNow = System.currentTimeMillis();
		synchronized (this) {
			for (Map.Entry<Object,CachedItem> entry : itsValues.entrySet()) {
				if (entry.getValue().hasExpired(aNow)) {
					if (aObjects == null) {
						aObjects = new ArrayList<Object>(64);
					}
					
					//	We can't actually release it until we try and remove it from the map
					aObjects.add(entry.getKey());
					aObjects.add(entry.getValue());
				}
			}
			
			//	Nothing to do?
			if (aObjects == null) {
				return;
			}
			
			// Walking backwards reads each pair as item then key. With 4 entries: get(3) is item
			// 2, get(2) key 2, get(1) item 1, get(0) key 1.
			for (int i = aObjects.size(); i > 0; ) {
				CachedItem aItem = (CachedItem)aObjects.get(--i);
				Object aKey = aObjects.get(--i);
				if (releaseCacheItem(aItem)) {
					itsValues.remove(aKey);
				}
			}
		}
	}
	
	/**
	 * Synchronized because it reads the map.
	 */
	public synchronized String toString() {
		StringBuilder aBuf = new StringBuilder(512);
		aBuf.append("[Cache(").append(itsEvents.getClass().getName()).append("):");
		aBuf.append("timeoutType=").append(itsTimeoutType);
		aBuf.append(" timeout");
		if (itsTimeout instanceof IntegerSetting) {
			aBuf.append('(').append(((IntegerSetting)itsTimeout).getName()).append(')');
		}
		aBuf.append("=").append(itsTimeout._getValue());
        if (itsTimeoutMultiplier != 1) {
            aBuf.append(", timeoutMultiplier=").append(itsTimeoutMultiplier);
        }
		aBuf.append(" values=").append(itsValues);
		aBuf.append("]");
		return aBuf.toString();
	}
	
	@SuppressWarnings("unchecked")
	public static List<Cache<?,?>> list() {
		List<Cache<?,?>> aList = new ArrayList<Cache<?,?>>();
		synchronized (Cache.class) {
		    if (itsCaches == null) return (aList);
		    for (Object aCache : itsCaches) {
		        if (aCache != null) aList.add((Cache<?,?>) aCache);
		    }
		    return (aList);
		}
	}

    /**
     * Inner class: expiry reads the owning cache's timeout, multiplier and timeout type.
     */
    public class CachedItem {
		protected long itsCreationTimeMs;
		protected long itsLastAccessTimeMs;
		protected volatile R itsData;
        protected C itsContext;
		
		/**
		 * @return <code>true</code> if this object has expired
		 */
		public boolean hasExpired(long theNow) {
			// Strictly later than the deadline: under INACTIVITY, a last access at 1000 with a
			// 60000 timeout expires once now exceeds 61000.
			long aExpired = (itsTimeoutType == TimeoutType.INACTIVITY) ? itsLastAccessTimeMs : itsCreationTimeMs;
            // The product is computed in long before being added. A timeout of 0 or less, which
            // runs no cleanup task, never expires an item.
            long aTimeout = (long) itsTimeout._getValue() * itsTimeoutMultiplier;
            aExpired += aTimeout;
			return (aTimeout > 0 && aExpired < theNow);
		}

		/**
		 * @return The cached data. May be <code>null</code>
		 */
		public R getData() {
			return itsData;
		}
		
		/**
		 * @return Creation time of this cache item (in MS)
		 */
		public long getCreationTimeMs() {
			return itsCreationTimeMs;
		}

		/**
		 * @return Last access time of this cache item (in MS)
		 */
		public long getLastAccessTimeMs() {
			return itsLastAccessTimeMs;
		}

        public CachedItem(C context) {
        	itsContext = context;
            itsCreationTimeMs = System.currentTimeMillis();
        }
		
        /**
         * @return <code>boolean</code> indicating whether the item has been initialized
         */
        public synchronized boolean isInit() {
            // Also true when the cache has no events handler.
            return (itsData != null || itsEvents == null);
        }
        
        /**
	 * @return the data; will initialize if necessary
         */
        public R getDataWithInit() throws APIException {
	        // Unsynchronized fast path. init rechecks under the item lock, so the factory runs
	        // once per non-null result.
	        R aData = itsData;
	        if (aData == null) {
	        	aData = init();
	        }
	        return aData;
        }
        
        private synchronized R init() throws APIException {
        	if (itsData == null) {
        		// we run the factory once and cache the result
        		itsData = itsEvents.createCacheItem(itsContext);
                // The context is dropped once data exists so it can be collected. If the factory
                // returned null, the next call runs the factory again with the same context.
                if (itsData != null) itsContext = null;
        	}
        	return itsData;
        }
        
        public String toString() {
            return "[CachedItem: creationTime='" + new Date(itsCreationTimeMs) +
                   "' lastAccessTime='" + new Date(itsLastAccessTimeMs) +
                   "' data=" + itsData + "]";
        }
    }

	/**
	 * Periodically releases expired items of the cache
	 */
    @SuppressWarnings("unchecked")
	private static class CleanupTask<C,R> extends Task {
        @SuppressWarnings("unchecked")
        private WeakReference<Cache<C,R>> itsCache; 
        
        @SuppressWarnings("unchecked")
        public CleanupTask(Cache<C,R> theCache, long theInterval) {
            itsCache = new WeakReference<Cache<C,R>>(theCache);
            PeriodicTask.maintenance.schedule(this, theInterval, false);
        }

        protected void doRun() {
            Cache<C,R> aCache = itsCache.get();
            if (aCache == null) {
                cancel();
            } else {
                aCache.cleanup();
            }
        }
    }

    private static class PruneCacheSetTask extends Task {
        protected void doRun() {
            Cache.itsCaches.dumpBlanks();
        }
    }
	
	//	Keep entry count to a reasonable number by evicting the least recently used entry
	@SuppressWarnings("unchecked")
	private class LRULinkedHashMap extends LinkedHashMap<Object,CachedItem> {
		private long itsMaxCachedItems;
		
		public LRULinkedHashMap(long theMax) {
			super(64, 0.75f, true);
			itsMaxCachedItems = theMax;
		}
		
		/**
		 * Checked after each put. With a max of 100, the 101st distinct key evicts the least
		 * recently used entry after calling releaseCacheItem.
		 */
		protected boolean removeEldestEntry(Map.Entry eldest) {
			if (size() > itsMaxCachedItems) {
				releaseCacheItem((CachedItem) eldest.getValue());
				return true;
			}
			return false;
		}
	}
}
