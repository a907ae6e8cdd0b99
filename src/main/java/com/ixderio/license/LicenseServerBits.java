/*
 * Constants that place fields inside a decoded server license key: an eight-bit version field at
 * bit 90, a two-bit server type right after it, then boolean flags, plus one type-hint character
 * for each server type.
 */
package com.ixderio.license;

/**
 * Contains constants that define the bit offsets for server license keys.
 */
public class LicenseServerBits {

    // type hints 

    public static final char TYPE_HINT_SOA_OPS_SERVER = 'S';
    public static final char TYPE_HINT_APE_SERVER     = 'A';
    public static final char TYPE_HINT_CSO_SERVER     = 'C';
    public static final char TYPE_HINT_BASIC_SERVER   = 'B';

    // license bits values
    public static final int VERSION_BIT            =  90;  public static final int VERSION_SIZE     =  8; public static final int VERSION = 1;
    /**
     * The type starts where the version ends, 90 + 8 = 98, so it fills bits 98 and 99, and those
     * two bits hold exactly the four values 0 to 3 below.
     */
    public static final int SERVER_TYPE_BIT        = VERSION_BIT + VERSION_SIZE + 0; public static final int SERVER_TYPE_SIZE =  2;

    // enum(es) bits & values
    public static final int SERVER_TYPE_SOA_OPS = 0; 
    public static final int SERVER_TYPE_APE     = 1; 
    public static final int SERVER_TYPE_CSO     = 2; 
    public static final int SERVER_TYPE_BASIC   = 3; 

    // boolean bits
    public static final int GOVERNANCE_BIT              = SERVER_TYPE_BIT         + SERVER_TYPE_SIZE                                                  + 0;
    /**
     * The flags follow the type field: governance sits at 98 + 2 = 100 and diagnostics embedded at
     * 101.
     */
    public static final int DIAGNOSTICS_EMBEDDED_BIT    = SERVER_TYPE_BIT         + SERVER_TYPE_SIZE                                                  + 1;

    public static final int KEY_TOTAL_SIZE = 150;

}
