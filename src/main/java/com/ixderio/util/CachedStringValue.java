package com.ixderio.util;

/**
 * <p>This class provides a cached version of some string being accessed.</P>
 * <p>The <code>refreshValue</code> method will be called whenever <code>getValue</code>
 * is called and the cached value has expired. A warning is printed if a refresh takes more than 5 seconds.
 * <p>This class is thread-safe; while one thread refreshes the value, other threads get the current value.
 * <p>If <code>refreshValue</code> throws an exception, then the other <code>refreshValue</code>
 * is called with the offending <code>Throwable</code>, and its result becomes the cached value.
 * If that one throws as well, the cached value is kept.
 * <p>For example,
 * <pre>
 * private static CachedStringValue itsHeaderValue = new CachedStringValue(10 * 60 * 1000) {
 *     protected String refreshValue() throws Exception {
 *         return(new String(<some buffer read from file>));
 *     }
 * };
 * </pre>
 * will call the above code to refresh the cache every 10 minutes, but
 * <pre>
 * private static CachedStringValue itsHeaderValue = new CachedStringValue(10 * 60 * 1000, 10 * 1000) {
 *     protected String refreshValue() throws Exception {
 *         return(new String(<some buffer read from file>));
 *     }
 * };
 * </pre>
 * will call the above code to refresh the cache every 10 minutes, and 10 seconds in the event of an error.
 */
public abstract class CachedStringValue {
    /**
     * null until the first refresh completes.
     */
    private volatile String itsValue;
    private boolean itIsRefreshing;
    private volatile long itsLastRefresh;
    private volatile boolean itsLastRefreshMissed;
    private volatile Throwable itsLastException;
    private long itsRefreshRate;
    private long itsMissRefreshRate;
    private String itsName;

    /**
     * @param theRefreshRate cache refresh value in milliseconds
     */
    public CachedStringValue(long theRefreshRate) {
        this(theRefreshRate, theRefreshRate);
    }

    /**
     * @param theRefreshRate cache refresh value in milliseconds
     */
    public CachedStringValue(long theRefreshRate, String theName) {
        this(theRefreshRate, theRefreshRate, theName);
    }

    /**
     * @param theRefreshRate cache refresh value in milliseconds
     * @param theMissRefreshRate rate to use if the previous value is invalid.
     */
    public CachedStringValue(long theRefreshRate, long theMissRefreshRate) {
        this(theRefreshRate, theMissRefreshRate, null);
    }

    /**
     * @param theRefreshRate cache refresh value in milliseconds
     * @param theMissRefreshRate rate to use if the previous value is invalid.
     * @param theName The name of this object, used in toString()
     */
    public CachedStringValue(long theRefreshRate, long theMissRefreshRate, String theName) {
        itsRefreshRate = theRefreshRate;
        itsMissRefreshRate = theMissRefreshRate;
        itsName = theName;
    }

    public String getValue() {
        long aNow = System.currentTimeMillis();
        long aLastRefresh = itsLastRefresh;
        // The first call always refreshes because itsLastRefresh starts at 0. Math.abs makes a
        // backwards clock jump count as elapsed time too.
        long aMSSinceLastRefresh = Math.abs(aNow - aLastRefresh);
        // After a failed refresh the miss rate applies; with rates of 600000 and 10000, a failure
        // is retried after 10 seconds.
        boolean aIsRefreshNeeded = itsLastRefreshMissed ? aMSSinceLastRefresh > itsMissRefreshRate : aMSSinceLastRefresh > itsRefreshRate;
        if (aIsRefreshNeeded == false) {
            return (itsValue);
        }
        
        synchronized (this) {
            // Only one thread refreshes. The others get the current value, which is null before
            // the first refresh.
            if (itIsRefreshing) {
                return (itsValue);
            }
            // Another thread finished a refresh between the unsynchronized read and taking the
            // lock.
            if (aLastRefresh != itsLastRefresh) {
                //  Someone snuck by us first.
                return (itsValue);
            }
            itIsRefreshing = true;
        }
        String aNewValue;
        // refreshValue runs outside the lock, so readers are not blocked while it runs.
        try {
            aNewValue = refreshValue();
            itsLastException = null;
            itsLastRefreshMissed = false;
        } catch (Throwable aEx) {
            itsLastException = aEx;
            itsLastRefreshMissed = true;
            try {
                // The fallback's result is cached even though the refresh failed, and the miss
                // rate now governs the next retry. If the fallback throws too, the old value is
                // kept.
                aNewValue = refreshValue(aEx);
            } catch (Throwable aEx2) {
                aEx2.printStackTrace();
                aNewValue = itsValue;
            }
        }
        itsValue = aNewValue;
        // The next interval counts from when the refresh finished, not when it began.
        long aRefreshTime = System.currentTimeMillis();
        warnIfTooLengthy(aNow, aRefreshTime);
        synchronized (this) {
            itsLastRefresh = aRefreshTime;
            itIsRefreshing = false;
        }
        return (aNewValue);
    }

    /**
     * @return The last exception if any. Could change at any time.
     */
    public Throwable getLastException() {
        return (itsLastException);
    }

    /**
     * Re-implement this to do the update task. Called on first access and when it times out.<p>
     * 
     * The return value of this method will replace the current value in the cache. Note that some other
     * thread may gain temporary access to the object as it is being refreshed, however.
     * 
     * @throws Exception
     */
    protected abstract String refreshValue() throws Exception;

    /**
     * An opportunity to handle the exception from <code>refreshValue</code>.
     */
    protected String refreshValue(Throwable theException) throws Exception {
        // The default keeps the current value, so a failure before any success leaves it null.
        return (itsValue);
    }

    /**
     * An opportunity to do some profiling
     */    
    protected void warnIfTooLengthy(long theStartTime, long theEndTime) {
        long aMS = Math.abs(theEndTime - theStartTime);
        // A refresh counts as too long above 5000 ms. The warning includes the new value.
        if (aMS > /* 5 sec */ 5000) {
            System.out.println("WARNING: it took " + aMS + "ms to refresh " + toString() + " to value \"" + itsValue + "\".");
        }
    }
    
    protected String _getCurrentValue() {
        // Returns the cached value without triggering a refresh.
        return itsValue;
    }
    
    public String toString() {
        if (itsName == null) {
            return (super.toString());
        }
        return (itsName);
    }
}
