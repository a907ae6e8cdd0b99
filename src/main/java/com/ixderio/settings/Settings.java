package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to manage the settings.
 */
public class Settings
{
    //--------------------------------------------------------------------------------
    // METHODS
    //--------------------------------------------------------------------------------

    /**
     * Register a Settings class to be initialized after the application initialization.
     */
    public static synchronized void register(String theSettingsClassName)
    {
        // This is checked only with assertions enabled; names registered after init are never
        // loaded.
        assert(!itIsInitialized) : "Settings already initialized.";

        itsSettingsClasses.add(theSettingsClassName);
    }

    /**
     * Register settings to be initialized after the application initialization.
     */
    public static synchronized void register(BaseDataPersistence thePersistence)
    {
        // After init the callback is wired at once; before that, init wires it.
        if (itIsInitialized)
        {
            Settings.init(thePersistence);
        }
        else
        {
            itsBaseDataPersistences.add(thePersistence);
        }
    }

    /**
     * Register settings to be initialized after the application initialization.
     */
    public static synchronized void register(Setting theSetting)
    {
        // After init the value is read at once; before that, init reads it.
        if (itIsInitialized)
        {
            try
            {
                theSetting.initFromConfiguration();
            } catch (APIException theEx)
            {
                Log.log(theEx);
            }
        }
        else
        {
            itsSettings.add(theSetting);
        }
    }

    private static void init(BaseDataPersistence thePersistence)
    {
        Class aClass = thePersistence.getBaseDataClass();

        // There is one callback per BaseData class, shared by all its persistences, so the
        // dispatcher registers each class only once.
        BaseDataPersistence.Callback aCallback = itsCallbacks.get(aClass.getName());

        if (aCallback == null)
        {
            aCallback = new BaseDataPersistence.Callback();
            itsCallbacks.put(aClass.getName(), aCallback);

            try
            {
                CallbackDispatcher.getDefault().register(aClass, aCallback);
            }
            catch (Throwable theThrowable)
            {
                Log.log(ApplicationMessages.EXCEPTION, theThrowable);
            }
        }

        aCallback.add(thePersistence);
    }

    /**
     * Initialize all the settings in the application.
     */
    public static synchronized void init()
    {
        if (itIsInitialized)
        {
            return;
        }

        // Load all classes
        try
        {
            // Registered classes are loaded first, so the settings they define are registered
            // before the loop below initializes them.
            for (int i = 0, n = itsSettingsClasses.size(); i < n; i++)
            {
                Util.classForName(itsSettingsClasses.get(i), true);
            } // for
            // An exception skips the remaining classes and the clear, and is only logged.
            itsSettingsClasses.clear(); // no future use
        }
        catch (Throwable theThrowable)
        {
            Log.log(ApplicationMessages.EXCEPTION, theThrowable);
        }

        try
        {
            // Initialize all the classes
            for (int i = 0, n = itsSettings.size(); i < n; i++)
            {
                try
                {
                    itsSettings.get(i).initFromConfiguration();
                }
                catch (Throwable theThrowable)
                {
                    Log.log(ApplicationMessages.EXCEPTION, theThrowable);
                }
            } // for
            // An exception in one setting is only logged; the remaining settings are still initialized.
            itsSettings.clear(); // no future use
        }
        catch (Throwable theThrowable)
        {
            Log.log(ApplicationMessages.EXCEPTION, theThrowable);
        }

        // Register all the callbacks
        for (int i = 0, n = itsBaseDataPersistences.size(); i < n; i++)
        {
            init(itsBaseDataPersistences.get(i));
        }

        // Register the callbacks for the ProductSetting
        ProductSettingPersistence.init();
        // The flag is set last; from now on register calls act at once instead of queuing.
        itIsInitialized = true;
    }

    //--------------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------------

    private static boolean itIsInitialized;

    /**
     * The classes that can have settings.
     */
    private static final List<String> itsSettingsClasses = new ArrayList<String>();
    /**
     * A list with all the settings values.
     */
    private static final List<Setting> itsSettings = new ArrayList<Setting>();
    /**
     * A list with the settings created from BaseData fields.
     */
    private static final List<BaseDataPersistence> itsBaseDataPersistences = new ArrayList<BaseDataPersistence>();

    /**
     * BaseData callbacks that store their settings.
     */
    private static final Map<String,BaseDataPersistence.Callback> itsCallbacks = Collections.synchronizedMap(new HashMap<String,BaseDataPersistence.Callback>());
}
