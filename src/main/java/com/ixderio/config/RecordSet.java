package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIInvalidParamException;
import com.ixderio.BaseUtil;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A list of RDBBase instances of type T.
 */
public class RecordSet<T extends RDBBase> extends TypedVector<T> implements Cloneable
{
    protected RecordSetID itsID;
    protected int         itsFlags;
    /**
     * Every load sets this to 0. loadByIndex checks it together with itsLen to decide whether the
     * data is already loaded.
     */
    protected int         itsIndex1;
    protected int         itsLen;

    public RecordSet()
    {
        super(0);
    }

    public RecordSet(int initialCapacity)
    {
        super(initialCapacity);
    }
    
    public RecordSet(Collection<? extends T> collection)
    {
        super(collection);
    }

    /**
     * Shares the same RecordSetID instance with rs, unlike clone(), which copies it. Flags, index
     * and length are not copied.
     */
    public RecordSet(RecordSet<? extends T> rs) {
        super(rs);
        setID(rs.getID());
    }

    /**
     * Marks the RecordSetID, if any, as associated with a flowmap.
     */
    public void conversionSetIsFlowMap(boolean isFlowMap) {
        if (itsID != null)
            itsID._setIsFlowMap(isFlowMap);
    }
    
    /**
     * Make a copy of this instance. Implements Cloneable interface.
     * <P>
     * @return A copy of this instance. Object.
     */
    @Override
	public Object clone()
    {
        try
        {
            // itsID is cloned separately so that changing the copy's ID leaves this instance's ID
            // unchanged.
            RecordSet<T> copy = (RecordSet<T>) super.clone();
            if ( itsID != null )
            {
                copy.itsID = (RecordSetID) itsID.clone();
            }
            return copy;
        }
        catch (Exception ex)
        {
            // clone() declares no checked exceptions, so failures are wrapped unchecked.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns null when rs or its ID is null.
     */
    public static RecordSetID cloneRecordSetID( RecordSet<?> rs ) throws APIException
    {
        if ((rs != null) && (rs.getID() != null) )
        {
            try {
                return (RecordSetID) rs.getID().clone();
            } catch (CloneNotSupportedException e)  {
                throw new APIException(e, ApplicationMessages.CLONE_NOT_SUPPORTED_EX);
            }
        }

        return null;
    }


    @Override
    public String toString()
    {
        if (itsID==null)
        {
            // Returns null rather than a string when no ID is set.
            return null;
        }
        else
        {
            return itsID.toString();
        }
    }


    /**
     * Make a copy of the RecordSet. This includes only the itsID field.
     * Note that this instance's data is not copied. The returned instance
     * will have the same RecordSetID as this instance, but not the same
     * data.
     *
     * itsLen, itsIndex, etc. are also dropped. It is expected that the
     * returned RecordSet will be filled with data by a query.
     */
    public RecordSet<T> cloneID() throws APIException
    {
        // Uses the runtime class, so subclasses get a copy of their own type.
        RecordSet<T> copy = BaseUtil.newInstance(getClass());

        if ( itsID != null )
        {
            try {
                copy.itsID = (RecordSetID) itsID.clone();
            } catch (CloneNotSupportedException e)  {
                throw new APIException(e, ApplicationMessages.CLONE_NOT_SUPPORTED_EX);
            }
        }
        return copy;
    }


    public void populateWith(T base) throws APIException
    {
        itsIndex1 = 0;

        // A null base adds nothing and records a length of 0.
        if (base != null) {
            add(base);
            itsLen = 1;
        }
        else {
            itsLen = 0;
        }
    }

    public void loadRecords(long start, long end, int limit) throws APIException
    {
        // cheap safety
        assert isEmpty() : "Overwritting data in a RecordSet that has already been loaded.";

        // Fetch all the records from db.
        RDBBase[] records = PersistenceMapperFactory.current().
                               getVecByTime(itsID, null, false, start, end, limit, false, false, true);

        List list = null;

        // Null or empty results leave the set empty with itsLen 0.
        if (!BaseUtil.isBlank(records)) {
            list = Arrays.asList(records);
        }

        // Clearing keeps old rows from being appended to when assertions are disabled.
        clear();

        if (list != null) {
            addAll(list);
            itsIndex1 = 0;
            itsLen = list.size();
        }
        else {
            itsIndex1 = 0;
            itsLen = 0;
        }
    }

    public void loadByIndex(int lowBound, int limit) throws APIException
    {
        // Subclass can override this method.
        if (itsIndex1 <= lowBound && itsLen >= limit)
        {
            return; // Data is already loaded.
        }

        // Only a lower bound of 0 is accepted; anything else throws.
        if (lowBound != 0)
        {
            throw new APIInvalidParamException("lowBound", BaseUtil.IntegerValue(lowBound));
        }

        long end = 0L;
        final long start = Long.MAX_VALUE;
        loadRecords(start, end, limit);
    }

    /**
     * Returns true if the RecordSet contains no data or metadata.
     */
    public boolean _isBlank() throws APIException
    {
        // Blank requires both no elements and a null or blank ID.
        if ( Util.isBlank(this) && ((itsID == null) || itsID.isBlank()) )
            return true;
        else
            return false;
    }

    public boolean _isLoaded()
    {
        // A load that returned no rows still counts as not loaded.
        return !isEmpty();
    }

    public RecordSetID getID()
    {
        return itsID;
    }

    public void setID(RecordSetID id)
    {
        itsID = id;
    }

    public int getFlags()
    {
        return itsFlags;
    }

    public void setFlags(int flags)
    {
        itsFlags = flags;
    }

    public int getIndex1()
    {
        return itsIndex1;
    }

    public void setIndex1(int index1)
    {
        itsIndex1 = index1;
    }

    public int getLen()
    {
        return itsLen;
    }

    public void setLen(int len)
    {
        itsLen = len;
    }

    /*
     * Replaces this object with a serialized form holding only the class name
     * and the RecordSetID, so that the contents of the RecordSet are not
     * serialized.
     */
    protected Object writeReplace() throws ObjectStreamException {
        return new RecordSetID.JavaSerialization(getClass().getName(), getID());
    }

}
// RecordSet
