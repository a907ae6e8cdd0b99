package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.VectorOfString;

import java.util.Collection;
import java.util.List;

/**
 * Entries are addressed by key ID strings, as read, exists and delete take them. Every operation
 * may throw APIException.
 */
public interface IInternMap
{
    public void init(List<BaseData> data)
        throws APIException;
    
    public Collection<BaseData> getValues()
        throws APIException;

    public BaseData write(BaseData obj)
        throws APIException;

    public BaseData.VectorOf writeMany(List<? extends BaseData> objs)
        throws APIException;
    
    public BaseData.VectorOf storeMany(List<? extends BaseData> objs)
        throws APIException;
    
    public BaseData readWithThrow(String keyID)
        throws APIException;

    public void readMany(List<String> keyIDs, List<BaseData> objs)
        throws APIException;

    public BaseData read(String keyID)
        throws APIException;

    public boolean exists(String keyID)
        throws APIException;

    public BaseData delete(String keyID)
        throws APIException;

    public BaseData.VectorOf deleteMany(VectorOfString keyID)
        throws APIException;

    public long lastChanged()
        throws APIException;

    public void clear()
        throws APIException;

}
