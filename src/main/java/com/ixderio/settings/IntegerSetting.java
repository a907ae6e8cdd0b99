package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.config.BaseData;
import com.ixderio.settings.event.ChangeEvent;

import java.io.IOException;
import java.io.Writer;

/**
 * Visual setting for an integer value.
 * 
 */
public class IntegerSetting extends Setting
    implements IIntegerSetting
{
    private int itsValue;
    private int itsMinValue;
	private String itsUnit;
    
    /**
     * Constructs a new instance of this class.
     * 
     * @param theGroup group for which this setting belongs
     * @param theTitle title for this setting
     */
    public IntegerSetting(Group theGroup, String theTitle)
    {
		super(theGroup, theTitle);
        itsDefaultValue = new Integer(0);
		// Integer.MIN_VALUE means no lower bound takes effect.
		itsMinValue = Integer.MIN_VALUE;
    }

	/* (non-Javadoc)
	 * @see com.ixderio.settings.IIntegerSetting#_getValue()
	 */
	public final int _getValue()
	{
		// The minimum applies only when reading; the stored value is untouched. Example: minimum
		// 10, stored 3 gives 10 here, while the widget still shows 3.
		return itsValue < itsMinValue ? itsMinValue : itsValue;
	}

	/**
	 * Fluent interface. Returns self after assigning the system property.
	 * 
	 * @param thePropertyName system property
	 * @return this built setting
	 */
	public final IntegerSetting SystemProperty(String thePropertyName)
	{
		setSystemProperty(thePropertyName);

		return this;
	}

	/**
	 * Fluent interface. Returns self after assigning the system property with a 
     * default value.
     * 
     * @param thePropertyName system property
     * @param theDefaultValue the default value
     * 
     * @return this built setting
     * 
     * @see #SystemProperty(String)
	 */
	public final IntegerSetting SystemProperty(String thePropertyName, int theDefaultValue)
	{
		itsDefaultValue = new Integer(theDefaultValue);
		
		setSystemProperty(thePropertyName);

		return this;
	}

	/**
	 * Fluent interface. Returns self after assigning the persistent property
     * with a default value of 0.
     * 
     * @param thePropertyName property 
     * @return this built setting
	 */
	public final IntegerSetting PersistentProperty(String thePropertyName)
	{
		return PersistentProperty(thePropertyName, 0);
	}
	
	/**
	 * Fluent interface. Returns self after assigning the persistent property
     * and its default value.
     * 
     * @param thePropertyName property 
     * @param theDefaultValue default value
     * @return this built setting
	 */
	public final IntegerSetting PersistentProperty(String thePropertyName, int theDefaultValue)
	{
		itsDefaultValue = new Integer(theDefaultValue);
		setPersistentProperty(thePropertyName);

		return this;
	}
	
	/**
	 * Fluent interface. Returns self after assigning the persistent property. 
     * The persistent property input is delegated to the doPersistentProperty 
     * method.
     * 
     * @param theBaseDataClass BaseData class
     * @param thePropertyName BaseData property
     * @param theKeyID BaseData key
     * @param theDefaultValue default value
     *     
     * @return this built setting
     */
	public final IntegerSetting PersistentProperty(
        Class<? extends BaseData> theBaseDataClass,
        String thePropertyName,
		String theKeyID,
		Integer theDefaultValue)
	{
		// A null default leaves the current value as it is.
		if (theDefaultValue != null)
		{
			itsValue = theDefaultValue.intValue();
		}
		
		doPersistentProperty(theBaseDataClass, thePropertyName, theKeyID, theDefaultValue);

		return this;
	}
        
	/**
	 * Fluent interface. Toggle flag to indicate that this integer should not
	 * be automatically replicated to the peer group when it is changed.
	 * 
	 * @return this built setting
	 */
	public final IntegerSetting DoNotReplicate()
	{
		itMustReplicate = false;
		return this;
	}

	/**
	 * Fluent interface. Sets the read-only mode.
	 * 
	 * @return this built setting
	 */
	public final IntegerSetting ReadOnly()
	{
		setReadOnly(true);
		return this;
	}
				
	/**
	 * Used for fluent interface.
	 * 
	 * @param theGroup the group to add the integer to
	 * @return this built setting
	 */
	public final IntegerSetting addTo(Group theGroup)
	{
		return this;
	}

	/**
	 * Optionally add a unit label.
	 * 
	 * @param theUnit unit of measure, e.g. Mb
	 * @return this updated setting
	 */
	public final IntegerSetting Unit(String theUnit)
	{
		itsUnit = theUnit;
		return this;
	}

	/**
	 * Specifies minimum value.
	 * 
	 * @param theMinValue minimum value
	 * @return this built setting
	 */
	public final IntegerSetting MinValue(int theMinValue)
	{
		// Setting a minimum does not change the stored value; it only affects _getValue.
		itsMinValue = theMinValue;
		return this;
	}

    /**
     * Used to set the integer instance and fires events on those that have 
     * subscribed for change notification.
     * 
     * @param theNewValue new value.
     * 
     * @throws APIException if a persistence error occurs
     */
    public final void setValue(int theNewValue)
    	throws APIException
    {
    	setValue(new Integer(theNewValue));
    }

    /**
     * Sets the new value, reset value when input parameter is null, and fires 
     * events on those that have subscribed for change notification.
     * 
     * @param theNewValue new value.
     * 
     * @throws APIException if a persistence error occurs
     */
    public final void setValue(Integer theNewValue)
    	throws APIException
    {
        if (itsPersistence != null)
        {
            // The value returned by persistence replaces the argument.
            theNewValue = (Integer) itsPersistence.saveValue(theNewValue);
        }
        
        _setRawValue(theNewValue);
    }
    
	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#initFromSystemProperty()
	 */
	protected final void initFromSystemProperty()
	{
		// Integer.getInteger decodes the property, so "0x10" gives 16; an unset or unparseable
		// property gives the current default.
		int currValue = Integer.getInteger(itsSystemPropertyName, ((Integer) itsDefaultValue).intValue()).intValue();

		// The result becomes both default and current value, so a later null input resets to the
		// system property value.
		itsDefaultValue = itsValue = new Integer(currValue);
    }
    
    /* (non-Javadoc)
     * @see com.ixderio.settings.Setting#initFromConfiguration()
     */
    protected final void initFromConfiguration()
		throws APIException
	{
        if (itsPersistence != null)
        {
            Integer value = (Integer) itsPersistence.readValue();

            if (value == null)
            {
    		    // Nothing persisted, so the current default is used.
    		    itsValue = ((Integer) itsDefaultValue).intValue();
            }
            else
            {
                itsValue = value.intValue();
            }
        }
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#_setValue(com.ixderio.settings.IPostbackContext,java.lang.String,java.lang.String)
	 */
	protected final void _setValue(
		IPostbackContext  theContext,
		String            theOldValue,
		String            theNewValue)
		throws APIException
	{
        // Blank input becomes null and resets to the default; non-numeric input throws
        // NumberFormatException, as does a non-numeric old value in the test below.
        Integer newValue = BaseUtil.isBlank(theNewValue) ? null : new Integer(theNewValue);
        
		// Only set new value if there is a change.
        
		if (theOldValue == null ||
            newValue == null ||
			Integer.parseInt(theOldValue) != newValue.intValue())
		{
			setValue(newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#_setRawValue(java.lang.Object)
	 */
	protected final synchronized void _setRawValue(Object theIntegerValue)
	{
		boolean fireEvent;
        int theValue;
        
        if (theIntegerValue == null)
        {
            // With no default, null maps to 0.
            theValue = (itsDefaultValue == null ? 0 : ((Integer) itsDefaultValue).intValue()); 
        }
        else
        {
            theValue = ((Integer) theIntegerValue).intValue(); 
        }
        
		// An event fires only when the value actually differs from the previous one.
		fireEvent = theValue != itsValue;
		itsValue = theValue;
		
		if (fireEvent)
		{
			valueChanged(theValue);
		}
    }
    
    /**
     * Event handler that is only called when the state has actually changed. 
     * By default, an event is fired only if there are listeners.
     * 
     * @param theValue the new value
     */
    protected void valueChanged(int theValue)
    {
        if (!hasChangeEventListeners())
        {
            return;
        }
                
        fireStateChanged(new ChangeEvent(this, new Integer(theValue)));        
    }

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#generateWidget(java.io.Writer)
	 */
	protected final void generateWidget(Writer theWriter)
		throws IOException
	{
		// The widget shows the raw stored value, not the clamped _getValue result.
		String str = Integer.toString(itsValue);
        
        if (isReadOnly())
        {
            theWriter.write(str);
            theWriter.write(" ");
        }
        else 
        {
            theWriter.write("<nobr>");
            // The old value is posted alongside the new one so _setValue can skip unchanged input.
            generateHiddenInput(theWriter, str);

            theWriter.write("<input type=text size=15 name=\"");
            theWriter.write(_getNewValueID());
            theWriter.write("\" value=\"");
            theWriter.write(str);
            theWriter.write("\"> ");

        }

		// The unit label follows the value in both read-only and editable modes.
		if (itsUnit != null)
		{
			theWriter.write(itsUnit);
		}
	}
}
