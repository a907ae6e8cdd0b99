package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.IIxderioRemoteObject;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;

/**
 * Remote interface to the Ixderio configuration.
 */
public interface IConfigTask extends IIxderioRemoteObject {

    //** ============================================================================ */
    /*                                CRUD                                           */
    //** ============================================================================ */

    public <T extends BaseData> T get(String keyID) throws APIException;
    
    /**
     * T is inferred at the call site, so a stored object of another type fails with
     * ClassCastException there, not inside this method.
     */
    public <T extends BaseData> T findByKey(String key) throws APIException;
    
    /** 
     * Find an object by a given key.
     */
    public <T extends BaseData> T findByKeyEx(String key, boolean readOnly) throws APIException;

    /** 
     * Find if a key exists.
     */
    public boolean keyExists(String key) throws APIException;

    /** 
     * Fetch many instances by key.
     */
    public BaseData.VectorOf findManyByKey(VectorOfString keys) throws APIException;
    
    /**
     * Stores an object using its KeyID.
     */
    public String put(BaseData value) throws APIException;

    /**
     * Unlike put, no key is returned for the stored objects.
     */
    public void putMany(TypedVector<? extends BaseData> values) throws APIException;
    
    /**
     * Sets an object using its KeyID.
     */
    public BaseData set(BaseData value) throws APIException;
    
    /**
     * Sets objects using their KeyIDs.
     */
    public BaseData.VectorOf setMany(BaseData.VectorOf values) throws APIException;
    
    /** 
     * Find all occurrences of this object template.
     * @param value example object to match against
     * @return results matching example
     */
    public BaseData.VectorOf find(BaseData value) throws APIException;
    
    /** 
     * Find # all occurrences of this object template.
     * @param value example object to match against
     * @param maxResults upper bounds of result set size
     * @return number of results matching example
     */
    public int findCount(BaseData value, int maxResults) throws APIException;
    
    /** 
     * Find all keys of this object template. 
     */
    public VectorOfString findAllKeys(BaseData value) throws APIException;
    
    //** ============================================================================ */
    /*                            Associative references                             */
    //** ============================================================================ */

    /** 
     * Finds objects referencing the given key.
     */
    public BaseData.VectorOf findBidirUsers(String key) throws APIException;

    /**
     * Finds objects using this this object.
     */
    public BaseData.VectorOf findHiddenUsers(String key) throws APIException;

    //** ============================================================================ */
    /*                            Policy Sequence Methods                            */
    //** ============================================================================ */

    /** 
     * Returns the objects reachable from the given keys.
     * @param keys vector of keys for starting points
     * @param graphCode A code used to prune the search tree (FieldInfo graph flags).
     * @return BaseData resulting from graph traversal from input
     */
    public BaseData.VectorOf getGroup(VectorOfString keys, int graphCode) throws APIException;
    
    /**
     * Garbage collects the configuration.
     */
    public void garbageCollect() throws APIException;
    
    
    //** ============================================================================ */
    /*                       Non-Managed User Authorization Params                   */
    //** ============================================================================ */

    public boolean canRead(
        BaseData obj,
        String fieldname,
        int additionalAccess)
        throws APIException;

    public boolean canWrite(
        BaseData obj,
        String fieldname,
        int additionalAccess)
        throws APIException;

    public boolean canCreate(
        BaseData obj,
        String fieldname,
        int additionalAccess)
        throws APIException;

    public boolean canDelete(
        BaseData obj,
        String fieldname,
        int additionalAccess)
        throws APIException;

    public String userRoleName() throws APIException;

    public String userName() throws APIException;
    
    /**
     * Per FieldInfo, fields marked kAccessRecSetT1 together with kAccessRecSetT2 are what allow
     * searching a RecordSetID by time range.
     */
    public RDBBase[] getRecSetTimeRange(RecordSetID recordSetID, long timeFrom, long timeTo, 
            int maxResults) throws APIException;


}
