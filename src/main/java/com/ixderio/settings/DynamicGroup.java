package com.ixderio.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * DynamicGroup maintains a cache of settings that may be dynamically 
 * created by other code using concrete methods.
 * 
 */
public class DynamicGroup extends Group
{
	/** Dynamic group cache with setting name key. */
	private Map itsSettingsCache = new HashMap();
	
	/**
	 * These flags apply to every setting that createSetting builds; the one-argument constructor
	 * leaves all of them false.
	 */
	private boolean itsPersistedState;
	private boolean itsReadOnlyState;
	private boolean itsSystemProperty;
	
	// Setting types.
	
	private static final int BOOLEAN_SETTING = 1;
	/**
	 * Type codes used only inside this class; any other code makes createSetting return null.
	 */
	private static final int STRING_SETTING  = 2;
	private static final int LONG_SETTING    = 3;
	private static final int INTEGER_SETTING = 4;

	/**
	 * Constructs a <code>DynamicGroup</code> instance.
	 * 
	 * @param theTitle group title
	 */
	public DynamicGroup(String theTitle)
	{
		super(theTitle);
	}

	/**
	 * Constructs a <code>DynamicGroup</code> instance with all dynamic 
	 * settings having the same properties.
	 * 
	 * @param theTitle group title
	 * @param isPersisted true if all settings are persisted
	 * @param isReadOnly true if all settings are read-only
	 * @param isSystemProperty true if all settings are system properties
	 */
	public DynamicGroup(
	    String  theTitle,
	    boolean isPersisted,
		boolean isReadOnly,
		boolean isSystemProperty)
	{
		this(theTitle);

		itsPersistedState  = isPersisted;
		itsReadOnlyState   = isReadOnly;
		itsSystemProperty  = isSystemProperty;
	}
	
	/**
	 * Adds a setting to this group's settings cache.
	 * 
	 * @param theSetting setting
	 * @return the new setting
	 */
	public Setting addSetting(Setting theSetting)
	{
		if (theSetting == null)
		{
			throw new IllegalArgumentException("Null setting");
		}
		
		// The setting's own group is not changed here; only the name-keyed cache is updated.
		addToCache(theSetting);
		
		return theSetting;
	}
    
    /**
     * Finds a dynamic boolean setting. If not found, a default setting is
     * created.
     * 
     * @param theName setting name
     * 
     * @return BooleanSetting instance
     */
    public BooleanSetting getBooleanSetting(String theName)
    {
        return (BooleanSetting) getSettingOrCreate(theName, BOOLEAN_SETTING);
    }
	
    /**
     * Finds a dynamic integer setting. If not found, a default setting is
     * created.
     * 
     * @param theName setting name
     * 
     * @return IntegerSetting instance
     */
    public IntegerSetting getIntegerSetting(String theName)
    {
        return (IntegerSetting) getSettingOrCreate(theName, INTEGER_SETTING);
    }
	
	/**
	 * Finds a dynamic Long setting. If not found, a default setting is
	 * created.
     * 
	 * @param theName setting name
	 * 
	 * @return LongSetting instance
	 */
	public LongSetting getLongSetting(String theName)
	{      
        return (LongSetting) getSettingOrCreate(theName, LONG_SETTING);
	}
    
    /**
     * Finds a dynamic String setting. If not found, a default setting is
     * created.
     * 
     * @param theName setting name
     * 
     * @return StringSetting instance
     */
    public StringSetting getStringSetting(String theName)
    {
        return (StringSetting) getSettingOrCreate(theName, STRING_SETTING);
    }
        
	/**
	 * Every cache access and every creation locks this group instance itself.
	 */
	private Object getMonitor()
	{
		return this;
	}
    
    private Setting getSettingOrCreate(String theName, int theSettingType)
    {
        Setting setting = getFromCache(theName);
                
        if (setting == null)
        {
            setting = createSetting(theName, theSettingType);
            
            if (setting == null)
            {
                // Reached only when createSetting returns null, which happens for an unknown type
                // code; the message carries the numeric code.
                StringBuffer buf = new StringBuffer(255);
                
                synchronized(buf)
                {
                    buf.append("Unable to create the setting: ").append(theName);
                    buf.append(" for type: ").append(theSettingType);
                    throw new NullPointerException(buf.toString());
                }
            }
        }
        
        return setting;
    }
	
    /**
     * Adds a setting to the cache.
     * 
     * @param theSetting setting instance
     */
	private void addToCache(Setting theSetting)
	{
		synchronized (getMonitor())
		{
			// Keyed by setting name; a second setting with the same name replaces the first in the
			// cache.
			getSettingsCache().put(theSetting.getName(), theSetting);
		}
	}
	
	/**
	 * Retrieve the setting from the cache.
     * 
	 * @param theSettingName setting name
	 * @return setting instance, null if not found
	 */
	private Setting getFromCache(String theSettingName)
	{
		Setting result;
		
		synchronized (getMonitor())
		{
			result = (Setting) getSettingsCache().get(theSettingName);
		}
		
		return result;
	}
	
	/**
	 * Returns the dynamic settings cache.
	 * 
	 * @return settings cache
	 */
	private Map getSettingsCache()
	{
		return itsSettingsCache;
	}

	/**
	 * Creates a default instance of this setting.
     * 
	 * @param theSettingName setting name
	 * @param theSettingType setting type
     * 
	 * @return setting instance, <code>null</code> if the setting could not be 
     * created
	 */
	private Setting createSetting(String theSettingName, int theSettingType)
	{
		// addToCache takes the same monitor again, which Java allows because monitors are
		// reentrant.
		synchronized (getMonitor())
		{
			Setting result = getFromCache(theSettingName);
			
			if (result != null)
			{
				return result;
			}
			
			// There is no default branch, so unknown types leave result null.
			switch (theSettingType)
			{
				case BOOLEAN_SETTING:
					result = new BooleanSetting(this, theSettingName);
					break;
					
				case LONG_SETTING:
					result = new LongSetting(this, theSettingName);
					break;
					
				case STRING_SETTING:
					result = new StringSetting(this, theSettingName);
					break;
					
				case INTEGER_SETTING:
					result = new IntegerSetting(this, theSettingName);
					break;
			}				
			
			if (result == null)
			{
				return null;
			}
			else if (itsSystemProperty)
			{
				// The system property name is the setting name. Order applied: system property,
				// then read-only, then persistence, then caching.
				result.setSystemProperty(theSettingName);
			}
			
			if (itsReadOnlyState)
			{
				result.setReadOnly(true);
			}

			if (itsPersistedState)
			{
				result.setPersistentProperty(theSettingName);
			}

			addToCache(result);
			
			return result;
		}
	}
}
