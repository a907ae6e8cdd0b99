/*
 * Fixed set of three license kinds, each with an integer bits value, a display description and a
 * one-letter version id type. The letters match the type hints of the bits classes: 'V' for
 * operational visibility points and 'S' for the SOA ops server. fromLicenseBitsValue finds a kind
 * by its integer, and fromValue and fromString look one up by text through the base Enum class.
 */
package com.ixderio.license;

import com.ixderio.Enum;

/**
 * License types, each with its license bits value, description and license version id type.
 */
public class LicenseType
        extends Enum {

    public static final String _OP_VIS_POINT = "OP_VIS_POINT";
    public static final String _FLEX_POINT   = "FLEX_POINT";
    public static final String _SERVER       = "SERVER";

    public static final LicenseType OP_VIS_POINT = new LicenseType(_OP_VIS_POINT, 1, "Operational Visibility Point", "V");
    public static final LicenseType FLEX_POINT   = new LicenseType(_FLEX_POINT,   2, "Flex Point",                  "F");
    public static final LicenseType SERVER       = new LicenseType(_SERVER      , 0, "Server",                      "S");

    protected int itsLicenseBitsValue;
    protected String  itsDescription;
    protected String  itsLicenseVersionIdType;

    protected LicenseType(String theName, int theLicenseBitsValue, String theDescription, String theLicenseVersionIdType) {

        super(theName);
        itsLicenseBitsValue = theLicenseBitsValue;
        itsDescription = theDescription;
        itsLicenseVersionIdType = theLicenseVersionIdType;
    }

    /**
     * Linear scan over the registered values: 2 gives FLEX_POINT, while a value with no kind, such
     * as 3, gives null instead of an exception.
     */
    public static final LicenseType fromLicenseBitsValue(int theLicenseBitsValue) {

        for (LicenseType aValue : getValues(LicenseType.class)) {
            if (aValue.getLicenseBitsValue() == theLicenseBitsValue) {
                return aValue;
            }
        }
        return null;
    }

    public static final LicenseType fromValue(String str) throws IllegalStateException {
        return (LicenseType) Enum.fromValue(LicenseType.class, str);
    }

    public static final LicenseType fromString(String str) throws IllegalStateException {
        return (LicenseType) Enum.fromString(LicenseType.class, str);
    }

    public int getLicenseBitsValue() {

        return itsLicenseBitsValue;
    }

    public String getDescription() {

        return itsDescription;
    }

    public String getLicenseVersionIdType() {

        return itsLicenseVersionIdType;
    }
}
