/*
 * Stores an ID path as an explicit vector of strings, so Path() and RealName() read that vector
 * directly instead of deriving it. Reads go through getPath(), which calls the inherited get()
 * before returning the field, and writes go through setPath(), which brackets the assignment with
 * preSet() and postSet(). finishConversion rewrites the third segment of paths read from data
 * older than version 5.2. toString shows the path, alone or after the base form when a key ID is
 * set.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.GeneralUtil;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;

import java.util.Collection;
import java.util.Map;

/**
 * An IDObject that stores its path explicitly.
 */
public class IDObjectHolder
    extends IDObject
{
    public static final String[] DEPENDENCIES = new String[] {"com.ixderio.lg.db.KPIAssignment", "com.ixderio.lg.db.PathStartPoint", "com.ixderio.lg.db.MsgFieldIDObjectAssignment",
            "com.ixderio.lg.db.IDObjectPatternHolder"};

    public static class VectorOf
        extends TypedVector<IDObjectHolder>
    {
        public VectorOf()
        {
            super();
        }
    
        public VectorOf(int initialCapacity)
        {
            super(initialCapacity);
        }
    
        public VectorOf(Collection<? extends IDObjectHolder> c)
        {
            super(c);
        }
    
        public IDObjectHolder typedGet(int loc)
        {
            return get(loc);
        }
    }

    /**
     * The full path, one string per level; RealName() reads its last element and
     * finishConversion() rewrites the element at index 2.
     */
    protected VectorOfString itsPath;

    /**
     * Debugging information only; it is not persisted.
     */
    private transient String itsSerializationInfo;

    public IDObjectHolder()
    {
    }

    @Override
    public VectorOfString Path()
        throws APIException
    {
        return getPath();
    }

    @Override
    public String RealName()
        throws APIException
    {
        acervate();

        // A path that Util.isBlank reports as blank yields null; otherwise the last segment is the
        // name, so [a, b, c] gives c.
        if (Util.isBlank(itsPath))
        {
            return null;
        }
        else
        {
            return itsPath.lastElement();
        }
    }

    @Override
    public IDObjectHolder truncate()
        throws APIException
    {
        acervate();

        // No new holder is built, unlike the base version: this same instance, key ID included, is
        // returned, so changes to the result change this object.
        return this;
    }

    public VectorOfString getPath()
        throws APIException
    {
        get();

        // The stored vector itself is returned, so callers that edit it edit this holder's path.
        return itsPath;
    }

    public void setPath(VectorOfString itsPath)
        throws APIException
    {
        // finishConversion edits the vector in place and then passes the same vector back here, so
        // these hooks still run around the change.
        preSet();
        this.itsPath = itsPath;
        postSet();
    }

    @Override
    public void finishConversion(ConfigReader reader, Map<String, Object> props)
        throws APIException
    {
        // compareVersion returns zero or more for data at or above 5.2000, which is left
        // untouched; only older data goes on to be converted.
        int curVer = reader.compareVersion("5.2000");
        if (curVer >= 0)
        {
            // Only convert files older than version 5.2
            return;
        }

        VectorOfString path = getPath();
        // Paths with fewer than three segments have no element at index 2, so [a, b] is left as
        // is.
        if ((path == null) || (path.size() < 3))
        {
            return;
        }
        String soapOp = path.typedGet(2);
        if (soapOp == null)
        {
            return;
        }
        // The element at index 2 is replaced by GeneralUtil.serviceID of its old value, keeping
        // the other segments.
        path.set(2, GeneralUtil.serviceID(soapOp));
        setPath(path);
    }

    @Override
    public String toString()
    {
        try
        {
            VectorOfString path = getPath();
            if (path == null)
            {
                return super.toString();
            }
            // With no key ID only the path is printed; with one, the base string is followed by "
            // ==> " and the path.
            if (itsKeyID == null)
            {
                return path.toString();
            }
            return super.toString() + " ==> " + path;
        }
        catch (APIException e)
        {
            // A failure reading the path falls back to the base form, so toString does not throw.
            return super.toString();
        }
    }

    public void _setContextSerializationInfo(String loc)
    {
        // Transient debug text returned by _getSerializeInfo; it stays null until this method is
        // called.
        itsSerializationInfo = "IDObjectHolder for " + loc;
    }

    @Override
    public String _getSerializeInfo()
        throws APIException
    {
        return itsSerializationInfo;
    }
}
