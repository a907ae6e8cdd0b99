package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.Enum;
import com.ixderio.config.BaseData;
import com.ixderio.settings.event.ChangeEvent;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Enum setting.
 * 
 * @param <C> com.ixderio.Enum subclass
 * 
 */
public class EnumSetting<C extends Enum>
    extends Setting
{
    /**
     * May be null; value() and generateWidget then use the default.
     */
    private C itsValue;
    
    /**
     * Constructs a new instance of this class.
     * 
     * @param theGroup group for which this setting belongs
     * @param theTitle title for this setting
     * @param theDefault default value
     */
    public EnumSetting(Group theGroup, String theTitle, C theDefault)
    {
        super(theGroup, theTitle);

        itsDefaultValue = theDefault;
        // Checked only when assertions are enabled; several methods call
        // itsDefaultValue.getClass(), so a null default fails there otherwise.
        assert itsDefaultValue != null;
    }
    
    /**
     * Returns the current Enum value.
     * 
     * @return com.ixderio.Enum value
     */
    public C value()
    {
        if (itsValue == null)
        {
            return (C) itsDefaultValue;
        }

        return itsValue;
    }
    
    /**
     * Fluent interface. Returns self after assigning the system property.
     * 
     * @param thePropertyName system property
     * @return this built setting
     */
    public final EnumSetting<C> SystemProperty(String thePropertyName)
    {
        setSystemProperty(thePropertyName);
        return this;
    }
        
    /**
     * Fluent interface. Returns self after assigning the persistent property.
     * 
     * @param thePropertyName property
     * @return this built setting
     */
    public final EnumSetting<C> PersistentProperty(String thePropertyName)
    {
        setPersistentProperty(thePropertyName);
        return this;
    }
    
    /**
     * Fluent interface. Returns self after assigning the persistent property. 
     * The persistent property input is delegated to the 
     * doPersistentProperty method.
     * 
     * @param theBaseDataClass BaseData class
     * @param thePropertyName BaseData property
     * @param theKeyID BaseData key
     * @param theDefaultValue default value
     * @return this built setting
     */
    public final EnumSetting<C> PersistentProperty(Class<? extends BaseData> theBaseDataClass,
                                                     String thePropertyName,
                                                     String theKeyID,
                                                     C      theDefaultValue)
    {
        // A non-null argument replaces the default value.
        if (theDefaultValue != null)
        {
            itsDefaultValue = theDefaultValue;
        }
        
        doPersistentProperty(theBaseDataClass, thePropertyName, theKeyID, itsDefaultValue);

        return this;
    }

    /**
     * Fluent interface. Toggle flag to indicate that this setting should not 
     * be distributed to all servers in the peer group.
     * 
     * @return this built setting
     */
    public final EnumSetting<C> DoNotReplicate()
    {
        itMustReplicate = false;
        return this;
    }
    
    /**
     * Used to set the Enum setting at runtime and fire events on those
     * that have subscribed to change notification.
     * 
     * @param theValue com.ixderio.Enum value
     * 
     * @throws APIException if a persistence exception occurs
     */
    public final void setValue(Enum theValue)
        throws APIException
    {
        if (itsPersistence != null)
        {
            theValue = (Enum) itsPersistence.saveValue(theValue);
        }
        
        _setRawValue(theValue);
    }
        
    /* (non-Javadoc)
     * @see com.ixderio.settings.Setting#initFromSystemProperty()
     */
    protected final void initFromSystemProperty()
    {
        String currValue = System.getProperty(itsSystemPropertyName);
        
        if (currValue != null)
        {
            // Parsed against the runtime class of the current default, so that class decides which
            // strings are accepted.
            itsDefaultValue = (C) Enum.fromString(itsDefaultValue.getClass(), currValue);
        }
        
        // The current value is reset to the default whether or not the property was set.
        itsValue = (C) itsDefaultValue;
    }
    
    /* (non-Javadoc)
     * @see com.ixderio.settings.Setting#initFromConfiguration()
     */
    protected final void initFromConfiguration()
        throws APIException
    {
        if (itsPersistence != null)
        {
            Enum value = (Enum) itsPersistence.readValue();

            if (value == null)
            {
                itsValue = (C) itsDefaultValue;
            }
            else
            {
                itsValue = (C) value;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ixderio.settings.Setting#_setValue(com.ixderio.settings.IPostbackContext,java.lang.String,java.lang.String)
     */
    protected final void _setValue(IPostbackContext theContext,
                                   String            theOldValue,
                                   String            theNewValue)
        throws APIException
    {
        // The change test below compares constants by reference (!=), not with equals.
        C newValue = theNewValue == null ? null : (C) Enum.fromString(itsDefaultValue.getClass(), theNewValue);
        
        // Only set new value if there is a change.
        
        if (theOldValue == null ||
            newValue == null ||
            (C) Enum.fromString(itsDefaultValue.getClass(), theOldValue) != newValue)
        {
            setValue(newValue);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixderio.settings.Setting#_setRawValue(java.lang.Object)
     */
    protected final synchronized void _setRawValue(Object theEnumValue)
    {
        // Can be called internally with Enum or via callback with 
        // a BaseData Enum value.
        
        boolean fireEvent = theEnumValue != itsValue;
        // Unlike the boolean and integer settings, null is stored as given rather than replaced by
        // the default, and the event fires with that null; value() still reports the default.
        itsValue = (C) theEnumValue;
        
        if (fireEvent)
        {
            valueChanged(itsValue);
        }
    }

    /**
     * Event handler that is only called when the state has actually changed. 
     * By default, an event is fired only if there are listeners.
     * 
     * @param theValue the new value
     */
    protected void valueChanged(Enum theValue)
    {
        if (!hasChangeEventListeners())
        {
            return;
        }
        
        fireStateChanged(new ChangeEvent(this, theValue));        
    }

    /* (non-Javadoc)
     * @see com.ixderio.settings.Setting#generateWidget(java.io.Writer)
     */
    protected final void generateWidget(Writer theWriter)
        throws IOException
    {
        // A null current value is displayed as the default.
        Enum value = itsValue == null ? (Enum) itsDefaultValue : itsValue;
        String str = value.toString();
        
        if (isReadOnly())
        {
            // Read-only mode writes plain text and no form field; no hidden old-value input is
            // written in either mode.
            theWriter.write(str);
            theWriter.write(" ");
        }
        else 
        {
            String id = _getNewValueID();
            
            theWriter.write("<select name='");
            theWriter.write(id);
            theWriter.write("'  id='");
            theWriter.write(id);
            theWriter.write("'>");
    
            // Options list every value of the current value's class; the one that is the same
            // reference as the current value is marked SELECTED.
            Iterator itor = Enum.getValues(value.getClass()).iterator();
            
            while (itor.hasNext())
            {
                Enum enumValue = (Enum) itor.next();
                str = enumValue.toString();
                
                theWriter.write("<option  value='");
                theWriter.write(str);
                theWriter.write("' ");
                
                if (value == enumValue)
                {
                    theWriter.write(" SELECTED");
                }
                
                theWriter.write(">");
                theWriter.write(str);
                theWriter.write("</option>");
            }
            
            theWriter.write("</select>");
        }
    }
}
