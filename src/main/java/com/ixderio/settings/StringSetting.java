package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.config.BaseData;
import com.ixderio.settings.event.ChangeEvent;

import java.io.IOException;
import java.io.Writer;

public class StringSetting extends Setting
{
    //=== USE (code you would write once configuration is complete) ========

    public final String _getValue()
    {
        return itsValue;
    }

    //=== DEFINITION (builder-style code for setting configuration) ========

    public StringSetting(Group theParent, String theName)
    {
        super(theParent, theName);
    }


    // ----------- builder methods (they return the instance) --------------

    /**
     * Defines the system property associated to this setting.
     */
    public final StringSetting SystemProperty(String thePropertyName)
    {
        setSystemProperty(thePropertyName);

        return this;
    }

    /**
     * Defines the default value and the system property of this setting.
     */
    public final StringSetting SystemProperty(String thePropertyName, String theDefaultValue)
    {
        // The default must be set first, because setSystemProperty reads the property right away.
        itsDefaultValue = theDefaultValue;
        setSystemProperty(thePropertyName);

        return this;
    }

    /**
     * The setting is persisted in the product setting table.
     * The name is <b>theName</b>.
     * There is no default value.
     */
    public final StringSetting PersistentProperty(String theName)
    {
        // With no default, a missing or cleared value stays null.
        return PersistentProperty(theName, null);
    }

    /**
     * The setting is persisted in the product setting table.
     * The name is <b>theName</b>.
     */
    public final StringSetting PersistentProperty(String theName, String theDefaultValueWhenNull)
    {
        // The default must be set first, because setPersistentProperty reads the system property
        // right away.
        itsDefaultValue = theDefaultValueWhenNull;
        setPersistentProperty(theName);
        return this;
    }

    /**
     * Defines BaseData Field where the value needs to be stored.
     */
    public final StringSetting PersistentProperty(Class<? extends BaseData> theClass, String thePropertyName, String theKeyID, String theDefaultValueWhenNull)
    {
        // If a default value is specified, the value is initialized here right away.
        if (theDefaultValueWhenNull != null)
        {
            // The value is assigned now, so it holds before Settings.init reads the persisted
            // value.
            itsValue = theDefaultValueWhenNull;
        } // if

        doPersistentProperty(theClass, thePropertyName, theKeyID, theDefaultValueWhenNull);
        return this;
    }


    /**
     * This method defines that this setting should not replicate 
     * to other nodes in the cluster. Default behavior
     * is that settings will replicate.
     */
    public final StringSetting DoNotReplicate()
    {
        itMustReplicate = false;
        return this;
    }

    public final StringSetting ReadOnly()
    {
        setReadOnly(true);
        return this;
    }

    public final StringSetting InputControlWidth(int theValue)
    {
        // Widths of 1 or less are ignored, and the width stays 30.
        if (theValue > 1)
        {
            itsInputControlWidth = theValue;
        } // if

        return this;
    }

    public final StringSetting InputControlHeight(int theValue)
    {
        // A height above 1 renders a textarea; values of 1 or less are ignored, keeping a
        // single-line input.
        if (theValue > 1)
        {
            itsInputControlHeight = theValue;
        } // if

        return this;
    }

    /**
     * The parent is unused; the constructor has already attached the setting to its group.
     */
    public final StringSetting addTo(Group theParent)
    {
        return this;
    }

    //=== USE (code you would write once configuration is complete) ========

    public final void setValue(String theValue) throws APIException
    {
        if (itsPersistence != null)
        {
            // Whatever the persistence returns replaces the requested value.
            theValue = (String)itsPersistence.saveValue(theValue);
        } // if

        _setRawValue(theValue); // we know the type is correct
    }

    /**
     * Initializes the setting from the value of the system property.
     */
    protected final void initFromSystemProperty()
    {
        // A set property replaces the default, so a later reset through null restores the property
        // value, not the builder default.
        String aValue = System.getProperty(itsSystemPropertyName);

        if (aValue != null)
        {
            itsDefaultValue = aValue;
        }

        // This is null when neither a property nor a default exists.
        itsValue = (String)itsDefaultValue; // we know the type is correct
    }

    /**
     * Initializes the setting from the value of the persistence.
     */
    protected final void initFromConfiguration() throws APIException
    {
        if (itsPersistence != null)
        {
            String aValue = (String)(itsPersistence.readValue());

            // Unlike LongSetting, a missing persisted value keeps the current value.
            if (aValue != null)
            {
                itsValue = aValue;
            }
        }
    }

    protected final void _setValue(IPostbackContext thePostbackContext, String theOldValue, String theNewValue) throws APIException
    {
        // Blank and missing new values are treated alike.
        if (BaseUtil.isBlank(theNewValue))
        {
            theNewValue = null;
        }

        // With no old value, only a non-blank new value counts as a change. Otherwise any
        // difference does. Example: old "a" and new "" call setValue(null), which resets to the
        // default.
        if (theOldValue == null)
        {
            if (theNewValue == null)
            {
                return;
            } // if
        } // if
        else
        {
            if (theOldValue.equals(theNewValue))
            {
                return;
            }
        }

        // Something has changed, take it into account
        setValue(theNewValue);
    }

    protected final synchronized void _setRawValue(Object theValue)
    {
        String aNewValue = (String)theValue;

        if (aNewValue == null)
        {
            // Null falls back to the default, which may itself be null.
            aNewValue = (String)itsDefaultValue;
        }

        // Listeners run only on a real change, after itsValue is updated, and while the lock is
        // held.
        boolean aValueHasChanged = !BaseUtil.equals(itsValue, aNewValue);

        itsValue = aNewValue;

        if (aValueHasChanged)
        {
            valueChanged(aNewValue);
        }
    }

    //  ----------- Helper methods for listeners --------------

    protected void valueChanged(String theNewValue)
    {
        if (!hasChangeEventListeners())
        {
            return;
        }

        fireStateChanged(new ChangeEvent(this, theNewValue));
    }

    /**
     * Generates the setting.
     */
    protected final void generateWidget(Writer out) throws IOException
    {
        final String S_TEXTAREA = "<textarea";
        final String S_TEXTAREA_CLOSE_TAG = "</textarea>";

        String aValue = itsValue;

        if (isReadOnly())
        {
            if (aValue != null)
            {
                out.write(escapeHtml(aValue));
            }
        }
        else
        {
            // The hidden field holds the rendered value for comparison on postback.
            generateHiddenInput(out, aValue);

            // Normal input type text if height is set to 1 or less
            if (itsInputControlHeight > 1)
            {
                // textarea
                out.write(S_TEXTAREA);
                out.write(" cols=\"");
                out.write(String.valueOf(itsInputControlWidth));
                out.write("\" rows=\"");
                out.write(String.valueOf(itsInputControlHeight));
                out.write("\" name=\"");
                out.write(_getNewValueID());
                out.write("\">");

                // Element contents
                if (aValue != null)
                {
                    // Escaping keeps text such as "</textarea>" inside the element.
                    out.write(escapeHtml(aValue));
                }

                out.write(S_TEXTAREA_CLOSE_TAG);
            }
            else
            {
                // Cols coincides with the size of the text input
                out.write("<input type=text size=\"");
                out.write(String.valueOf(itsInputControlWidth));
                out.write("\" name=\"");
                out.write(_getNewValueID());
                out.write("\" value=\"");

                if (aValue != null)
                {
                    // Escaping keeps a quote from ending the value attribute.
                    out.write(escapeHtml(aValue));
                }
                out.write("\"> ");
            } // else height <= 1
        } // else is not readonly
    }
    //-----------------------------------
    private String itsValue;
    private int itsInputControlWidth = 30;
    private int itsInputControlHeight = 1;
}
