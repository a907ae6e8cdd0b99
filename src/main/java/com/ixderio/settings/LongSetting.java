package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.settings.event.ChangeEvent;

import java.io.IOException;
import java.io.Writer;

/**
 * A setting where the value is a <b>long</b> (Long).
 */
public class LongSetting extends Setting
{
    /**
     * Returns the current value of the <b>long</b> setting.
     * This function is not synchronized. If you are concerned that 
     * the value retrieval should occur in a synchronized manner,
     * you need to perform the synchronization yourself (synchronize
     * on the setting itself).
     */
    public final long _getValue()
    {
        // Values below the minimum read back as the minimum, but the stored value is left as is.
        // Example: with minimum 5 and stored 2, this returns 5.
        if (itsValue < itsMinValue)
        {
            return itsMinValue;
        } // if

        return itsValue;
    }

    //=== DEFINITION (builder-style code for setting configuration) ========

    /**
     * Starts a <b>long</b> ("numeric") setting.
     */
    public LongSetting(Group theParent, String theName)
    {
        super(theParent, theName);
        // The default is 0 until a builder method replaces it. It is boxed because the base class
        // holds defaults as Object.
        itsDefaultValue = new Long(0);
        // With Long.MIN_VALUE as the minimum, the clamp in _getValue never applies until MinValue
        // is called.
        itsMinValue = java.lang.Long.MIN_VALUE;
    }

    // ----------- builder methods (they return the instance) --------------

    /**
     * Defines the system property associated to this setting.
     */
    public final LongSetting SystemProperty(String thePropertyName)
    {
        setSystemProperty(thePropertyName);
        return this;
    }

    /**
     * Defines the default value and the system property of this setting.
     */
    public final LongSetting SystemProperty(String thePropertyName, long theDefaultValue)
    {
        // The default must be set first, because setSystemProperty reads the property right away
        // and falls back to this default.
        itsDefaultValue = new Long(theDefaultValue);
        setSystemProperty(thePropertyName);
        return this;
    }

    /**
     * Defines the persistent property associated to this setting.
     * Default value will be 0.
     */
    public final LongSetting PersistentProperty(String thePropertyName)
    {
        return PersistentProperty(thePropertyName, 0);
    }

    /**
     * Defines the default value and the persistent property of this setting.
     */
    public final LongSetting PersistentProperty(String thePropertyName, long theDefaultValue)
    {
        // The default must be set first, because setPersistentProperty reads the system property
        // right away using this default.
        itsDefaultValue = new Long(theDefaultValue);
        setPersistentProperty(thePropertyName);
        return this;
    }

    /**
     * A null default leaves the current value untouched, and the setting then has no default.
     */
    public final LongSetting PersistentProperty(Class theClass, String thePropertyName, String theKeyID, Long theDefaultValue)
    {
        // If a default value is specified, the value is initialized here right away.
        if (theDefaultValue != null)
        {
            itsValue = theDefaultValue.longValue();
        } // if

        doPersistentProperty(theClass, thePropertyName, theKeyID, theDefaultValue);
        return this;
    }

    /**
     * This method defines that this setting should not replicate 
     * to other nodes in the cluster. Default behavior
     * is that settings will replicate.
     */
    public final LongSetting DoNotReplicate()
    {
        // This only matters at the next save, since saveValue picks the record class from this
        // flag each time.
        itMustReplicate = false;
        return this;
    }

    public final LongSetting ReadOnly()
    {
        setReadOnly(true);
        return this;
    }
    
       
    public final LongSetting addTo(Group theParent)
    {
        // The parent is unused; the constructor has already attached the setting to its group.
        return this;
    }

    /**
     * Adds the unit of measure at the end of the widget.
     */
    public final LongSetting Unit(String theUnit)
    {
        itsUnit = theUnit;
        return this;
    }


    /**   
     * Defines the minimum value of the <b>long</b>, and enables range
     * checking.
     * 
     */
    public final LongSetting MinValue(int theMinValue)
    {
        // The int widens to long, so a minimum below Integer.MIN_VALUE cannot be set here.
        itsMinValue = theMinValue;
        return this;
    }

    //=== USE (code you would write once configuration is complete) ========

    /**
     * Sets the value of the setting.
     */
    public final void setValue(long theValue) throws APIException
    {
        setValue(new Long(theValue));
    }

    /**
     * Sets the value of the setting.
     */
    public final void setValue(Long theValue) throws APIException
    {
        if (itsPersistence != null)
        {
            // Whatever the persistence returns replaces the requested value, so the setting holds
            // what was actually stored.
            theValue = (Long)itsPersistence.saveValue(theValue);
        } // if

        _setRawValue(theValue); // we know the type is correct
    }

    /**
     * Initializes the setting from the value of the system property.
     */
    protected final void initFromSystemProperty()
    {
        // Long.getLong returns the default when the property is missing or not a valid number, and
        // the result becomes the new default. Example: a default of 10 and a property of "abc"
        // give 10.
        Long aValue = Long.getLong(itsSystemPropertyName, ((Long)itsDefaultValue).longValue());
        itsDefaultValue = aValue;
        itsValue = aValue.longValue();
    }

    /**
     * Initializes the setting from the value of the persistence.
     */
    protected final void initFromConfiguration() throws APIException
    {
        if (itsPersistence != null)
        {
            Long aValue = (Long)itsPersistence.readValue();
            if (aValue == null)
            {
                // A missing persisted value resets to the default, unlike StringSetting, which
                // keeps its current value.
                itsValue = ((Long)itsDefaultValue).longValue();
            }
            else
            {
                itsValue = aValue.longValue();
            } // else
        } // if
    }

    protected final void _setValue(IPostbackContext thePostbackContext, String theOldValue, String theNewValue) throws APIException
    {
        // Blank text becomes null, which resets the setting to its default. Non-numeric text
        // throws NumberFormatException.
        Long aNewValue = BaseUtil.isBlank(theNewValue) ? null : new Long(theNewValue);
              
        // A missing old field or a blank new value always goes to setValue. Otherwise only a
        // numeric difference does, so "007" against "7" counts as unchanged.
        if ((theOldValue == null) || (aNewValue == null) || (Long.parseLong(theOldValue) != aNewValue.longValue()))
        {
            // Something has changed, take it into account
            setValue(aNewValue);
        } // if
    }

    protected final synchronized void _setRawValue(Object theValue)
    {
        long aNewValue;
        if (theValue == null)
        {
            // Null restores the default, or 0 when there is none.
            aNewValue = itsDefaultValue == null ? 0 : ((Long)itsDefaultValue).longValue();
        }
        else
        {
            aNewValue = ((Long)theValue).longValue();
        } // if

        // Listeners run only on a real change, after itsValue is updated, and while this setting's
        // lock is held.
        boolean aValueHasChanged = (aNewValue != itsValue);
        
        itsValue = aNewValue;

        if (aValueHasChanged)
        {
            valueChanged(aNewValue);
        }
    }

    //  ----------- Helper methods for listeners --------------

    protected void valueChanged(long theNewValue)
    {
        if (!hasChangeEventListeners())
        {
            return;
        }

        fireStateChanged(new ChangeEvent(this, new Long(theNewValue)));
    }
    
    protected final void generateWidget(Writer out) throws IOException
    {
        String aStringValue = java.lang.Long.toString(itsValue);

        if (isReadOnly())
        {
            out.write(aStringValue);
            out.write(" ");
        }
        else
        {
            out.write("<nobr>");
            // The hidden field carries the rendered value so the postback can tell whether the
            // user edited it.
            generateHiddenInput(out, aStringValue);
            out.write("<input type=text size=15 name=\"");
            out.write(_getNewValueID());
            out.write("\" value=\"");
            out.write(aStringValue);
            out.write("\"> ");
        } // else

        if (itsUnit != null)
        {
            out.write(itsUnit);
        }
    }

    //--------------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------------

    private long itsValue;
    private long itsMinValue;
    private String itsUnit;
}
