package com.ixderio.config;

/** Class representing an item in the cache.  It stores a reference
 *  to the data object, and references to the next and previous
 *  items in the cache.  This class provides a self-contained doubly-
 *  linked list for maintaining the cache hierarchy. */

class RecordSetCacheEntryItem
{
    /** The data item. */
    private RDBBase               itsData;

    /** Reference to the previous item in the cache. */
    private RecordSetCacheEntryItem itsPrev;

    /** Reference to the next item in the cache. */
    private RecordSetCacheEntryItem itsNext;

    /** Constructor
     *
     *  @param data The data object.
     */

    RecordSetCacheEntryItem(RDBBase data)
    {
        setData(data);
    }

    /** Returns the underlying data. */

    RDBBase getData()
    {
        return(itsData);
    }

    /** Sets the underlying data. */

    void setData(RDBBase data)
    {
        itsData = data;
    }

    /** Returns the next item in the cache. */

    RecordSetCacheEntryItem getNext()
    {
        return(itsNext);
    }

    /** Sets the next item in the cache. */

    void setNext(RecordSetCacheEntryItem next)
    {
        itsNext = next;

        // next must have a strictly higher entry key and prev a strictly lower one, so following
        // next moves to newer keys. This is checked only with assertions enabled.
        assert(itsNext == null || itsNext.itsData.fetchEntryKey() > this.itsData.fetchEntryKey()):
              "Next must be older: " + itsNext.itsData.fetchEntryKey() + " > " + this.itsData.fetchEntryKey();
    }

    /** Returns the previous item in the cache. */

    RecordSetCacheEntryItem getPrev()
    {
        return(itsPrev);
    }

    /** Sets the previous item in the cache. */

    void setPrev(RecordSetCacheEntryItem prev)
    {
        itsPrev = prev;

        assert(itsPrev == null || itsPrev.itsData.fetchEntryKey() < this.itsData.fetchEntryKey()):
            "Previous must be older.";
    }

    /** Detaches this item from its neighbours. */

    void removeLinks()
    {
        // The neighbours are joined to each other, so the chain stays whole without this item.
        RecordSetCacheEntryItem next = getNext();
        RecordSetCacheEntryItem prev = getPrev();
        if (next != null)
        {
            next.setPrev( prev );
        }
        if (prev != null)
        {
            prev.setNext( next );
        }
        setNext( null );
        setPrev( null );
    }
}
