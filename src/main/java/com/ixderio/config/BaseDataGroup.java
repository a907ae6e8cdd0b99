/*
 * Gathers the BaseData objects reachable from a starting key or object by following the fields a
 * mask selects, then returns them passed through Util.stripPrep. Each locking entry point takes
 * the config manager's read lock, looks objects up by key in the global intern store, and hands
 * them to the inherited process method. processBaseData walks the selected fields of each object.
 * Results come from the inherited visited map, so they cover everything visited on this instance
 * so far.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BaseDataGroup extends BaseDataTraversal
{

    /**
     * kGraphAll selects every field; any other value filters fields through FieldInfo. Bit 0x80 of
     * this value also feeds the flag passed to stripPrep.
     */
    final int itsMask;

    public BaseDataGroup( int mask )
    {
        itsMask = mask;
    }

    public void lock() throws APIException
    {
        ConfigMgrImp.getLock().forReading();
    }

    public void unlock() throws APIException
    {
        ConfigMgrImp.getLock().release();
    }

    public void traverse( Object o ) throws APIException
    {
        lock();
        try
        {
            internAndProcess( o );
        }
        finally
        {
            // Released in finally so an exception during traversal never leaves the read lock
            // held.
            unlock();
        }
    }

    public void traverse( String key ) throws APIException
    {
        if (key == null) return;

        lock();
        try
        {
            internAndProcess( key );
        }
        finally
        {
            unlock();
        }
    }

    public Collection<BaseData> getObjects() throws APIException
    {
        // Takes no lock itself; the key and object overloads call it while holding the lock.
        return stripPrepObjects( itsVisited.values() );
    }

    public Collection<BaseData> getObjects(String key) throws APIException
    {
        // A null key returns an empty list without taking the lock.
        if (key == null) return new ArrayList<BaseData>();

        lock();
        try
        {
            internAndProcess( key );
            return getObjects();
        }
        finally
        {
            unlock();
        }
    }

    public Collection<BaseData> getObjects(Object o) throws APIException
    {
        if (o == null) return new ArrayList<BaseData>();

        lock();
        try
        {
            internAndProcess( o );
            return getObjects();
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Processes a BaseData by its key, or each element of a Vector.
     *
     * @param   obj
     * @throws  APIException
     */
    protected void internAndProcess( Object obj ) throws APIException
    {
        if (obj instanceof BaseData)
        {
            // A BaseData is processed again through its key, so the object the intern store holds
            // for that key is walked rather than the instance passed in.
            internAndProcess( ( (BaseData) obj ).getKeyID() );
        }
        else if (obj instanceof Vector)
        {
            // Vector elements are processed one by one, with nested Vectors handled recursively;
            // any other type is ignored.
            Vector<Object> vector = (Vector<Object>) obj;
            final int CNT = vector.size();
            for( int ii = 0; ii < CNT; ++ii )
            {
                internAndProcess( vector.get( ii ) );
            }
        }
    }

    protected void internAndProcess( String key ) throws APIException
    {
        // Fetch the object...
        Object bd = ConfigTask.itsSingleton.myData.globIntern.read( key );
        // ...and process its references.
        process( bd );
    }

    protected void processBaseData( BaseData bd ) throws APIException
    {
        Field[] bdFields;
        if (itsMask == FieldInfo.kGraphAll)
            bdFields = Util.getAllFields( bd.getClass() );
        else
            bdFields = Util.getAllFieldInfo( bd.getClass(), itsMask, false ).itsFields;

        for( int ii = 0; ii < bdFields.length; ++ii )
        {
            // Extract the field object...
            Object o = Reflection.getField(bdFields[ ii ], bd);
            // Null field values are skipped.
            if( o != null )
            {
                // ...and process it
                process( o );
            }
        }
    }

    protected Collection<BaseData> stripPrepObjects( Collection<? extends BaseData> bds )
        throws APIException
    {
        final int CNT = bds.size();
        List<BaseData> result = new ArrayList<BaseData>( CNT );

        // One visited map is shared across the loop, so each stripPrep call sees the objects
        // handled by earlier calls.
        Map<String, BaseData> visited = new HashMap<String, BaseData>();

        for( BaseData bd : bds)
        {
            // The last argument is whether bit 0x80 of the mask is set.
            BaseData pb = Util.stripPrep(bd, 1,
                visited, (itsMask & 0x80) != 0 );

            // Objects for which stripPrep returns null are left out of the result.
            if( pb != null )
            {
                result.add( pb );
            }
        }
        return result;
    }

}
