/*
 * Declares write operations on configuration objects: storing one or many, deleting by key ID,
 * loading, synchronizing, streaming replicatable objects and hashing serialized forms.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface IWriteOperations
{

    /**
     * put returns a String while set returns a BaseData, so the two single-object store calls
     * report different results.
     */
    public String put(BaseData undeletedObj)
        throws APIException;

    public void putMany(TypedVector<? extends BaseData> objs)
        throws APIException;

    public BaseData set(BaseData obj)
        throws APIException;

    public BaseData.VectorOf setMany(BaseData.VectorOf objs)
        throws APIException;

    /**
     * Deletion takes key ID strings, not objects.
     */
    public void deleteMany(VectorOfString keyIDs)
        throws APIException;

    public IConfigMgr.InitResult load()
        throws APIException;

    public List<BaseData> synchronize()
        throws APIException;

    /**
     * Writes the replicatable objects to the given stream.
     *
     * @param progOut
     *            The output stream.
     */
    public void sendReplicatableObjects(OutputStream progOut)
        throws APIException;

    /**
     * Both inputs map string keys to serialized bytes, and one byte array comes back.
     */
    public byte[] computeHash(Map<String, byte[]> objSerial, Map<String, byte[]> agreeSerial)
        throws APIException;

}
