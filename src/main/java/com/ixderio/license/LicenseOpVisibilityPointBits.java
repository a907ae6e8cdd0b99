package com.ixderio.license;

/**
 * Contains constants that define the bit offsets for operational visibility point license keys.
 */
public class LicenseOpVisibilityPointBits {

    // type hint 

    public static final char TYPE_HINT = 'V';

    // license bits values
    public static final int VERSION_BIT            = 90;  public static final int VERSION_SIZE = 8; public static final int VERSION = 1;

    // boolean bits
    public static final int DIAGNOSTICS_EMBEDDED_BIT    = VERSION_BIT + VERSION_SIZE + 0;

    /**
     * The diagnostics bit is 90 + 8 = 98, directly after the 8-bit version field. Every offset
     * must stay below 150.
     */
    public static final int KEY_TOTAL_SIZE = 150;


}
