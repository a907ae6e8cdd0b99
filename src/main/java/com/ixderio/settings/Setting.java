package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.settings.event.ChangeEvent;
import com.ixderio.settings.event.IChangeListener;

import java.io.IOException;
import java.io.Writer;

/**
 * Base class for all settings (product settings, parameter settings).
 */
public abstract class Setting extends Widget
{
    public Setting(Group theParent, String theName)
    {
        super(theParent, theName);

        // A setting must belong to a group.
        if (theParent == null)
        {
            throw new NullPointerException();
        }

        // These are two ids from the global counter, unique across all widgets, naming this
        // setting's hidden old-value field and its new-value field.
        itsOldValueID = getNextID();
        itsNewValueID = getNextID();

        // Replication stays on unless DoNotReplicate is called.
        itMustReplicate = true; // Settings replicated BY DEFAULT
    }

    final void _setValue(IPostbackContext thePostbackContext)
    {
        // Read-only settings ignore postbacks, even when the request carries their fields.
        if(itIsReadOnly)
        {
            // Should never post backs into a ReadOnly setting
            return;
        }
        String anOldValue = thePostbackContext.getParameter(_getOldValueID());
        String aNewValue = thePostbackContext.getParameter(_getNewValueID());

        // When neither field is present, the setting was not on the posted form and is left alone.
        if ((anOldValue != null) || (aNewValue != null))
        {
            try
            {
                _setValue(thePostbackContext, anOldValue, aNewValue);
            }
            catch (APIException ex)
            {
                // APIException is logged and not rethrown.
                Log.log(ApplicationMessages.EXCEPTION, ex);
            }
        }
    }

    public final boolean isReplicable()
    {
        return itMustReplicate;
    }

    protected final boolean isReadOnly()
    {

        return itIsReadOnly;
    }

    protected final String _getOldValueID()
    {
        // Example: id 7 gives "feature_7".
        return "feature_" + Integer.toString(itsOldValueID);
    }

    protected final String _getNewValueID()
    {
        return "feature_" + Integer.toString(itsNewValueID);
    }

    protected abstract void _setValue(IPostbackContext thePostbackContext, String theOldValue, String theNewValue) throws APIException;
    protected abstract void _setRawValue(Object theValue);
    protected abstract void initFromSystemProperty();
    protected abstract void initFromConfiguration() throws APIException;

    protected void doPersistentProperty(Class<? extends BaseData> theClass, String thePropertyName, String theKeyID, Object theDefaultValue)
    {
        // The default is assigned before registering, because after Settings.init registration
        // reads the configuration at once and may fall back to it.
        itsDefaultValue = theDefaultValue;
        itsPersistence = new BaseDataPersistence(theClass, thePropertyName, theKeyID, this);
        Settings.register(this);
    }

    final void generateDescription(Writer out) throws IOException
    {
        out.write("<table style='width:100%'><tr><td style='width:5em;vertical-align:top'>");

        if (itsPersistence != null)
        {
            out.write("[<i>Persisted</i>] ");
        }
        else
        {
            out.write("[<i>Transient</i>] ");
        }
        
        out.write("</td><td style='padding-right:50px'>");
        out.write(getName());

        if (itsDefaultValue != null)
        {
            out.write("<br><b>Default = ");
            if (itsDefaultValue instanceof Boolean)
            {
                out.write(((Boolean)itsDefaultValue).booleanValue() ? "On" : "Off");
            }
            else
            {
                out.write(escapeHtml(itsDefaultValue.toString()));
            }
            out.write("</b>.");
        }

        out.write("</td><td style='width:25%;vertical-align:top;text-align:right'>");
        if (itsSystemPropertyName != null)
        {
            out.write("<i>(");
            out.write(itsSystemPropertyName);
            out.write(")</i>");
        }

        out.write("</td></tr></table>");
    }

    /**
     * Returns the name of the property to access the underlying property (-D... system property or name in the ProductSetting table).
     */
    final String getSystemPropertyName()
    {
        return itsSystemPropertyName;
    }

    abstract void generateWidget(Writer out) throws IOException;

    //-------------

    protected final void generateHiddenInput(Writer out, String theValue) throws IOException
    {
        // A null value writes no hidden field, so the postback sees no old value.
        if (theValue != null)
        {
            out.write("<input type=hidden value='");
            out.write(escapeHtml(theValue));
            out.write("' name='");
            out.write(_getOldValueID());
            out.write("'>");
        }
    }

    /**
     * Escapes the characters that have a meaning in HTML text and attribute values; null stays
     * null.
     */
    public static String escapeHtml(String theValue)
    {
        if (theValue == null)
        {
            return null;
        }
        // Escapes the five characters that start markup or end a quoted attribute, so the result
        // fits single- or double-quoted attributes and element text.
        StringBuilder aBuilder = new StringBuilder(theValue.length());
        for (int i = 0; i < theValue.length(); i++)
        {
            char aChar = theValue.charAt(i);
            switch (aChar)
            {
                case '&':  aBuilder.append("&amp;");  break;
                case '<':  aBuilder.append("&lt;");   break;
                case '>':  aBuilder.append("&gt;");   break;
                case '"':  aBuilder.append("&quot;"); break;
                case '\'': aBuilder.append("&#39;");  break;
                default:   aBuilder.append(aChar);
            }
        }
        return aBuilder.toString();
    }

    protected final void setSystemProperty(String thePropertyName)
    {
        // The name must be set before initFromSystemProperty, which reads it.
        itsSystemPropertyName = thePropertyName;
        initFromSystemProperty();
    }

    protected final void setReadOnly(boolean theIsReadOnly)
    {
        itIsReadOnly = theIsReadOnly;
    }

    protected final void setPersistentProperty(String thePropertyName)
    {
        itsSystemPropertyName = thePropertyName;
        // The persistence is built after the name is set, because its constructor registers the
        // setting under that name.
        itsPersistence = new ProductSettingPersistence(this);
        // The system property is read now and the persisted value later in initFromConfiguration,
        // so a persisted value wins when present; after Settings.init, register reads it at once.
        initFromSystemProperty();
        Settings.register(this);
    }

    //=== Change Event Notification ===

    /**
     * The listeners. They are not persisted.
     */
    private IChangeListener[] itsListeners;

    /**
     * Adds a listener on the setting.
     */
    public final synchronized void addListener(IChangeListener theListener)
    {
        IChangeListener[] aList = null;

        // Copy-on-write: a new array replaces the old, so fireStateChanged can iterate without
        // locking. The same listener added twice is notified twice.
        IChangeListener[] anOldList = itsListeners;
        if (anOldList == null)
        {
            aList = new IChangeListener[]{ theListener };
        }
        else
        {
            // Just add the listener to the list.
            int anOldListSize = anOldList.length;
            aList = new IChangeListener[anOldListSize + 1];
            System.arraycopy(anOldList, 0, aList, 0, anOldListSize);
            aList[anOldListSize] = theListener;
        } // else

        itsListeners = aList;
    }

    protected final boolean hasChangeEventListeners()
    {
        return (itsListeners != null) && (itsListeners.length > 0);
    }

    /**
     * Internal mechanism to fire an event when the value of the setting has changed.
     * This method should be called once you have updated the value of the setting to take the change into account.
     */
    protected final void fireStateChanged(ChangeEvent theChangeEvent)
    {
        // The field is read once, so listeners added during the loop miss this event.
        IChangeListener[] aList = itsListeners;
        if (aList == null)
        {
            return;
        }

        int aLength = aList.length;
        for (int i = 0; i < aLength; i++)
        {
            aList[i].valueChanged(theChangeEvent);
        } // for
    }


    //-------------
    protected ISettingPersistence itsPersistence;  // How the value is stored, or null for none
    protected String itsSystemPropertyName;      // The name of the java system property to use, or null for none


    protected boolean itIsReadOnly;

    private int itsNewValueID; // The ID used by the HTML form to locate the new value.
    private int itsOldValueID; // The ID used by the HTML form to locate the old value.
    //--------------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------------
    protected boolean itMustReplicate; // Must this setting replicate or not
    protected Object itsDefaultValue;
}
