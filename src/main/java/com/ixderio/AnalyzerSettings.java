/*
 * Declares the analyzer uplink settings as interface constants that sit next to those inherited
 * from AnalyzerCommonSettings. Each constant is built by a fluent chain on a BooleanSetting or
 * IntegerSetting: it names the shared uplink group and a description, binds a property key through
 * PersistentProperty or SystemProperty (sometimes with a default), and may add a unit, a lower
 * bound, or the ReadOnly or DoNotReplicate flags. Nothing here reads the values; code elsewhere
 * references the constants.
 */
package com.ixderio;

import com.ixderio.settings.BooleanSetting;
import com.ixderio.settings.Group;
import com.ixderio.settings.IntegerSetting;

/** Settings of the analyzer uplink.
 */
public interface AnalyzerSettings extends AnalyzerCommonSettings
{
	/**
	 * Every setting below passes this group to its constructor, so they are all listed together
	 * under a label made of the product display name followed by " Uplink".
	 */
	Group LGA_UPLINK_GROUP = new Group(ProductInfo.PRODUCT_NAME_LGA_DISPLAY +  " Uplink");

	BooleanSetting OPEN_AGENT_PORT = new BooleanSetting(LGA_UPLINK_GROUP,
		"Force the binary socket uplink port open.")
		.PersistentProperty("com.ixderio.lg.agent.uplink.OpenPort");
	/**
	 * The default of -1 is a sentinel that stands for the provisioned port, so MinValue is -1
	 * rather than 0 to keep the sentinel legal; any value of 0 or more is an explicit port.
	 */
	IntegerSetting UPLINK_PORT = new IntegerSetting(LGA_UPLINK_GROUP,
		"Specify the port that the analyzer opens to receive binary events from the interceptors. A value of -1 will use the value that is provisioned from the managing server (normally: 4848).")
		.PersistentProperty("com.ixderio.lg.agent.uplink.Port", -1)
		.MinValue(-1)
		.DoNotReplicate();
	/**
	 * Only a persistent key is bound and no default value is given here, unlike the port setting
	 * above.
	 */
	BooleanSetting UPLINK_ALLOW_REMOTE_CONNECTIONS = new BooleanSetting(LGA_UPLINK_GROUP,
		"True if the uplink socket should be opened to allow remote connections or only local ones.")
		.PersistentProperty("com.ixderio.lg.agent.uplink.allowRemoteConnections");
	BooleanSetting DUMP_IL_FUNCTIONS = new BooleanSetting(LGA_UPLINK_GROUP,
		"Dump the IL functions using a JavaScript-like syntax.")
		.SystemProperty("com.ixderio.lg.agent.uplink.dumpILFunctions");
	/**
	 * The value is in milliseconds with a default of 60000, so the file is touched once a minute;
	 * MinValue(1000) keeps the interval at one second or more.
	 */
	IntegerSetting TOUCH_CONFIG_INTERVAL = new IntegerSetting(LGA_UPLINK_GROUP,
		"Touch the uplink.cfg file every.")
		.SystemProperty("com.ixderio.lg.agent.touchConfigInterval", 60000)
		.Unit("ms")
		.MinValue(1000);
	BooleanSetting WRITE_IP = new BooleanSetting(LGA_UPLINK_GROUP,
		"Write the agent IP address instead of the host name to the uplink file.")
		.PersistentProperty("com.ixderio.lg.agent.writeIP");
	/**
	 * Bound to a system property with no default given here and marked ReadOnly, unlike the other
	 * settings in this group.
	 */
	IntegerSetting DECODE_KEY = new IntegerSetting(LGA_UPLINK_GROUP,
		"Force the decode key used in the Uplink.cfg")
		.SystemProperty("com.ixderio.lg.agent.key")
		.ReadOnly();
	/**
	 * Bound to a persistent key, while the neighbouring ignore-events and IL-dump switches use
	 * system properties.
	 */
	BooleanSetting UPLINK_DISABLE_NOTIFY_BYTE = new BooleanSetting(LGA_UPLINK_GROUP,
		"Disable writing notification bytes.")
		.PersistentProperty("com.ixderio.lg.agent.uplink.disableNotify");
	BooleanSetting IGNORE_AGENT_EVENTS = new BooleanSetting(LGA_UPLINK_GROUP,
		"Ignore all agent events. Typically used when benchmarking interceptors (i.e. when this switch is on, the analyzer takes minimal CPU).")
		.SystemProperty("com.ixderio.lg.agent.uplink.ignoreAgentEvents");

	/**
	 * This and the next three switches are persistent debug keys, grouped under the
	 * XMLAgentEventServlet and XMLAgentEventParser key prefixes.
	 */
	BooleanSetting DEBUG_XML_AGENT_EVENT_SERVLET_PAYLOAD = new BooleanSetting(LGA_UPLINK_GROUP,
		"Debug XML agent event servlet payload")
		.PersistentProperty("com.ixderio.lg.agent.XMLAgentEventServlet.debugPayload");
	BooleanSetting DEBUG_XML_AGENT_EVENT_SERVLET_COUNT = new BooleanSetting(LGA_UPLINK_GROUP,
		"Debug XML agent event servlet count")
		.PersistentProperty("com.ixderio.lg.agent.XMLAgentEventServlet.debugCount");
	BooleanSetting DEBUG_XML_AGENT_EVENT_PARSER_DISABLE_PARSER_ELEMENTS = new BooleanSetting(LGA_UPLINK_GROUP,
		"Debug XML agent event parser - disable element processing")
		.PersistentProperty("com.ixderio.lg.agent.XMLAgentEventParser.disableParserElements");
	BooleanSetting DEBUG_XML_AGENT_EVENT_PARSER_DISABLE_RECORDS = new BooleanSetting(LGA_UPLINK_GROUP,
		"Debug XML agent event parser - disable adding FDR records")
		.PersistentProperty("com.ixderio.lg.agent.XMLAgentEventParser.disableRecords");


}
