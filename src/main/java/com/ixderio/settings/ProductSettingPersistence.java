/*
 * Stores a setting's value as a ProductSetting record in the design configuration manager, keyed
 * by the prefix plus the setting's system property name, and carries changes made to those records
 * back into the settings. Each instance enters its Setting in a static name-to-setting map;
 * readValue and saveValue serve the setting's own reads and writes. The callback registered by
 * init looks settings up in that map when a record is created, changed or deleted, and pushes the
 * value in through _setRawValue. Settings.init calls init after the registered settings have been
 * initialized.
 */
package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.ICallback;
import com.ixderio.util.Shared;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProductSettingPersistence implements ISettingPersistence
{
    /**
     * Constructor.
     */
    public ProductSettingPersistence(Setting theSetting)
    {
        itsSetting = theSetting;
        
        // The map is keyed by name, so a second setting with the same name replaces the first and
        // callbacks then reach only the newer one; the clash is logged below.
        Object aPreviousSetting = itsSettings.put(itsSetting.getSystemPropertyName(), itsSetting);

        if (aPreviousSetting != null)
        {
            Log.log(ApplicationMessages.DUPLICATED_SETTING, itsSetting.getSystemPropertyName());
        } // if
    }

    public Object readValue() throws APIException
    {
        // For a name such as maxUsers the key is ProductSetting-maxUsers; the callback strips the
        // same prefix to find the setting again.
        String aKeyID = ProductSetting.computeKeyID(itsSetting.getSystemPropertyName());
        ProductSetting aProductSetting = (ProductSetting)Shared.designConfigMgr().findByKey(aKeyID);

        if (aProductSetting == null)
        {
            // No record yet: callers treat null as unset, and LongSetting for one falls back to
            // its default value.
            return null;
        } // if

        return aProductSetting.getValue();
    }

    public Object saveValue(Object theNewValue) throws APIException
    {
        String aKeyID = ProductSetting.computeKeyID(itsSetting.getSystemPropertyName());
        
        // Special case when we are deleting
        if (theNewValue == null)
        {
            // A null value removes the record instead of storing null; the caller gets null back
            // and _setRawValue then falls back to the default.
            Shared.designConfigMgr().delete(aKeyID);
            return null;
        } // if
        
        // Instantiate the correct object depending on the replication
        ProductSetting aProductSetting;
        // Settings marked DoNotReplicate are stored as ProductSettingNoReplicate, whose
        // IBdNoReplicate marker is what sets it apart from a plain ProductSetting record.
        if (itsSetting.isReplicable())
        {
            aProductSetting = new ProductSetting();
        } // if
        else
        {
            aProductSetting = new ProductSettingNoReplicate();
        } // else
        
        aProductSetting.setKeyID(aKeyID);
        aProductSetting.setValue(theNewValue);

        // The value is read from the object that set returns, so the setting takes on what the
        // manager stored rather than what was passed in.
        aProductSetting = (ProductSetting)Shared.designConfigMgr().set(aProductSetting);
        
        // Returns what is actually saved
        return aProductSetting.getValue();
    }

    /**
     * Maps a name taken from a callback back to its registered Setting; an unknown name is logged
     * and yields null, which the callback then ignores.
     */
    private static Setting getSetting(String theName)
    {
        Setting aSetting = (Setting)itsSettings.get(theName);

        if (aSetting == null)
        { 
            Log.log(ApplicationMessages.INEXISTENT_SETTING, theName);                 
        }
        
        return aSetting;
    }

    //--------------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------------

    /**
     * This map is used at the callback time.
     */
    private static final Map itsSettings = Collections.synchronizedMap(new HashMap());     // <String, Setting = name, setting>
    /**
     * The setting whose value this instance reads and writes; its system property name forms the
     * record key.
     */
    private Setting itsSetting;

    //--------------------------------------------------------------------------------
    // CALLBACK
    //--------------------------------------------------------------------------------

    /**
     * Registers the callback that is called when a ProductSetting changes.
     */
    static void init()
    {
        // Runs whenever a ProductSetting record is created, changed or deleted, so values set
        // outside this setting still reach it.
        final ICallback aCallback = new ICallback()
        {
            // Changed records are pushed in through _setRawValue rather than setValue, so nothing
            // is written back to the store; listeners fire only if the value really differs.
            public void isChanged(Object theProductSetting) throws APIException
            {
                ProductSetting aProductSetting = (ProductSetting)theProductSetting;
                
                Setting aSetting = _getSetting(aProductSetting);

                if (aSetting != null)
                {
                    // Change the value to notify the system
                    aSetting._setRawValue(aProductSetting.getValue());
                } // if
            }

            // A new record is handled exactly like a change.
            public void isNew(Object theProductSetting) throws APIException
            {
                isChanged(theProductSetting);
            }
    
            // A deleted record resets the setting, since _setRawValue(null) falls back to its
            // default value.
            public void isDeleted(String theKeyID, Class<? extends BaseData> theClass) throws APIException
            {
                Setting aSetting = _getSetting(theKeyID);

                if (aSetting != null)
                {
                    // Change the value to notify the system
                    aSetting._setRawValue(null);
                } // if
            }
            
            private Setting _getSetting(ProductSetting theProductSetting)
            {
                String aName = theProductSetting._getSystemPropertyName();
                return ProductSettingPersistence.getSetting(aName);
            }
    
            // Deletion supplies only the key, so the name is cut from the key string rather than
            // taken from a ProductSetting object.
            private Setting _getSetting(String theKeyID)
            {
                String aName = ProductSetting._getSystemPropertyName(theKeyID);
                return ProductSettingPersistence.getSetting(aName);
            }
        };

        // Registration failures of any kind are only logged, so Settings.init still completes, but
        // record changes will then not reach the settings.
        try
        {
            // Register the callback
            CallbackDispatcher.getDefault().register(ProductSetting.class, aCallback);
        }
        catch (Throwable theThrowable)
        {
            Log.log(ApplicationMessages.EXCEPTION, theThrowable);
        }
    }
}
