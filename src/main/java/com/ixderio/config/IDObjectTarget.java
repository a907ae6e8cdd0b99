/*
 * Holds a copy of an ID path as a string array plus an optional revision, so it can serve as a map
 * key. Instances are built from an IDObject's Path(), from a string vector, or from up to four
 * separate level strings. equals compares the path arrays and revisions, and hashCode is computed
 * once and then cached. matches hands this path to IDObject.matches as the site, truncate turns
 * the path back into an IDObjectHolder, and fetchLevelIDs pads it to four levels.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.VectorOfString;
import com.ixderio.db.sitecriteria.ISite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A lightweight, immutable copy of an IDObject path, with an optional revision, usable as a map key.
 */
public class IDObjectTarget implements ISite
{
    /**
     * Zero means not yet computed, so a path whose hash works out to zero is recomputed on every
     * call.
     */
    private int itsHashCode;
    private String[] itsPath;
    private Integer itsRevision;

    public IDObjectTarget(IDObject data)
        throws APIException
    {
        this (data.Path());
    }

    public IDObjectTarget(IDObject data, Integer revision)
        throws APIException
    {
        this (data.Path());

        itsRevision = revision;
    }
    
    /**
     * Copies the given path into this target.
     */
    public IDObjectTarget(VectorOfString vectorOfString)
    {
        // Holding the vector's monitor keeps the size read and the copy consistent with other code
        // that synchronizes on the same vector.
        synchronized (vectorOfString)
        {
            itsPath = vectorOfString.toArray(new String[vectorOfString.size()]);
        }
    }
    
    public IDObjectTarget(String opInfo, String filter, String misc, String misc2)
    {
        this(opInfo, filter, misc, misc2, null);
    }
    
    public IDObjectTarget(String opInfo, String filter, String misc, String misc2, Integer revision)
    {
        // The last non-null argument sets the depth: misc2 gives 4, else misc gives 3, else filter
        // gives 2, else 1. Earlier nulls are kept, so (op, null, m, null) yields [op, null, m].
        int depth = 1;
        if (misc2 != null)
            depth = 4;
        else if (misc != null)
            depth = 3;
        else if (filter != null)
            depth = 2;
        
        itsPath = new String[depth];

        itsPath[0] = opInfo;

        if (depth >= 2)
            itsPath[1] = filter;
        if (depth >= 3)
            itsPath[2] = misc;
        if (depth >= 4)
            itsPath[3] = misc2;

        itsRevision = revision;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof IDObjectTarget))
            return false;
        
        IDObjectTarget other = (IDObjectTarget) obj;

        // Arrays.equals compares element by element and treats nulls in the same positions as
        // equal.
        if (!Arrays.equals(itsPath, other.itsPath))
            return false;
        
        if (!BaseUtil.equals(itsRevision, other.itsRevision))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        if (itsHashCode != 0)
        {
            return itsHashCode;
        }

        return itsHashCode = buildHashCode();
    }

    private int buildHashCode()
    {
        final int prime = 31;
        int result = 1;

        for (int ii = 0, length = itsPath.length; ii < length; ii++)
        {
            String path = itsPath[ii];

            // Null segments are skipped rather than hashed, so [a, null] and [a] hash alike even
            // though equals tells them apart.
            if (path == null)
                continue;

            result = prime * result + path.hashCode();
        }

        result += BaseData.intValue(itsRevision);
        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(64);

        sb.append("[IDObjectTarget: path=").append(Arrays.toString(itsPath));

        if (itsRevision != null)
            sb.append(" revision=").append(itsRevision);

        sb.append(']');

        return sb.toString();
    }
    
    /**
     * It is the caller's responsibility to check for null elements within this array.
     */
    public String[] pathAsArray()
        throws APIException
    {
        // The internal array itself is returned; writing into it changes what equals sees without
        // updating the cached hash.
        return itsPath;
    }

    public Integer getRevision()
    {
        return itsRevision;
    }

    public boolean matches(IDObject idObject, boolean endMatches)
        throws APIException
    {
        // endMatches is passed as the partial flag: true compares only the leading segments both
        // paths share, false requires this path to be at least as long as the object's path.
        return IDObject.matches(Arrays.asList(itsPath), idObject, endMatches);
    }

    public IDObjectHolder truncate()
        throws APIException
    {
        IDObjectHolder holder = new IDObjectHolder();
        
        // The revision is not carried into the holder; only the path segments are.
        holder.setPath(VectorOfString.create(itsPath));
        
        return holder;
    }

    /**
     * Returns the path as exactly four level IDs, padded with nulls.
     */
    public List<String> fetchLevelIDs()
        throws APIException
    {
        // The result is always four entries: [a, b] becomes [a, b, null, null], and segments past
        // the fourth are dropped.
        int checkLength = 4;
        int actualLength = BaseUtil.size(itsPath);
        int actualPos = actualLength - 1;
        
        List<String> result = new ArrayList<String>();
        
        for (int checkPos =0; checkPos < checkLength; checkPos++)
        {
            if (checkPos > actualPos)
            {
                result.add(null);
                
                continue;
            }
            
            result.add(itsPath[checkPos]);
        }
        
        return result;
    }

}
