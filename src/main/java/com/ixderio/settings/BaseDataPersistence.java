/*
 * Binds a Setting to one named property of a BaseData record that is found by key. readValue
 * fetches the record from the runtime configuration manager, while saveValue writes through the
 * design configuration manager and builds a new record of the configured class when no record has
 * the key. The nested Callback keeps a list of these persistences. On change, new or delete
 * notices it pushes a value into every setting whose key matches, using _setRawValue. The
 * constructor resolves the property before registering the instance with Settings.
 */
package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.ICallback;
import com.ixderio.config.IPropertyDescriptor;
import com.ixderio.config.Util;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A Setting Persistence implementation that utilises BaseData.
 * 
 */
public class BaseDataPersistence
    implements ISettingPersistence
{
    /**
     * A callback used for change notification.
     */
    static final class Callback
        implements ICallback
    {
        /**
         * Several entries may share one key; every matching entry is updated, not just the first.
         */
        private List itsBaseDataPersistences = new ArrayList();

        public void add(BaseDataPersistence thePersistence)
        {
            itsBaseDataPersistences.add(thePersistence);
        }

        /* (non-Javadoc)
         * @see com.ixderio.config.ICallback#isChanged(java.lang.Object)
         */
        public void isChanged(Object theBaseData) throws APIException
        {
            setProperties(theBaseData);
        }

        /* (non-Javadoc)
         * @see com.ixderio.config.ICallback#isNew(java.lang.Object)
         */
        public void isNew(Object theBaseData) throws APIException
        {
            setProperties(theBaseData);
        }

        /* (non-Javadoc)
         * @see com.ixderio.config.ICallback#isDeleted(java.lang.String, java.lang.Class)
         */
        public void isDeleted(String theKeyID, Class<? extends BaseData> theBaseDataClass)
            throws APIException
        {
            // Matching uses only the key; theBaseDataClass is not compared. Passing null lets each
            // setting apply its own null rule, e.g. BooleanSetting and IntegerSetting fall back to
            // their default values.
            Iterator itor = itsBaseDataPersistences.iterator();
            
            while (itor.hasNext())
            {
                BaseDataPersistence persistence = (BaseDataPersistence) itor.next();
                if (persistence.itsKeyID.equals(theKeyID))
                {
                    persistence.itsSetting._setRawValue(null);
                }
            }
        }
        
        private void setProperties(Object theBaseData)
            throws APIException
        {
            // Every notified object is cast to BaseData, so any other type raises
            // ClassCastException here.
            String keyID = ((BaseData) theBaseData).getKeyID();
            Iterator itor = itsBaseDataPersistences.iterator();
            
            while (itor.hasNext())
            {
                BaseDataPersistence persistence = (BaseDataPersistence) itor.next();
                if (persistence.itsKeyID.equals(keyID))
                {
                    // The value is read from the notified object itself, not fetched again from a
                    // configuration manager.
                    persistence.itsSetting._setRawValue(persistence.itsProperty.get(theBaseData));
                }
            }
        }
    }

    /**
     * Resolved once in the constructor and never null afterwards, so readValue and saveValue use
     * it without checks.
     */
    protected IPropertyDescriptor itsProperty;
    protected BaseData itsBaseData;
    protected String itsKeyID;
    protected Setting itsSetting;
    protected Class<? extends BaseData> itsBaseDataClass;

    /**
     * Returns the BaseData class used for persistence of this setting.
     * 
     * @return BaseData class
     */
    Class<? extends BaseData> getBaseDataClass()
    {
        return itsBaseDataClass;
    }

    /**
     * Constructs a <code>BaseDataPersistence</code> Object.
     * 
     * @param theBaseDataClass BaseData type persisted setting
     * @param thePropertyName property name
     * @param theKeyID BaseData key
     * @param theSetting persisted setting
     * 
     */
    public BaseDataPersistence(
        Class<? extends BaseData> theBaseDataClass,
        String thePropertyName,
        String theKeyID,
        Setting theSetting)
    {
        // If the property lookup below fails or finds no such property, construction fails before
        // this instance is registered.
        itsBaseDataClass = theBaseDataClass;
        itsKeyID = theKeyID;
        itsSetting = theSetting;
        
        try
        {
            itsProperty = Util.getProperty(theBaseDataClass, thePropertyName);
        }
        catch (APIException ex)
        {
            Log.log(ApplicationMessages.EXCEPTION, ex);
            throw new IllegalArgumentException(ex);
        }
        
        if (itsProperty == null)
        {
            throw new IllegalArgumentException(thePropertyName);
        }
        
        // Runs last, so Settings only ever sees an instance whose fields are all set and whose
        // property was found.
        Settings.register(this);
    }

    /* (non-Javadoc)
     * @see com.ixderio.settings.ISettingPersistence#readValue()
     */
    public Object readValue() throws APIException
    {
        // Reads use the runtime manager, whereas saveValue uses the design manager.
        BaseData hostServer =
            Shared.runtimeConfigMgr(1)
                .findByKey(itsKeyID);

        if (hostServer == null)
        {
            // No record with this key; callers such as initFromConfiguration then use the
            // setting's default.
            return null;
        }

        return itsProperty.get(hostServer);
    }

    /* (non-Javadoc)
     * @see com.ixderio.settings.ISettingPersistence#saveValue(java.lang.Object)
     */
    public Object saveValue(Object theValue)
        throws APIException
    {
        BaseData hostServer =
            Shared.designConfigMgr().findByKey(itsKeyID);

        if (hostServer == null)
        {
            // The new record is given the key so that later lookups by itsKeyID can find it.
            hostServer = BaseUtil.newInstance(itsBaseDataClass);     
            hostServer.setKeyID(itsKeyID);
        }
        else
        {
            // Applied only to a record that already exists, never to a freshly built one.
            hostServer._setExplicitNull(true);
        }

        itsProperty.set(hostServer, theValue);
        // The object returned by set replaces the local one, and the property is read back from
        // it. Callers like setValue therefore receive the stored value, which may differ from
        // theValue, and pass that on to _setRawValue.
        hostServer = Shared.designConfigMgr().set(hostServer);

        return itsProperty.get(hostServer);
    }
}
