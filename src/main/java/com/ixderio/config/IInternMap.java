package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.VectorOfString;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * The state of one object before the current transaction changed it: its version, the kind of
     * operation and the first value of every field changed.
     */
    public static class RollbackEntry {

        // the target object
        public BaseData target;
        // target's version when this entry was created
        public int version;
        // type of the operation
        public char opType;
        public Map<Field, Object> fields;

        public RollbackEntry(BaseData aTarget, char anOpType) {
            this.target = aTarget;
            version = target.getVersion();
            opType = anOpType;
            // LinkedHashMap keeps the fields in the order they were recorded.
            fields = new LinkedHashMap<Field, Object>();
        }

        /**
         * True once the target's version differs from the one captured when this entry was built.
         */
        public boolean hasVersionBeenChanged() {
            return target.getVersion() != version;
        }

    }

}
