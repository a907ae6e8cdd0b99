package com.ixderio.settings;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.config.Property;

import java.util.Collection;
import java.util.List;

/**
 * A persisted setting record. Its key is KEYID_PREFIX followed by the setting's system property
 * name.
 */
public class ProductSetting extends Property
{

    @SuppressWarnings("serial")
    public static class VectorOf extends TypedVector
    {
        public VectorOf()                            { super();           }
        public VectorOf(int theInitialCapacity)      { super(theInitialCapacity);  }
        public VectorOf(Collection theCollection)    { super(theCollection);       }

        public ProductSetting typedGet(int theIndex) { return (ProductSetting)get(theIndex); }
    }

    //--------------------------------------------------------------------------------
    // CONSTRUCTORS
    //--------------------------------------------------------------------------------

    public ProductSetting()
    {
        // Every instance is marked published, including the no-replicate subclass.
        _setIsPublished(true);              // Settings are published
    }
    
    //--------------------------------------------------------------------------------
    // IMPLEMENTATION

    protected void subValidate(List<APIException> theErrors) throws APIException
    {
        // No constraints on ProductSetting
    }

    //--------------------------------------------------------------------------------
    // STATIC
    //--------------------------------------------------------------------------------

    /**
     * Computes the keyID of the ProductSetting.
     */
    public static String computeKeyID(String theName)
    {
        // Example: "timeout" gives "ProductSetting-timeout".
        return KEYID_PREFIX + theName;
    }

    /**
     * Returns the name of the setting. This is the name of the business object, minus the prefix used as a marker.
     */
    public String _getSystemPropertyName()
    {
        // This is the inverse of computeKeyID. It drops as many characters as the prefix has
        // without checking them; a key shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        return getKeyID().substring(KEYID_PREFIX.length());
    }

    /**
     * Returns the name of the setting from the business object ID. This is the name of the business object, minus the prefix used as a marker.
     */
    static String _getSystemPropertyName(String theKeyID)
    {
        // This is the same prefix removal as the instance method, for callers that only have the
        // key, such as a delete callback.
        return theKeyID.substring(KEYID_PREFIX.length());
    }
    
    //--------------------------------------------------------------------------------
    // CONSTANTS
    //--------------------------------------------------------------------------------

    /**
     * Prefix used in the keyID of ProductSettings.
     */
    public static final String KEYID_PREFIX = "ProductSetting-";

    //--------------------------------------------------------------------------------
    // DEPENDENCIES
    
    /*
     * Table to declare the dependency order between this data type and other data types.
     */
    static public final Class[] DEPENDENCIES = new Class[]
    {
        ProductSettingNoReplicate.class,                            // Special version deriving from this version
    };
}
