/*
 * Defines icon id ranges and maps retired display type codes onto current DisplayTypeConstants
 * values. migrateObsoleteDisplayTypesTo71 switches on the unboxed code, so the retired codes are
 * held as private int constants that can serve as case labels. isSet decides whether a code counts
 * as a real assignment.
 */
package com.ixderio;

public class DisplayType implements DisplayTypeConstants
{
    /**
     * The three icon bands are adjacent and together span the full short range: -32768..4095,
     * 4096..8191 and 8192..32767.
     */
    public static final int ICON_ID_IXDERIO_RESERVED_MIN = Short.MIN_VALUE;  // -32,768
    public static final int ICON_ID_IXDERIO_RESERVED_MAX = 4095;
    public static final int ICON_ID_PARTNER_ALLOCATED_MIN = 4096;
    public static final int ICON_ID_PARTNER_ALLOCATED_MAX = 8191;
    public static final int ICON_ID_FREELY_AVAILABLE_MIN = 8192;
    public static final int ICON_ID_FREELY_AVAILABLE_MAX = Short.MAX_VALUE;	// 32,767

    public static final int ICON_ID_MIN = ICON_ID_IXDERIO_RESERVED_MIN;
    public static final int ICON_ID_MAX = ICON_ID_FREELY_AVAILABLE_MAX;

	private static final int DISPLAY_TYPE_PORTAL_ORIG = 0;

	private static final int DISPLAY_TYPE_SOAPSTATION = 4;

	private static final int DISPLAY_TYPE_WL_PORTAL = 100;
	private static final int DISPLAY_TYPE_WL_SERVER = 101;
	private static final int DISPLAY_TYPE_WLI = 102;
	private static final int DISPLAY_TYPE_WL_LIQUIDDATA = 103;
	private static final int DISPLAY_TYPE_MS_SHAREPOINT = 200;
	private static final int DISPLAY_TYPE_MS_WIN_SERVER = 201;
	private static final int DISPLAY_TYPE_MS_BIZTALK = 202;
	private static final int DISPLAY_TYPE_DATAPOWER_XA35 = 302;
	private static final int DISPLAY_TYPE_DATAPOWER_XS40 = 303;
	private static final int DISPLAY_TYPE_DATAPOWER_XI50 = 304;

	private static final int DISPLAY_TYPE_ASG = 401;
	
	/**
	 * 65285 is 0xFF05, the same value as SAG_MESSAGE, so a SAG_MESSAGE code is migrated to SONIC.
	 */
	private static final int DISPLAY_TYPE_SONICESB_INT = 65285; // See DisplayTypeConstants.SAG_MESSAGE

    // Maps display type codes that are no longer used onto their current equivalents
    public static Integer migrateObsoleteDisplayTypesTo71(Integer aDisplayType)
    {
        // Null stays null rather than failing on unboxing.
        if(aDisplayType == null) return aDisplayType;

        int aValue = aDisplayType.intValue();
        switch(aValue)
        {
        // Old 0 becomes PORTAL (5), so a value isSet treats as unset comes back as set.
        case DISPLAY_TYPE_PORTAL_ORIG: return PORTAL;
        // Code 4 and code 401 both become IXDERIO (0x7C, 124).
        case DISPLAY_TYPE_SOAPSTATION: return IXDERIO;

    	// The four codes 100 to 103 all collapse to BEA_WEBLOGIC (0x89, 137).
    	case DISPLAY_TYPE_WL_PORTAL: return BEA_WEBLOGIC;
    	case DISPLAY_TYPE_WL_SERVER: return BEA_WEBLOGIC;
    	case DISPLAY_TYPE_WLI: return BEA_WEBLOGIC;
    	case DISPLAY_TYPE_WL_LIQUIDDATA: return BEA_WEBLOGIC;

    	case DISPLAY_TYPE_MS_SHAREPOINT: return MICROSOFT;
    	case DISPLAY_TYPE_MS_WIN_SERVER: return MICROSOFT;
    	case DISPLAY_TYPE_MS_BIZTALK: return MICROSOFT;
        
    	case DISPLAY_TYPE_DATAPOWER_XA35: return	IBM_DATAPOWER;
    	case DISPLAY_TYPE_DATAPOWER_XS40: return	IBM_DATAPOWER;
    	case DISPLAY_TYPE_DATAPOWER_XI50: return	IBM_DATAPOWER;

    	case DISPLAY_TYPE_ASG: return	IXDERIO;

    	case DISPLAY_TYPE_SONICESB_INT: return	SONIC;
    	}
        
        // Any code with no case is returned as the same Integer object, so current codes pass
        // through unchanged.
        return aDisplayType;
    }

    public static boolean isSet(Integer aDisplayType)
    {
        if(aDisplayType == null) return false;
        return isSet(aDisplayType.intValue());
    }

    public static boolean isSet(int aDisplayType)
    {
        // 0 and AUTO_DISCOVERY (6) count as unset; for example, 5 returns true and 6 returns
        // false.
        if(aDisplayType == 0) return false;
        if(aDisplayType == AUTO_DISCOVERY.intValue()) return false;

        return true;
    }
}
