package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIInvalidParamException;
import com.ixderio.BaseUtil;
import com.ixderio.util.Shared;
import com.ixderio.util.UIDGenerator;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 *
 * A RecordSetID is conceptually composed of three parts:
 * Part 1 -- The parent of the vector (RecordSetGetter)
 * Part 2 -- The fieldName on the parent which contains the vector (RecordSetQuery)
 * Part 3 -- The RDBKey of the first element in the vector (RDBKey)
 * 
 */
public class RecordSetID implements Serializable, Cloneable
{
    /** Delimiter for RDB cache info. */
    private static final String DELIMITER = "|";

    /** Version 1 format for RDB cache info. */
    private static final String CACHE_INFO_V1 = "1";

    /** Version 2 format for RDB cache info. */
    private static final String CACHE_INFO_V2 = "2";

    /** String indicating flow map in the info. */
    private static final String FLOWMAP = "F";

    /** String indicating non-flow map in the info. */
    private static final String NONE_FLOWMAP = "G";

    /** RDB Key Selection Mechanism */
    static UIDGenerator itsRecSetIDGenerator = new UIDGenerator();

    /** PART 1 of the RecordSetID -- the parent of the vector. */
    private String itsParentKeyID;
    
    /** PART 2 of the RecordSetID -- the fieldName on the parent that contains the vector. */
    private String itsParentFieldName;

    /** Table name of the parent RecordSetGetter */
    private String itsParentTableName; 

    /** Name of the table which contains the vector values. */
    private String itsVecTableName; 

    /** Entity class. */
    private Class<? extends RDBBase> itsEntityClass;

    /** RDB key of the parent. */
    private String itsParentRDBKey;

    /** Whether the vector represents a flow map or a non-flow map */
    private Boolean itIsFlowMap; 

    /** PART 3 of the RecordSetID -- the RDBKey of the first element in the vector. */
    private String itsRDBKey; 

    /**
     * Transient, so neither value survives default serialization. itsOldRDBKey is used only for
     * version 1 cache info. A non-null itsRDBCacheInfo means the info string has not yet been
     * parsed into the fields.
     */
    private transient Long itsOldRDBKey;
    private transient String itsRDBCacheInfo; 

    /**
    Static constructor used to create the ID prior to creating the RecordSet object.
    @param rdbKey RDB key of the record set.
    @param isFlowMap Whether the records represent a flow map, or non-flow map.
    @return A new RecordSetID object.
    */
    static RecordSetID create(String rdbKey, String isFlowMap) 
    {
        RecordSetID ret = new RecordSetID();
        // Accepts a bare key or a three-part '~' form, and a blank result gets a generated key. A
        // blank isFlowMap leaves the flag null, which equals and hashCode reject.
        ret.setRDBKey( parseRDBKey( rdbKey ) );
        if ( !BaseUtil.isBlank( isFlowMap ) )
        {
            ret._setIsFlowMap(BaseUtil.booleanValue(isFlowMap));
        }
        if ( BaseUtil.isBlank( ret.getRDBKey() ) )
        {
            ret.setRDBKey( itsRecSetIDGenerator.generate() );
        }
        return ret;
    }

    /**
    Static constructor used to create the ID prior to creating the RecordSet object.
    If no RDBKey results from the parent, a new one is generated.
    @param getter Parent of the vector.
    @param fieldName Name of the field on the parent of the vector.
    @param vecEntityClass Entity class.
    @param isFlowMap Whether the vector represents a flow map, or a non-flow map.
    @return A new RecordSetID object.  
    */
    public static RecordSetID create(BaseData getter, String fieldName, Class<? extends RDBBase> vecEntityClass, Boolean isFlowMap) 
    {
        RecordSetID ret = new RecordSetID();
        ret.initFrom(getter, fieldName, vecEntityClass, isFlowMap);
        // initFrom never sets itsRDBKey, so an ID built here always receives a generated key.
        if ( BaseUtil.isBlank( ret.getRDBKey() ) )
        {
            ret.setRDBKey( itsRecSetIDGenerator.generate() );
        }
        return ret;
    }

    /**
     *
     * Overrides Object.equals.  Equal RecordSetID objects represent the same RecordSet object.
     * @param otherObj Object to compare against.
     * @return True if the object is the same as this object.
     */
    public boolean equals(Object otherObj) 
    {

	// Make sure we're comparing the same type of classes
	if (this == otherObj) // Is it the same object reference?
	{
	    return true;
	}
	// Comparing getClass means a subclass instance never equals a RecordSetID.
	if (otherObj == null || this.getClass() != otherObj.getClass())
	{
	    return false;
	}

	RecordSetID otherRecordSetID = (RecordSetID)otherObj;

        // Make sure we have the recordSetID and the IsFlowMap.
        // If we are pointing to a non-flow map such as a field on a
        // getter and a node may have or may not have that relationship
        // it's tricky to compare such a object. (unless it was read
        // from the database).  In the event that we are not saved, report such.

        if (this.itsRDBKey == null || otherRecordSetID.itsRDBKey == null)
        {
            throw new UnsupportedOperationException("RecordSet ID has not been stored so it can not be compared.");
        }
        if (this.itIsFlowMap == null || otherRecordSetID.itIsFlowMap == null)
        {
            throw new UnsupportedOperationException("RecordSet IsFlowMap has not been stored so it can not be compared.");
        }

        return idsMatch( this, otherRecordSetID );
    }

    /**
     *
     * Overrides Object.hashCode.
     * @return The hash code.
     */
    public int hashCode() 
    {
        if (this.itsRDBKey == null)
        {
            throw new UnsupportedOperationException("RecordSet ID has not been stored so we can not compute the hashCode.");
        }

        if (this.itIsFlowMap == null)
        {
            throw new UnsupportedOperationException("RecordSet IsFlowMap has not been stored so we can not compute the hashCode.");
        }

        // Only the key is hashed. Equal IDs share the key, so this stays consistent with equals.
        return itsRDBKey.hashCode();
    }

    /**
     *
     * Returns this object in a string format.
     * @return Returns the record set id.
     */
    public String toString()
    {
        // The format is flag~key, for example "true~K9". The parent key is not included.
        return itIsFlowMap + "~" + itsRDBKey;
    }

    /** Returns debugging information about the RecordSetID. */

    public String debugInfo()
    {
        StringBuilder buff = new StringBuilder(256);

        if (itsParentKeyID != null || itsParentFieldName != null || itsVecTableName != null ||
            itsParentRDBKey != null || itsRDBKey != null)
        {
            buff.append("itsParentKeyID=");
            buff.append(itsParentKeyID);

            buff.append(" itsParentFieldName=");
            buff.append(itsParentFieldName);

            buff.append(" itsVecTableName=");
            buff.append(itsVecTableName);

            buff.append(" itsParentRDBKey=");
            buff.append(itsParentRDBKey);

            buff.append(" itsRDBKey=");
            buff.append(itsRDBKey);

            buff.append(" itIsFlowMap=");
            buff.append(itIsFlowMap);
        }

        // The raw cache info appears only while it is still unparsed.
        if (itsRDBCacheInfo != null)
        {
            buff.append(" itsRDBCacheInfo=");
            buff.append(itsRDBCacheInfo);
        }

        if (buff.length() == 0)
        {
            return("<<< empty >>>");
        }

        return(buff.toString());
    }

    /**
     * {@inheritDoc}
     */
    
    public Object clone() throws CloneNotSupportedException
    {
        // Shallow copy: the copy shares the string and class references, including the transient
        // fields.
        return(super.clone());
    }

    public String _getParentKeyID()
    {
        return itsParentKeyID;
    }
    
    public String _getParentFieldName()
    {
        return itsParentFieldName;
    }
        
    public String _getParentTableName()
    {
        return itsParentTableName;
    }
     
    public String _getVecTableName()
    {
        return itsVecTableName;
    }

    public Class<? extends RDBBase> _getEntityClass()
    {
        return itsEntityClass;
    }


    public String _getParentRDBKey()
    {
        return itsParentRDBKey;
    }

    public void _setParentRDBKey( String parentRDBKey )
    {
        itsParentRDBKey = parentRDBKey;
    }


    public boolean _getIsFlowMap()
    {
        return BaseData.booleanValue( itIsFlowMap );
    }

    public void _setIsFlowMap( boolean isFlowMap )
    {
        itIsFlowMap = BaseUtil.BooleanValue( isFlowMap );
    }

    /**
    RDB Key of the first element in the vector 
    @return RDB Key 
    */
    public String getRDBKey()
    {
        return itsRDBKey;
    }

    public void setRDBKey( String rdbKey )
    {
        itsRDBKey = rdbKey;
    }

    private static String parseRDBKey( String rdbKey )
    {
        String ret;
        // Blank gives null, and a value without '~' is the key itself. Otherwise the third token
        // is the key, so "true~P1~K9" gives "K9". StringTokenizer drops empty tokens, so fewer
        // than three non-empty parts throws NoSuchElementException.
        if ( BaseUtil.isBlank( rdbKey ) )
        {
            ret = null;
        }
        else if ( rdbKey.indexOf( '~' ) < 0 )
        {
            ret = rdbKey;
        }
        else
        {
            StringTokenizer st = new StringTokenizer( rdbKey, "~" );
            st.nextToken();//isFlowMap's value
            st.nextToken();//ParentRDBKey
            ret = st.nextToken();
        }
        return ret;
    }

    void populateFrom( RecordSetID otherRecsetID )
    {
        // Copies only the key and the flow-map flag. Parent and table fields keep their values.
        itsRDBKey = otherRecsetID.itsRDBKey;
        itIsFlowMap = otherRecsetID.itIsFlowMap;
    }

    public boolean isBlank()
        throws APIException 
    {
        // Pending cache info is parsed first, since the key and flag may exist only there.
        initFromCacheInfoIfNeeded();
        return BaseUtil.isBlank(itsRDBKey) || itIsFlowMap == null;
    }

    static boolean idsMatch( RecordSetID recID, RecordSetID otherRecID )
    {
        // Two null IDs match. Otherwise both key and flag must be equal.
        if ( recID == null )
            return otherRecID == null;
        if ( otherRecID == null )
            return false;

        if ( !BaseUtil.equals( recID.itsRDBKey, otherRecID.itsRDBKey ) )
        {
            return false;
        }
        return BaseUtil.equals( recID.itIsFlowMap, otherRecID.itIsFlowMap );
    }

    /**
     * Stores the old RDB key, used when parsing version 1 cache info.
     * @param oldRDBKey Old RDB key; ignored if null.
     */
    public void putOldRDBKey(Long oldRDBKey) 
    {
        // A null argument keeps any previously stored key.
        if (oldRDBKey == null)
        {
            return;
        }
        itsOldRDBKey = oldRDBKey;
    }

    /**
    Returns the cache info for this ID.
    @return Cache information.
    @exception APIException Thrown in the event of an error.
    */

    public String _getRDBCacheInfo() throws APIException
    {
	// Info set through _setRDBCacheInfo and not yet parsed is returned verbatim, not rebuilt.
	if (itsRDBCacheInfo != null) 
	{
	    return itsRDBCacheInfo;
	}

	if (itsParentFieldName == null) 
	{
            throw new APIInvalidParamException("ParentFileName", null);
	}

	if (itsParentKeyID == null) 
	{
            throw new APIInvalidParamException("ParentKeyID", null);
        }

        if (itIsFlowMap == null)
        {
            throw new APIInvalidParamException("IsFlowMap", null);
        }

        // The version 2 layout is "|2|F|field|parentKeyID|rdbKey", with G for a non-flow map, as
        // in "|2|G|items|P1|K9". StringTokenizer skips the leading delimiter, so the version is
        // the first token when parsed. A null key is written as "null".
        StringBuffer buff = new StringBuffer(32);

        synchronized(buff)
        {
            buff.append(DELIMITER);
            buff.append(CACHE_INFO_V2);
            buff.append(DELIMITER);
            if (_getIsFlowMap())
            {
                buff.append(FLOWMAP);
            }
            else
            {
                buff.append(NONE_FLOWMAP);
            }
            buff.append(DELIMITER);
            buff.append(itsParentFieldName);
            buff.append(DELIMITER);
            buff.append(itsParentKeyID);
            buff.append(DELIMITER);
            buff.append(itsRDBKey);

            return(buff.toString());
        }
    }

    /**
     * 
     * Sets the Cache Info for the RecordSet
     * @param val The cache info.
     * @exception APIException Thrown in the event of an error.
     */
    public void _setRDBCacheInfo(String val) 
        throws APIException
    {
        if (val == null) 
        {
            throw new APIInvalidParamException("val", null );
        }
        // The value is only stored here. Parsing waits for initFromCacheInfoIfNeeded.
        itsRDBCacheInfo = val;
    }

    /**
     *
     * Initializes the fields from the cache info IF needed. 
     * @exception APIException Thrown in the event of an error.
     */
    void initFromCacheInfoIfNeeded() 
        throws APIException
    {
        // Clearing the info after a successful parse is what makes later calls stop here.
        if ( itsRDBCacheInfo == null )
        {
            return;// We parsed the info already.
        }

        // Parse the cache info
        if ((itsParentKeyID != null) && (itsParentFieldName != null) && (itsParentTableName != null) && 
            (itsVecTableName != null) && (itsEntityClass != null) && (itIsFlowMap != null)) 
        {
            return; // The fields have already been initialized.
        }

        // The original string is kept for the error message.
        String info = itsRDBCacheInfo;
        StringTokenizer st = new StringTokenizer(itsRDBCacheInfo, "|");
        
                
        boolean v2;
        // Any failure, including missing tokens, becomes APIInvalidParamException carrying the
        // original info. The info stays set, so later calls parse again, but fields assigned
        // before the failure keep their new values.
        try 
        {
            // Token order: the version, then for version 2 the flow-map letter, then field name
            // and parent key ID, then for version 2 the record-set key. Version 1 takes the key
            // from putOldRDBKey and leaves the flag as it was.
            String ver = st.nextToken();
            if (CACHE_INFO_V2.equals(ver))
            {
                v2 = true;
            }
            else if (CACHE_INFO_V1.equals(ver))
            {
                v2 = false;
            }
            else
            {
                throw new APIInvalidParamException("version", ver);
            }

            if (v2)
            {
                String flowMap = st.nextToken();
                if (FLOWMAP.equals(flowMap))
                {
                    itIsFlowMap = Boolean.TRUE;
                }
                else if (NONE_FLOWMAP.equals(flowMap))
                {
                    itIsFlowMap = Boolean.FALSE;
                }             
                else
                {
                    throw new APIInvalidParamException("flowMap", flowMap);
                }
            }

            String parentFileName = st.nextToken();
            String parentKeyID    = st.nextToken();
        
            if (v2)
            {
                itsRDBKey = parseRDBKey( st.nextToken() );
            }
            else
            {
                itsRDBKey = itsOldRDBKey != null ? itsOldRDBKey.toString() : null;
            }

            assert (!st.hasMoreTokens());
            // The parent is looked up by key ID, and the type of its field gives the element class
            // passed to initFrom.
            BaseData getter = Shared.designConfigMgr().get(parentKeyID);
            Class vecType = Util.getField(getter.getClass(), parentFileName).getType();
            Class refElemType = Util.getVecType(vecType);
            if (refElemType == null)
            {
                // InternalError is not an Exception, so it escapes the catch below unwrapped.
                throw new InternalError("Failed to locate entity type for vector: " + vecType.getName());
            }
            // initFrom stores the flag just parsed. The info is cleared only after every step has
            // succeeded.
            initFrom( getter, parentFileName, refElemType, itIsFlowMap);
            // Clear the cache info out
            itsRDBCacheInfo =     null;
            
            
        }
        catch (Exception e)
        {
            // We failed to parse the info correctly, so throw.
            throw new APIInvalidParamException("itsRDBCacheInfo", info);
        }
    }    

    /**
     * 
     * Initializes the ID data members from the parameters
     * @param parent Parent of the vector. 
     * @param fieldName Name of the vector field on the parent.
     * @param vecEntityClass Class of the entities in the vector.
     * @param isFlowMap Whether the vector represents a flow map, or a non-flow map.
     */
    private void initFrom(BaseData parent, String fieldName, Class<? extends RDBBase> vecEntityClass, Boolean isFlowMap)
    {
    	// Requires a parent key ID and field info, checked by assertion. itsRDBKey is never
    	// touched here.
    	FieldInfo fieldInfo = Util.getFieldInfo(parent.getClass(), fieldName);
        assert ( !BaseUtil.isBlank(parent.getKeyID()) );
        assert (fieldInfo != null) : "Failed to locate FieldInfo for field: " 
            + parent.getClass().getName() + '#' + fieldName;

	itsParentKeyID = parent.getKeyID();
	itsParentFieldName = fieldName;
        itsParentTableName = parent._getRDBTable(); 
        itsParentRDBKey  = parent.getRDBKey();
	itsVecTableName = fieldInfo.getRDBTable(); 
        itsEntityClass = vecEntityClass;
        itIsFlowMap = isFlowMap;
    }


    /** Class which handles writing and reading flat versions of RecordSetID objects. */

    static class JavaSerialization implements Serializable
    {
        /**
         * The entity class travels by name, and the transient old key and cache info are not
         * carried. The constructor needs a non-null entity class.
         */
        private final String                         itsRecordSetClassName;
        private final String                         itsParentKeyID;
        private final String                         itsParentFieldName;
        private final String                         itsParentTableName; 
        private final String                         itsParentRDBKey;
        private final String                         itsVecTableName; 
        private final String                         itsEntityClass;
        private final String                         itsRDBKey; 
        private final Boolean                        itIsFlowMap; 

        JavaSerialization(String recordSetClassName, RecordSetID objectFlat)
        {
            itsRecordSetClassName = recordSetClassName;

            itsParentKeyID = objectFlat.itsParentKeyID;
            itsParentFieldName = objectFlat.itsParentFieldName;
            itsParentTableName = objectFlat.itsParentTableName;
            itsParentRDBKey = objectFlat.itsParentRDBKey;
            itsVecTableName = objectFlat.itsVecTableName;
            itsEntityClass  = objectFlat.itsEntityClass.getName();
            itsRDBKey = objectFlat.itsRDBKey;
            itIsFlowMap = objectFlat.itIsFlowMap;
        }

        /**
         * Resolves to a RecordSet, not a RecordSetID. The named class is built through its
         * accessible no-arg constructor and given the rebuilt ID.
         */
        protected Object readResolve() throws ObjectStreamException
        {
            try
            {
                Class entityClass = Class.forName(itsEntityClass);
                RecordSetID objectFlat = new RecordSetID();
                objectFlat.itsParentKeyID         = itsParentKeyID;
                objectFlat.itsParentFieldName     = itsParentFieldName;
                objectFlat.itsParentTableName     = itsParentTableName;
                objectFlat.itsVecTableName        = itsVecTableName;
                objectFlat.itsEntityClass         = entityClass;
                objectFlat.itsParentRDBKey        = itsParentRDBKey;
                objectFlat.itIsFlowMap            = itIsFlowMap;
                objectFlat.itsRDBKey              = itsRDBKey;

                // Create the RecordSet object.
                RecordSet rs = (RecordSet)Class.forName(itsRecordSetClassName).newInstance();
                rs.setID(objectFlat);
                return(rs);
            }
            catch (Exception e)
            {
                // Any failure, such as an unknown class name, is reported as
                // InvalidObjectException with the original exception as its cause.
                InvalidObjectException e2 = new InvalidObjectException(com.ixderio.util.Util.getMessage(e));
                e2.initCause(e);
                throw e2;
            }
        }
    }
}
