package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.settings.event.ChangeEvent;

import java.io.IOException;
import java.io.Writer;

/**
 * A boolean setting whose default value is <code>false</code>.
 * 
 */
public class BooleanSetting extends Setting
{
	/**
	 * Held as a primitive, so it is never null; null inputs are mapped to the default in
	 * _setRawValue.
	 */
	private boolean itsValue;

	/**
	 * Constructs a new <code>BooleanSetting</code> object.
	 * 
	 * @param theGroup group for which this setting belongs
	 * @param theTitle title for this setting
	 */
	public BooleanSetting(Group theGroup, String theTitle)
	{
		super(theGroup, theTitle);
 
		itsDefaultValue = Boolean.FALSE;
	}

	/**
	 * Convenience method to determine if this boolean's current value is 
     * <code>true</code>.
	 * 
	 * @return <code>true</code> if currently <code>true</code>, 
     * <code>false</code> otherwise
	 */
	public final boolean isTrue()
	{
		return itsValue;
	}

	/**
	 * Fluent interface. Returns self after assigning the system property.
	 * 
	 * @param thePropertyName system property
	 * 
	 * @return this built setting
	 */
	public final BooleanSetting SystemProperty(String thePropertyName)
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
	public final BooleanSetting SystemProperty(String thePropertyName, boolean theDefaultValue)
	{
		// initFromSystemProperty falls back to itsDefaultValue when the property is unset, so the
		// default is assigned before the property name.
		itsDefaultValue = new Boolean(theDefaultValue);
		
		setSystemProperty(thePropertyName);

		return this;
	}

	/**
	 * Fluent interface. Returns self after assigning the persistent property
     * with a default value of <code>false</code>.
     * 
     * @param thePropertyName property element
     *     
     * @return this built setting
	 */
	public final BooleanSetting PersistentProperty(String thePropertyName)
	{
		return PersistentProperty(thePropertyName, false);
	}
	
    /**
     * Fluent interface. Returns self after assigning the persistent property
     * and its default value.
     * 
     * @param thePropertyName property element
     * @param theDefaultValue default value
     *     
     * @return this built setting
     */
    public final BooleanSetting PersistentProperty(String thePropertyName, boolean theDefaultValue)
    {
        // The default is stored first; initFromConfiguration uses it when nothing is persisted.
        setDefaultValue(theDefaultValue);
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
	public final BooleanSetting PersistentProperty(
        Class theBaseDataClass,
	    String thePropertyName,
		String theKeyID,
		Boolean theDefaultValue)
	{
		// A null default leaves the current value as it is, but the null is still passed on.
		if (theDefaultValue != null)
		{
			itsValue = theDefaultValue.booleanValue();
		}

		doPersistentProperty(theBaseDataClass, thePropertyName, theKeyID, theDefaultValue);
		
		return this;
	}

	/**
	 * Fluent interface. Does not automatically distribute changes to peers.
	 * 
	 * @return this built setting
	 */
	public final BooleanSetting DoNotReplicate()
	{
		itMustReplicate = false;

		return this;
	}
    
    /**
     * Fluent interface. Sets the setting to read-only mode with widget 
     * rendering to indicate as such.
     * 
     * @return this built setting
     */
    public final BooleanSetting ReadOnly()
    {
        setReadOnly(true);

        return this;
    }
	
	/**
	 * Used for fluent interface.
	 * 
	 * @param theGroup the group to add the boolean to
	 * @return this built setting
	 */
	public final BooleanSetting addTo(Group theGroup)
	{
		// The argument is not used; the group a setting belongs to comes from its constructor.
		return this;
	}

	/**
	 * Sets the new value for this boolean and fires event notification to
	 * subscribers.
	 * 
	 * @param theValue a boolean primitive
	 * 
	 * @throws APIException if a persistence error occurs
	 */
	public final void setValue(boolean theValue)
		throws APIException
	{
		setValue(theValue ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Sets the new value for this boolean and fires event notification to
	 * subscribers.
	 * 
	 * @param theValue the value
	 * 
	 * @throws APIException if a persistence error occurs
	 */
	public final void setValue(Boolean theValue)
		throws APIException
	{
        if (itsPersistence != null)
        {
            // The value returned by persistence replaces the argument, so memory matches what was
            // stored.
            theValue = (Boolean) itsPersistence.saveValue(theValue);
        }
        
		_setRawValue(theValue);
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#initFromSystemProperty()
	 */
	protected final void initFromSystemProperty()
	{
		// Reset default value.
		
		String currValue = System.getProperty(itsSystemPropertyName);
		
		if (currValue != null)
		{
			// Only the exact lowercase string "true" gives TRUE; "TRUE" or "yes" give FALSE.
			itsDefaultValue = "true".equals(currValue) ? Boolean.TRUE : Boolean.FALSE;
		}

		// The current value is reset even when the property is absent, in which case the default
		// is used.
		itsValue = ((Boolean) itsDefaultValue).booleanValue();
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#initFromConfiguration()
	 */
	protected final void initFromConfiguration()
		throws APIException
	{
        // Without persistence the value set from the system property or the default is kept.
        if (itsPersistence != null)
        {
            Boolean value = (Boolean) itsPersistence.readValue();

            if (value == null)
            {
                itsValue = ((Boolean) itsDefaultValue).booleanValue();
            }
            else
            {
                itsValue = value.booleanValue();
            }
        }
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#_setValue(com.ixderio.settings.IPostbackContext,java.lang.String,java.lang.String)
	 */
	protected final void _setValue(
		IPostbackContext theContext,
		String            theOldValue,
		String            theNewValue)
		throws APIException
	{
		// new Boolean(String) ignores case, so "TRUE" gives true and "on" gives false. A missing
		// old or new value always calls setValue; a null new value ends up as the default.
		Boolean newValue = theNewValue == null ? null : new Boolean(theNewValue);
		
		// Only set new value if there is a change.
		
		if (theOldValue == null ||
            newValue == null ||
			newValue.booleanValue() != new Boolean(theOldValue).booleanValue())
		{
			setValue(newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#_setRawValue(java.lang.Object)
	 */
	protected final synchronized void _setRawValue(Object theBooleanValue)
	{
        // Can be called internally with Boolean or via callback with 
		// a BaseData Boolean value.
        
		boolean theValue = theBooleanValue == null ? 
            (itsDefaultValue == null ? false : ((Boolean) itsDefaultValue).booleanValue()) :
            ((Boolean) theBooleanValue).booleanValue();
        
		// Null maps to the default, or false if there is none. Example: default TRUE, current
		// false, null input gives true and fires an event.
		boolean fireEvent = theValue != itsValue;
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
    protected void valueChanged(boolean theValue)
    {
        // No event object is built when nobody listens.
        if (!hasChangeEventListeners())
        {
            return;
        }
        
        fireStateChanged(new ChangeEvent(this, theValue? Boolean.TRUE : Boolean.FALSE));        
    }

	/* (non-Javadoc)
	 * @see com.ixderio.settings.Setting#generateWidget(java.io.Writer)
	 */
	final void generateWidget(Writer theWriter)
		throws IOException
	{
		boolean isOn = isTrue();
        boolean isReadOnly = isReadOnly();

        theWriter.write("<nobr>");
        
        // Read-only widgets get no hidden old value, and their disabled radios are not submitted
        // by the browser, so no postback reaches them.
        if (!isReadOnly)
        {
                // Submit the old value along with the new one.
                
                generateHiddenInput(theWriter, isOn ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        }
        
		// On
		
		theWriter.write("<input type=radio value='true' id='");
        theWriter.write(_getNewValueID());
        
		// Both radios share one name, so only the checked one is submitted; the _on/_off id
		// suffixes let each label target its own button.
		theWriter.write("_on' name=\"");
        theWriter.write(_getNewValueID());
		theWriter.write("\"");
			
		if (isOn)
		{
			theWriter.write(" CHECKED");
		}
		
		if (isReadOnly)
		{
			theWriter.write(" DISABLED");
		}
		
		theWriter.write("><label style='padding-left:4px' for='");
        theWriter.write(_getNewValueID());
		theWriter.write("_on'>On</label> &nbsp;&nbsp;&nbsp;");
		
		// Off
		
		theWriter.write("<input type=radio value='false' id='");
        theWriter.write(_getNewValueID());
        
		theWriter.write("_off' name=\"");
        theWriter.write(_getNewValueID());
		theWriter.write("\"");
		
		if (!isOn)
		{
			theWriter.write(" CHECKED");
		}
		
		if (isReadOnly)
		{
			theWriter.write(" DISABLED");
		}

		theWriter.write("><label style='padding-left:4px' for='");
        theWriter.write(_getNewValueID());
		theWriter.write("_off'>Off</label></nobr>");
	}

	/**
	 * Only the shared Boolean constants are stored as defaults.
	 */
	private void setDefaultValue(boolean theDefaultValue)
	{
		if (theDefaultValue)
		{
			itsDefaultValue = Boolean.TRUE;
		}
		else
		{
			itsDefaultValue = Boolean.FALSE;
		}
	}

}
