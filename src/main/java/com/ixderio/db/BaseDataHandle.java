package com.ixderio.db;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.util.Shared;

/**
 * A handle for configuration objects that remembers a pointer to the object when fetched.
 */
public class BaseDataHandle extends TypedHandle {
    
    /**
     * Transient: not serialized, so a deserialized handle looks the object up again by key.
     */
    protected transient BaseData itsInstance;

    public BaseDataHandle(String key,Class instanceType) {
        super(key,instanceType);
    }

    public BaseDataHandle(String key) {
        super(key);
    }

    public BaseDataHandle() {
    }

    protected BaseDataHandle(BaseData configObj) {
        super(configObj.getKeyID(),configObj.getClass());
        itsInstance = configObj;
    }

    /**
     * Resolves the handle to the object to which it points.  If the object has been resolved once, the pointer
     * is reused.
     */
    public BaseData findBaseDataObject() throws APIException {
        if (itsInstance == null) {
            // Looked up only on first use; a null result is not kept, so later calls try again.
            itsInstance = Shared.designConfigMgr().findByKey(itsKey);
        }
        return itsInstance;
    }


    protected void findKeyTypeHint() throws APIException {
        if (itsKey == null) {
            return;
        }
        // Leaves the hint unchanged when the key is null or no object is found.
        BaseData bd = findBaseDataObject();
        if (bd == null) {
            return;
        }
        itsKeyTypeHint = bd.getClass();
    }

}
