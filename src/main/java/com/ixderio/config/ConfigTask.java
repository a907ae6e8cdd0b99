/*
 * Exposes one shared ConfigMgrImp to remote callers through an RMI unicast remote object. Almost
 * every instance method passes its arguments straight to the static singleton and returns its
 * result unchanged. The first constructor call creates that singleton, and later instances reuse
 * it, so all ConfigTask objects share one manager's state. userRoleName and userName read
 * AccessControlState instead. The static save and saveHistory need no instance, but they still
 * need a constructor to have run first.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.AccessControlState;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;

import java.io.OutputStream;

public class ConfigTask extends RMIUnicastRemoteObject implements IConfigTask
{

    /**
     * Shared by all instances. It is set once, under the class lock, by the first constructor to
     * run, and nothing in this class resets it.
     */
    protected static ConfigMgrImp itsSingleton;
    
    /**
     * Returns null until some ConfigTask has been constructed.
     */
    public static ConfigMgrImp getConfigMgrImp()
    {
        return itsSingleton;
    }
    
    public ConfigTask()
        throws APIException
    {
        // Locking on the class object makes the null check and the assignment one step, so two
        // threads constructing at once still create only one ConfigMgrImp. If the ConfigMgrImp
        // constructor throws, the field stays null and the next construction tries again.
        synchronized(ConfigTask.class)
        {
            if (itsSingleton == null)
                itsSingleton = new ConfigMgrImp();
        }
    }
    
    /**
     * The cast is unchecked. If the caller picks the wrong T, the ClassCastException appears where
     * the caller assigns the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseData> T get(String keyID)
        throws APIException
    {
        return (T)itsSingleton.get(keyID);
    }

    public VectorOfString findAllKeys(BaseData q)
            throws APIException
    {
        return itsSingleton.findAllKeys(q);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseData> T findByKey(String keyID)
            throws APIException
    {
        return (T)itsSingleton.findByKey(keyID);
    }

    /**
     * Same as findByKey, but also forwards the full flag unchanged.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseData> T findByKeyEx(String keyID, boolean full)
            throws APIException
    {
        return (T)itsSingleton.findByKeyEx(keyID, full);
    }

    public boolean keyExists(String keyID)
            throws APIException
    {
        return itsSingleton.keyExists(keyID);
    }

    public BaseData.VectorOf findManyByKey(VectorOfString keyIDs)
            throws APIException
    {
        return itsSingleton.findManyByKey(keyIDs);
    }

    public String put(BaseData config)
            throws APIException
    {
        return itsSingleton.put(config);
    }

    public void putMany(TypedVector<? extends BaseData> configs)
            throws APIException
    {
        itsSingleton.putMany(configs);
    }

    public BaseData set(BaseData config)
            throws APIException
    {
        return itsSingleton.set(config);
    }

    public BaseData.VectorOf setMany(BaseData.VectorOf entries)
            throws APIException
    {
        return itsSingleton.setMany(entries);
    }

    public BaseData.VectorOf find(BaseData q)
            throws APIException
    {
        return itsSingleton.find(q);
    }

    /**
     * Both the query object and hardlimit are passed on as is.
     */
    public int findCount(BaseData q, int hardlimit)
            throws APIException
    {
        return itsSingleton.findCount(q, hardlimit);
    }

    public BaseData.VectorOf findBidirUsers(String keyID)
            throws APIException
    {
        return itsSingleton.findBidirUsers(keyID);
    }

    public BaseData.VectorOf findHiddenUsers(String keyID)
            throws APIException
    {
        return itsSingleton.findHiddenUsers(keyID);
    }

    public void delete(String keyID) 
            throws APIException
    {
        itsSingleton.delete(keyID);
    }
    
    public void deleteMany(VectorOfString keyIDs)
            throws APIException
    {
        itsSingleton.deleteMany(keyIDs);
    }
    
    public BaseData.VectorOf getGroup(VectorOfString keyIDs, int graphCode)
            throws APIException
    {
        return itsSingleton.getGroup(keyIDs, graphCode);
    }

    public void ping() 
            throws APIException
    {
        itsSingleton.ping();
    }

    public void garbageCollect()
            throws APIException
    {
        itsSingleton.garbageCollect();
    }

    /**
     * The four permission checks take the same data, fieldName and index triple and differ only in
     * which ConfigMgrImp method they call.
     */
    public boolean canRead(BaseData data, String fieldName, int index)
            throws APIException
    {
        return itsSingleton.canRead(data, fieldName, index);
    }

    public boolean canWrite(BaseData data, String fieldName, int index)
            throws APIException
    {
        return itsSingleton.canWrite(data, fieldName, index);
    }
    
    public boolean canCreate(BaseData data, String fieldName, int index)
            throws APIException
    {
        return itsSingleton.canCreate(data, fieldName, index);
    }

    public boolean canDelete(BaseData data, String fieldName, int index)
            throws APIException
    {
        return itsSingleton.canDelete(data, fieldName, index);
    }
    
    /**
     * This identity query and userName skip the singleton entirely, so their answers come from
     * AccessControlState alone.
     */
    public String userRoleName()
            throws APIException
    {
        return AccessControlState.getUserRoleName();
    }
        
    public String userName()
            throws APIException
    {
        return AccessControlState.getUserName();
    }

    /**
     * Static, so no instance is needed, but itsSingleton must already exist. If no ConfigTask has
     * been constructed, calling through the null field throws NullPointerException.
     */
    public static void save(OutputStream out, String key)
        throws APIException
    {
        itsSingleton.save(out, key);
    }

    /**
     * tStart and tEnd go to ConfigMgrImp unchanged as the history range, with the same
     * precondition as save.
     */
    public static void saveHistory(java.io.OutputStream propertyhistory, long tStart, long tEnd) 
        throws APIException
    {
        itsSingleton.saveHistory(propertyhistory, tStart, tEnd);
    }

    /**
     * The record set ID, the desired bounds and maxResults are all forwarded without checks or
     * adjustment.
     */
    public RDBBase[] getRecSetTimeRange(RecordSetID recSetID, long desiredStart,
                                        long desiredEnd, int maxResults)
            throws APIException
    {
        return itsSingleton.getRecSetTimeRange(recSetID, desiredStart, desiredEnd, maxResults);
    }
}
