package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.util.MegaInterval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/** Class which represents a cache entry.  An entry stores
 *  a vector of changes, ordered by time. */

class RecordSetCacheEntry
{
    /** Map of cache entries keyed by the entry key of the entries. */
    private TreeMap<Long, RecordSetCacheEntryItem>            itsData;

    /** Maximum size of the cache. */
    private int                                             itsMaxSize;

    /** Last recorded DB size, for pre-V8 data. */
    private long                                            itsLastDBSizePreV8;

    /** Last recorded DB size, for V8 data. */
    private long                                            itsLastDBSizeV8;

    /** Identifier used with the cache. */
    private Object                                          itsCacheID;

    /** Monitor used for DB access. */
    private Object                                          itsDBAccessMonitor;

    /** Ending time of the oldest entry in the cache. */
    private long                                            itsOldestEndTime;

    /** Starting time of the oldest memory range in the cache. */
    private long                                            itsOldestStartTime;

    /** Start time of the earliest query performed when inserting these
     *  entries. */
    private long                                            itsOldestQueryStartTime = Long.MAX_VALUE;

    /** Whether any entry has been evicted to make room for a newer one. */
    private boolean                                         itsHasEvicted;

    /** Interval providing the time bounds of the cache. */
    private MegaInterval                                    itsMegaInterval;

    /** Constructor
     *
     *  @param maxSize Maximum size of the cache.
     *  @param cacheID Identifier used with the cache.
     *  @param megaInterval Interval providing the time bounds.
     */

    RecordSetCacheEntry(int maxSize, Object cacheID, MegaInterval megaInterval)
    {
        // Oldest start and end times begin at 0 and itsOldestQueryStartTime at Long.MAX_VALUE.
        // Together these mean no item is held and no query has been recorded.
        itsMaxSize = maxSize;
        itsData    = new TreeMap<Long, RecordSetCacheEntryItem>();
        itsCacheID = cacheID;
        itsDBAccessMonitor = new Object();
        itsMegaInterval = megaInterval;
    }

    /** Validates the cache contents. */

    private boolean isCacheValid()
    {
        boolean problem = false;

        RecordSetCacheEntryItem last = null;

        // Walks items in ascending key order. The first item's prev must be null, each later
        // item's prev must be the item before it, and that item's next must point here. The whole
        // list is checked even after a mismatch, and an empty cache counts as valid.
        for (Iterator iter = itsData.values().iterator(); iter.hasNext();)
        {
            RecordSetCacheEntryItem curr = (RecordSetCacheEntryItem)iter.next();

            if (last != null && last.getNext() != curr)
            {
                problem = true;
            }

            if (curr.getPrev() != last)
            {
                problem = true;
            }

            last = curr;
        }

        return(! problem);
    }

    /** Returns the lowest key in the cache.
     *
     *  @return key */

    public Object getEarliestKey()
    {
        synchronized(getMonitor())
        {
            // TreeMap.firstKey throws on an empty map, so an empty cache is answered with null
            // first.
            if (itsData.size() == 0)
            {
                return(null);
            }

            return(itsData.firstKey());
        }
    }

    /** Returns the key of the earliest query.
     *
     *  @return key */

    public long getEarliestQueryStart()
    {
        synchronized(getMonitor())
        {
            return(itsOldestQueryStartTime);
        }
    }

    /** Sets the key of the earliest query, if appropriate.
     *
     *  @param start Start time of the query.
     */

    public void setEarliestQueryStart(long start)
    {
        // Only query starts at or before the interval's last start time count. The stored value
        // only ever decreases, so it holds the earliest such query seen.
        if (start <= itsMegaInterval.getLastStartTime())
        {
            synchronized(getMonitor())
            {
                if (start < itsOldestQueryStartTime)
                {
                    itsOldestQueryStartTime = start;
                }
            }
        }
    }

    /** Returns the highest key in the cache.
     *
     *  @return key
     */

    public Object getLatestKey()
    {
        synchronized(getMonitor())
        {
            if (itsData.size() == 0)
            {
                return(null);
            }

            return(itsData.lastKey());
        }
    }

    /** Returns the last recorded DB size.
     *
     *  @param v8 Whether the size for V8 data is wanted.
     *
     *  @return DB size.
     */

    public long getLastDBSize(boolean v8)
    {
        synchronized(getMonitor())
        {
            if (v8)
            {
                return(itsLastDBSizeV8);
            }
            else
            {
                return(itsLastDBSizePreV8);
            }
        }
    }

    /** Sets the last recorded DB size.
     *
     *  @param time DB size.
     *  @param v8 Whether the size is for V8 data.
     */

    public void setLastDBSize(long time, boolean v8)
    {
        synchronized(getMonitor())
        {
            if (v8)
            {
                itsLastDBSizeV8 = time;
            }
            else
            {
                itsLastDBSizePreV8 = time;
            }
        }
    }

    /** {@inheritDoc} */

    public String toString()
    {
        // One line per item in ascending key order, giving the entry key, the RDB key and the
        // entry keys of both neighbours.
        StringBuffer buff = new StringBuffer();

        buff.append("Vector").append(itsCacheID).append(": ");

        for (Iterator iter = itsData.values().iterator(); iter.hasNext();)
        {
            RecordSetCacheEntryItem curr = (RecordSetCacheEntryItem)iter.next();
            buff.append(curr.getData().fetchEntryKey());
            buff.append(" ");
            buff.append(curr.getData().fetchRDBKey());
            RecordSetCacheEntryItem next = curr.getNext();
            if (next != null)
            {
                buff.append(" Next: ");
                buff.append(next.getData().fetchEntryKey());
            }
            else
            {
                buff.append(" Next: null");
            }
            RecordSetCacheEntryItem prev = curr.getPrev();
            if (prev != null)
            {
                buff.append(" Prev: ");
                buff.append(prev.getData().fetchEntryKey());
            }
            else
            {
                buff.append(" Prev: null");
            }

            buff.append(System.getProperty("line.separator"));
        }

        return(buff.toString());
    }

    /** Inserts an entry into the cache.
     *
     *  @param item Entry to insert.
     *
     *  @return Whether or not the item was inserted.
     *
     *  @exception APIException Thrown in the event of an error.
     */

    private boolean insertRecordSetCacheEntryItem(RecordSetCacheEntryItem item) throws APIException
    {
        // Callers hold the monitor. The key is never already present, because add only inserts
        // when no item has this key.
        Long key = item.getData().fetchEntryKey();

        // At capacity, an item whose key is not after the oldest item's end time is refused rather
        // than evicting anything. Otherwise the lowest-key item is evicted, so the size is back at
        // itsMaxSize after the insert.
        if (itsData.size() >= itsMaxSize)
        {
            // remove the first record set

            if (key <= itsOldestEndTime)
            {
                // dont remove the first element if the element for insertion
                // is before the first element.

                return(false);
            }

            RecordSetCacheEntryItem remove = itsData.remove(itsData.firstKey());
            itsHasEvicted = true;
            RecordSetCacheEntryItem head   = remove.getNext();

            // A null successor means the evicted item was the only one, so the oldest-item times
            // fall back to 0.
            if (head != null)
            {
                head.setPrev(null);

                TimeInterval range = head.getData().fetchInterval();
                itsOldestEndTime = range.itsEnd;
                itsOldestStartTime = range.itsStart;
            }
            else
            {
                itsOldestEndTime = 0;
                itsOldestStartTime = 0;
            }
        }

        RecordSetCacheEntryItem next   = null;
        RecordSetCacheEntryItem prev   = null;

        // headMap excludes the key and tailMap includes it. Since the key is absent, prev is the
        // nearest lower key and next the nearest higher one.
        SortedMap<Long, RecordSetCacheEntryItem> head_map = itsData.headMap(key);
        if (head_map != null && head_map.size() > 0)
        {
            prev = head_map.get(head_map.lastKey());
        }

        SortedMap<Long, RecordSetCacheEntryItem> tail_map = itsData.tailMap(key);
        if (tail_map != null && tail_map.size() >  0)
        {
            next = tail_map.get(tail_map.firstKey());
        }

        // The item goes into the map before the links are set. The link setters assert strict key
        // ordering against the neighbours.
        itsData.put(key, item);

        item.setNext(next);
        item.setPrev(prev);

        // With no lower neighbour the new item is the oldest, so the oldest start and end times
        // are taken from its interval.
        if (prev == null)
        {
            TimeInterval range = item.getData().fetchInterval();
            itsOldestEndTime = range.itsEnd;
            itsOldestStartTime = range.itsStart;
        }
        else
        {
            prev.setNext(item);
        }
        if (next != null)
        {
            next.setPrev(item);
        }

        // A full list walk, run only when assertions are enabled.
        assert isCacheValid() : toString();
        return(true);
    }

    /** Adds an entry to the cache.
     *
     *  @param entry The object to add.
     *
     *  @return The insert cache entry.
     *
     *  @exception APIException Thrown in the event of an error.
     */

    RecordSetCacheEntryItem add(RDBBase entry) throws APIException
    {
        synchronized(getMonitor())
        {
            Long key = entry.fetchEntryKey();

            // Entry can only be added if it contains a timestamp.

            if (key == null)
            {
                return(null);
            }

            // fetch hands out stored records directly, so they are made read-only before being
            // cached.
            entry.makeReadOnly(true);

            // An existing key has its data replaced in place. Links, size and oldest times are
            // unchanged, and nothing is evicted.
            RecordSetCacheEntryItem item = itsData.get(key);
            if (item == null)
            {
                item = new RecordSetCacheEntryItem(entry);
                // Null reports the capacity refusal from insertRecordSetCacheEntryItem.
                if (! insertRecordSetCacheEntryItem(item))
                {
                    return(null);
                }
            }
            else
            {
                item.setData(entry);
            }

            assert item.getNext() == null || item.getNext() != item.getPrev() : "Item is looping.";
            assert item.getNext() == null || item.getNext().getPrev() == item : "Item next not properly connected.";
            assert item.getPrev() == null || item.getPrev().getNext() == item : "Item previous not properly connected. ";

            return(item);
        }
    }

    /** Adds a set of records to the cache.
     *
     *  @param entries Entries to add to the cache.
     *  @param startTime Starting time of the date range over which the database
     *                   was read to retrieve the records.
     *
     *  @exception APIException Thrown in the event of an error.
     */

    void add(List<? extends RDBBase> entries, long startTime) throws APIException
    {
        synchronized(getMonitor())
        {
            // Recorded before the emptiness check, so an empty query result still widens the range
            // fetch may answer with an empty list.
            setEarliestQueryStart(startTime);

            if (BaseUtil.isBlank(entries))
            {
                return;
            }

            for (RDBBase curr : entries)
            {
                // Entries without a key are skipped. The first entry the cache refuses ends the
                // loop, and the rest are not tried.
                if (curr.fetchEntryKey() != null && add(curr) == null)
                {
                    // failed to add, so stop
                    break;
                }
            }
        }
    }

    /** Fetches a set of records.
     *
     *  @param numNodes Number of records to retrieve
     *  @param endTime  Ending time of the range.
     *  @param startTime Starting time of the range.
     *
     *  @return Records between the specified start and end times.
     */

    public List<RDBBase> fetch(int numNodes, long endTime, long startTime)
    {
        // Null means the cache cannot answer and the caller must read the database. An empty list
        // means the range is known to hold no records. Otherwise records come back newest first.
        synchronized(getMonitor())
        {
            if (itsData.size() == 0)
            {
                // With nothing cached, an empty answer is given only when a recorded query already
                // reached back to startTime.
                if (itsOldestQueryStartTime <= startTime)
                {
                    return Collections.emptyList();
                }
                return(null);
            }

            // Below capacity with nothing evicted, coverage reaches back to the earliest query
            // start. Otherwise evictions may have dropped older items, so only the oldest retained
            // interval start counts.
            long earliest_key = itsData.size() < itsMaxSize && ! itsHasEvicted ? itsOldestQueryStartTime : itsOldestStartTime;
            // Long.MAX_VALUE means open-ended, bounded by the interval's last end time.
            long latest_key   = endTime == Long.MAX_VALUE ? itsMegaInterval.getLastEndTime() : endTime;

            if (startTime >= latest_key)
            {
                return Collections.emptyList();
            }

            if (latest_key <= earliest_key)
            {
                return(null);
            }

            // The requested end falls before the oldest cached item ends, so no cached item is in
            // range. The answer is empty only if the start is also inside coverage.
            if (latest_key < itsOldestEndTime)
            {
                if (startTime >= earliest_key)
                {
                    return Collections.emptyList();
                }
                return(null);
            }

            RecordSetCacheEntryItem recent = null;

            Long last_key = itsData.lastKey();

            // Example: a newest key of 400 and an end of 500 clamp latest_key to 400, and a start
            // of 400 or more returns an empty list.
            if (last_key <= startTime)
            {
                return Collections.emptyList();
            }
            else if (latest_key > last_key)
            {
                latest_key = last_key;
            }

            Long key = new Long(latest_key);

            recent = itsData.get(key);

            // No item has exactly latest_key, so walk back from the newest item to the first one
            // keyed at or below it. If that item's interval starts before startTime, the answer is
            // an empty list.
            if (recent == null)
            {
                recent = itsData.get(last_key);

                while (recent != null)
                {
                    if (recent.getData().fetchEntryKey() <= latest_key)
                    {
                        if (recent.getData().fetchIntervalStart() >= startTime)
                        {
                            break;
                        }
                        else
                        {
                            return Collections.emptyList();
                        }
                    }

                    recent = recent.getPrev();
                }
            }

            List<RDBBase> result = new ArrayList<RDBBase>();
            result.add(recent.getData());

            RecordSetCacheEntryItem prev = recent.getPrev();

            // A positive numNodes caps the result at numNodes items, counting the first, and takes
            // only items keyed above startTime.
            if (numNodes > 0)
            {
                int i = 1;

                for (; i < numNodes && prev != null && prev.getData().fetchEntryKey() > startTime; i++, prev = prev.getPrev())
                {
                    result.add(prev.getData());
                }

                // Example: requesting 5, finding 3, with startTime before earliest_key, gives
                // null, since older records may exist only in the database.
                if (result.size() != numNodes && startTime < earliest_key)
                {
                    // we didnt get the number of elements requested and the start time requested is before
                    // the earliest fetched time, so the records have to be fetched from the server.
                    return(null);
                }
            }
            else
            {
                if (startTime < earliest_key)
                {
                    // Go back to the database when the range reaches back to the end of the
                    // v6 gather, or when the oldest entry in the cache ends after the first
                    // end time of the interval.

                    if (startTime <= MegaInterval.getLastV6GatherEndTime() ||
                        itsOldestEndTime > itsMegaInterval.getFirstEndTime())
                    {
                        return(null);
                    }
                }

                // With no limit, every item keyed above startTime is collected, newest first.
                while (prev != null && prev.getData().fetchEntryKey() > startTime)
                {
                    result.add(prev.getData());
                    prev = prev.getPrev();
                }
            }

            return(result);
        }
    }

    /** Removes the latest entry from the cache if its interval starts at the given time.
     *
     *  @param keep_after_time Interval start time of the entry to remove.
     */

    void cleanFromCache(long keep_after_time)
    {
        // Does not take the monitor itself. Only the newest item is ever removed.
        if (itsData.size() == 0)
        {
            return;
        }

        RecordSetCacheEntryItem start_item = null;

        Long  key = itsData.lastKey();
        RecordSetCacheEntryItem temp = itsData.get(key);
        // The newest item is removed only when its interval starts exactly at keep_after_time. One
        // ending at or before that time leaves the cache unchanged. Any other case only trips the
        // assertion, and with assertions off nothing is removed.
        if (temp.getData().fetchIntervalStart() == keep_after_time)
        {
            itsData.remove(temp.getData().fetchEntryKey());
            start_item = temp;
        }
        else if (temp.getData().fetchIntervalEnd() <= keep_after_time)
        {
            return;
        }
        else
        {
            assert(false): "Not cleaning the latest entry in the cache. " +
                "Target time: " + keep_after_time + ". " +
                                  "Latest cache entry range: " + temp.getData().fetchIntervalStart() +
                                 " to " + temp.getData().fetchIntervalEnd();
        }

        if (start_item == null)
        {
            return;
        }

        // The removed item was the newest, so next is expected to be null and prev becomes the new
        // tail.
        RecordSetCacheEntryItem last  = start_item.getNext();
        RecordSetCacheEntryItem first = start_item.getPrev();

        assert last == null: last.getData().fetchIntervalEnd() + " newer than " + keep_after_time;

        if (last != null)
        {
            last.setPrev(first);
        }

        if (first != null)
        {
            first.setNext(last);
        }

        // When the removed item also held the oldest start time, the oldest times move to its
        // successor, or to 0 if nothing remains. itsOldestQueryStartTime is left unchanged.
        if (keep_after_time == itsOldestStartTime)        // reset the first time
        {
            assert first == null: first.getData().fetchIntervalEnd() + " older than " + itsOldestStartTime;

            if (last == null)
            {
                itsOldestStartTime = 0;
                itsOldestEndTime = 0;
            }
            else
            {
                TimeInterval range = last.getData().fetchInterval();
                itsOldestStartTime = range.itsStart;
                itsOldestEndTime = range.itsEnd;
            }
        }
    }

    /** Returns the number of items in the cache.
     *
     *  @return Size
     */

    public int size()
    {
        synchronized(getMonitor())
        {
            return(itsData.size());
        }
    }

    /** Return the object to be used for synchronisation. */

    private Object getMonitor()
    {
        // The entry itself is the monitor, so an outside synchronized block on this entry excludes
        // the same operations.
        return(this);
    }

    /** Return the object to be used for synchronising DB access. */

    public Object getDBAccessMonitor()
    {
        // A separate per-entry lock. Holding it does not hold the data monitor used by the cache
        // methods.
        return(itsDBAccessMonitor);
    }
}
