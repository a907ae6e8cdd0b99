/*
 * Numeric display type codes for nodes, services and vendor products, held as boxed Integer
 * constants. Each one is built with new Integer, so each is a separate object: compare with equals
 * or intValue, never with ==. DisplayType's migration maps retired codes onto these values, and
 * its isSet treats 0 and AUTO_DISCOVERY as unset.
 */
package com.ixderio;

public interface DisplayTypeConstants
{
	/**
	 * The generic kinds use small values from 0x01 to 0x21; some values such as 0x04, 0x07 and
	 * 0x0D to 0x0F are not assigned.
	 */
	public static final Integer		APPSVR = new Integer(0x01);
	public static final Integer		BPM_ENGINE = new Integer(0x02);
	public static final Integer		SYSTEM_OF_RECORD = new Integer(0x03);
	/**
	 * 5 is where the retired code 0 is sent by DisplayType's migration.
	 */
	public static final Integer		PORTAL = new Integer(0x05);
	/**
	 * 6 is one of the two values DisplayType.isSet reports as unset.
	 */
	public static final Integer		AUTO_DISCOVERY = new Integer(0x06);
	public static final Integer		APP = new Integer(0x08);
	public static final Integer		SERVICEGROUP = new Integer(0x09);
	public static final Integer		DB = new Integer(0x0A);
	public static final Integer		MAIL = new Integer(0x0B);
	public static final Integer		FTP = new Integer(0x0C);
	public static final Integer		SERVICE = new Integer(0x10);
	public static final Integer		ACCESSPOINT = new Integer(0x11);
	public static final Integer		PROCESS = new Integer(0x12);
	public static final Integer		TABLE = new Integer(0x13);
	public static final Integer		STANDALONE = new Integer(0x14);
	public static final Integer		ESB_SERVICE = new Integer(0x15); // First class service
	public static final Integer		OP = new Integer(0x18);
	public static final Integer		CALLBACK = new Integer(0x19);
	public static final Integer		PAGE_OP = new Integer(0x1A);
	public static final Integer		STEP = new Integer(0x1B);
	public static final Integer		GROUP = new Integer(0x1C);
	public static final Integer		PACKAGEGROUP = new Integer(0x1D);
	/**
	 * Listed out of numeric order: SAVVION_PROCESS is 0x1F (31) and SAVVION_PERFORMER is 0x1E
	 * (30).
	 */
	public static final Integer		SAVVION_PROCESS = new Integer(0x1F);
	public static final Integer		SAVVION_PERFORMER = new Integer(0x1E);
	public static final Integer		SAVVION_STEP = new Integer(0x20);
	public static final Integer		REST_SERVICE = new Integer(0x21); 
    
	/**
	 * Platform and vendor codes run from 0x78 (120) to 0x8C (140).
	 */
	public static final Integer		APPLIANCE = new Integer(0x78);
	public static final Integer		SECURITY_GATEWAY = new Integer(0x79);
	public static final Integer		ESB = new Integer(0x7A);
	public static final Integer		BROKER = new Integer(0x7B);
	/**
	 * 0x7C (124) is where the retired codes 4 and 401 are migrated.
	 */
	public static final Integer		IXDERIO = new Integer(0x7C);
	
	/**
	 * 0x7D (125) is where the retired code 65285 is migrated.
	 */
	public static final Integer		SONIC = new Integer(0x7D);
	public static final Integer		LOMBARDI = new Integer(0x7E);
	public static final Integer		TIBCO = new Integer(0x7F);
	
	public static final Integer		SAP_NETWEAVER = new Integer(0x80);
	public static final Integer		IONA_ARTIX = new Integer(0x81);
	public static final Integer		HP_SYSTINET = new Integer(0x82);
	public static final Integer		CISCO_REACTIVITY = new Integer(0x83);
	/**
	 * 0x84 (132) is where the retired codes 302 to 304 are migrated.
	 */
	public static final Integer		IBM_DATAPOWER = new Integer(0x84);
	
	public static final Integer		MESSAGING = new Integer(0x85);
    public static final Integer		GENERIC_NODE = new Integer(0x86);
	
    public static final Integer		INTERNET_GROUPING = new Integer(0x87);
    /**
     * 0x88 (136) is where the retired codes 200 to 202 are migrated, and BEA_WEBLOGIC at 0x89
     * (137) is where 100 to 103 go.
     */
    public static final Integer		MICROSOFT = new Integer(0x88);
    public static final Integer		BEA_WEBLOGIC = new Integer(0x89);
    public static final Integer		BEA_AQUALOGIC = new Integer(0x8A);
    
    public static final Integer		SAVVION_BPM = new Integer(0x8B);
	public static final Integer     PEGA = new Integer(0x8C);
	
	/**
	 * Larger product codes: 0x12D is 301 and JBOSS's 0x1F5 is 501.
	 */
	public static final Integer		IBM_WEBSPHERE = new Integer(0x12D);
	public static final Integer		JBOSS = new Integer(0x1F5);
	public static final Integer		OAS = new Integer(0x226); // 0x226 = 550 as in "Oracle Application Server"
	
	/**
	 * 0x258 is 600; the codes from here through WMB (0x2B3, 691) climb in small steps.
	 */
	public static final Integer		TOMCAT = new Integer(0x258); 
	public static final Integer		FUJITSU = new Integer(0x262);
	public static final Integer		LAYER7 = new Integer(0x276);
	public static final Integer		WEBMETHODS = new Integer(0x280);
	public static final Integer		WEBMETHODS_PKG = new Integer(0x281);
	public static final Integer		XBROKER = new Integer(0x28A);
	
	/**
	 * 0x294 to 0x297 are 660 to 663.
	 */
	public static final Integer		IXDERIO_DIAGNOSTICS = new Integer(0x294);
	public static final Integer		IXDERIO_TEAM_SERVER = new Integer(0x295);
	public static final Integer		IXDERIO_WORKSPACE = new Integer(0x296);
	public static final Integer		IXDERIO_LOADCHECK = new Integer(0x297);
	
	public static final Integer		GLASSFISH_APP_SERVER = new Integer(0x29E);

	/**
	 * 0x2A8 to 0x2AF are 680 to 687, and the ABL codes continue at 688 to 690.
	 */
	public static final Integer		OPEN_EDGE_NODE = new Integer(0x2A8);
	public static final Integer		OPEN_EDGE_APPLICATION = new Integer(0x2A9);
	public static final Integer		OPEN_EDGE_BATCH_CLIENT = new Integer(0x2AA);
	public static final Integer		OPEN_EDGE_SONIQMQ_ADAPTER = new Integer(0x2AB);
	public static final Integer		OPEN_EDGE_SERVICE_ADAPTER = new Integer(0x2AC);
	public static final Integer		OPEN_EDGE_WEBSPEED = new Integer(0x2AD);
	public static final Integer		OPEN_EDGE_APP_SERVER = new Integer(0x2AE);
	public static final Integer		OPEN_EDGE_INTERNET_ADAPTER = new Integer(0x2AF);
	
	public static final Integer		ABL_DATABASE = new Integer(0x2B0);
	public static final Integer		ABL_TABLE = new Integer(0x2B1);
	public static final Integer		ABL_OPERATION = new Integer(0x2B2);
	
	public static final Integer		WMB = new Integer(0x2B3);
	
	/**
	 * The high band starts at 0xFF00 (65280) and sits above every other code here.
	 */
	public static final Integer		QUEUE = new Integer(0xFF00);
	public static final Integer		AGGREGATE = new Integer(0xFF01);


	/* The following DisplayTypes are historic, and only match the numerical values,
	 * not the semantics.
	 * Never renumber, or change the semantics of any of these constants
	 * without backwards compatibility issues.
	 */
	public static final Integer		FOLDER = new Integer(0xFF02);
	public static final Integer		DOCUMENT = new Integer(0xFF03); // All messages: SOAP, SAG Native, etc.
	public static final Integer		NO_PEER = new Integer(0xFF04);
	/**
	 * 0xFF05 (65285) matches a retired code in DisplayType, so migration always turns this value
	 * into SONIC (0x7D).
	 */
	public static final Integer		SAG_MESSAGE = new Integer(0xFF05); // Obsolete: DISPLAY_TYPE_SOAPSTATION better now
	public static final Integer		TOPIC = new Integer(0xFF06);
	/**
	 * 0xFF80 is 65408, apart from the 0xFF00 to 0xFF06 run.
	 */
	public static final Integer		ACTIVE_DOCUMENT = new Integer(0xFF80);
	public static final Integer 	WATCHDOG = new Integer(0xFF81);
}
