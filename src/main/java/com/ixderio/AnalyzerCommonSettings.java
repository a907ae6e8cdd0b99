/*
 * Declares the analyzer-side settings as constants of an interface that extends CommonSettings.
 * Each constant is built by a fluent chain that names its group and help text, binds a property
 * key with PersistentProperty or SystemProperty plus an optional default, and may add a unit, a
 * lower bound through MinValue, or ReadOnly. Groups are declared first and passed into each
 * setting constructor. A setting therefore has to come after its group, since naming a later field
 * in an initializer is an illegal forward reference. Interface fields are implicitly public,
 * static and final, so every constant is shared by all implementers.
 */
package com.ixderio;

import com.ixderio.settings.BooleanSetting;
import com.ixderio.settings.Group;
import com.ixderio.settings.IntegerSetting;
import com.ixderio.settings.LongSetting;
import com.ixderio.settings.StringSetting;

public interface AnalyzerCommonSettings extends CommonSettings {
	
	/**
	 * Only PRESERVE_XML_INFOSET_ENCODING uses this group in this interface.
	 */
	static final Group IF_GROUP = new Group("Information Filtering");
	
	/**
	 * Defaults to true, so unless it is switched off, a filtered XML payload keeps its original
	 * text or fast infoset encoding.
	 */
	static final BooleanSetting PRESERVE_XML_INFOSET_ENCODING = new BooleanSetting(IF_GROUP, "Information filters might change the encoding of XML payloads. This setting indicates " +
			"whether the product must preserve the original encoding of XML payloads (text or fast infoset) after having applied information filters.")
			.PersistentProperty("com.ixderio.informationFiltering.preserveXmlInfosetEncoding", true);

	/**
	 * The group title is ProductInfo.PRODUCT_NAME_LGA_DISPLAY with " Analyzer" appended, so it
	 * follows that constant; most settings in this interface belong to this group.
	 */
	static final Group LGA_ANALYZER_GROUP = new Group(ProductInfo.PRODUCT_NAME_LGA_DISPLAY + " Analyzer");
	static final BooleanSetting DO_NOT_RESOLVE_UNMANAGED_CONSUMERS = new BooleanSetting(LGA_ANALYZER_GROUP, "By turning this on, the analyzer won't make any attempt at doing a DNS lookup " +
					"if the request comes from an unmanaged consumer. You may want to turn this on when DNS lookups are slowing the agent down." ).PersistentProperty("com.ixderio.lg.agent.doNotResolveUnmanagedConsumers");
	/**
	 * Defaults to true; its own text warns that turning it off degrades performance, because
	 * matching then runs again instead of reusing the cached result until the next configuration
	 * change.
	 */
	static final BooleanSetting CACHE_POLICIES = new BooleanSetting(LGA_ANALYZER_GROUP, "When turned on, matching policies is done once and cached until the next configuration change. " +
					"This is mostly a debugging tool and customers should not be tinkering with this setting as it will degrade performance.").PersistentProperty("com.ixderio.lg.agent.cachePolicies", true);
	static final BooleanSetting LOG_MISSING_REQUEST_EVENTS = new BooleanSetting(LGA_ANALYZER_GROUP, "Log reply agent events that have no request agent events.").PersistentProperty("com.ixderio.lg.agent.CAMaster.logMissingRequests");
	static final BooleanSetting EVENT_HOLDER_TRACE_INVALID = new BooleanSetting(LGA_ANALYZER_GROUP, "Trace the events read by EventHolder that are invalid.").PersistentProperty("com.ixderio.lg.agent.eventholder.trace.invalid");
	static final BooleanSetting AUDIT_AGENT_EVENTS = new BooleanSetting(LGA_ANALYZER_GROUP, "Audit agent events in binary (higher performance).").PersistentProperty("com.ixderio.lg.agent.auditAgentEvents");
	/**
	 * Defaults to true and compresses the binary output that AUDIT_AGENT_EVENTS enables.
	 */
	static final BooleanSetting GZIP_AUDIT_AGENT_EVENTS = new BooleanSetting(LGA_ANALYZER_GROUP, "Compress the audited binary agent events (very useful when dealing with large payloads).").PersistentProperty("com.ixderio.lg.agent.auditAgentEventsGZIP", true);
	static final BooleanSetting AUDIT_RAW_AGENT_EVENTS = new BooleanSetting(LGA_ANALYZER_GROUP, "Audit agent events with their payload unfiltered.").PersistentProperty("com.ixderio.lg.agent.auditRawAgentEvents");
	static final BooleanSetting INTERCEPTOR_DEBUG_MODE = new BooleanSetting(LGA_ANALYZER_GROUP, "Put interceptors in debug mode.").PersistentProperty("com.ixderio.interceptor.debug");
	static final BooleanSetting LOG_MISSING_REPLY_EVENTS = new BooleanSetting(LGA_ANALYZER_GROUP, "Log request agent events that have no reply agent events.").PersistentProperty("com.ixderio.lg.agent.CAMaster.logMissingReply");
	static final BooleanSetting DUMP_RECORD_WITH_NO_FLOW_ID = new BooleanSetting(LGA_ANALYZER_GROUP, "Dump FDR records with no flow ID (no logical thread ID).(log level must be DEBUG)" ).PersistentProperty("com.ixderio.lg.agent.dumpRecordWithNoFlowID");
	/**
	 * The default of 30000 ms (30 seconds) bounds the interceptor-to-analyzer delay; no MinValue
	 * is set in the chain.
	 */
	static final LongSetting UPLINK_QUEUE_DELAY = new LongSetting(LGA_ANALYZER_GROUP, "Maximum delay for an agent event to go from the interceptor to the analyzer." ).PersistentProperty("com.ixderio.lg.uplink.queueDelay", 30000).Unit("ms");

	static final BooleanSetting SHOW_DEFAULT_VALUES = new BooleanSetting(LGA_ANALYZER_GROUP, "Whether to show default values when auditing agent events.").PersistentProperty("com.ixderio.lg.AgentEvent.showDefaultValues");
	
	static final BooleanSetting TEST_BEHAVIOR_SERIALIZATION = new BooleanSetting(LGA_ANALYZER_GROUP, "Always serialize deferred actions, even when in memory (i.e. this is a debugging tool).").PersistentProperty("com.ixderio.deferred.serializeWhenMemory");
	/**
	 * Unlike the persistent settings around it, this one is bound with SystemProperty, marked
	 * ReadOnly and given no default.
	 */
	static final StringSetting BRIDGE_CLASS = new StringSetting(LGA_ANALYZER_GROUP, "Bridge class").SystemProperty("com.ixderio.lg.agent.bridgeClass").ReadOnly();
	/**
	 * The default of 0 turns payload dumps off and -1 removes the cap. Any positive value is a
	 * byte limit: 4096, for example, limits each logged payload to 4096 bytes. No MinValue is set.
	 */
	static final IntegerSetting MAX_PAYLOAD_DUMP_SIZE = new IntegerSetting(LGA_ANALYZER_GROUP, "Maximum payload dump size when logging agent events. -1 means no maximum. 0 means no payload dump.").PersistentProperty("com.ixderio.lg.agent.maxPayloadDumpSize", 0).Unit("bytes");
	/**
	 * The local frequency defaults to 5 min. The next constant holds the server-provisioned value,
	 * which defaults to 0, has a floor of 0 and is ReadOnly.
	 */
	static final IntegerSetting FDR_LOG_FREQUENCY = new IntegerSetting(LGA_ANALYZER_GROUP, "Flight Data Recorder Log Frequency").PersistentProperty("com.ixderio.lg.agent.FlightDataRecorder.frequency", 5).Unit("min");
	static final IntegerSetting FDR_LOG_FREQUENCY_SERVER = new IntegerSetting(LGA_ANALYZER_GROUP, "Flight Data Recorder log frequency as defined on the server and provisioned to this agent."  ).PersistentProperty("com.ixderio.lg.agent.FlightDataRecorder.frequency.server", 0).MinValue(0).Unit("min").ReadOnly();
	
	/**
	 * With the default of 5000, reaching the threshold closes calls until 4000 remain, which is
	 * 80% of 5000. MinValue 1 keeps the limit positive.
	 */
	static final IntegerSetting MAX_OPEN_CALLS = new IntegerSetting(LGA_ANALYZER_GROUP, 
			"The maximum number of open calls to track in memory. If this threshold is reached, calls will be closed in order to bring the value down to 80%, thus freeing up memory.").PersistentProperty("com.ixderio.lg.agent.CallAccumulator.max", 5000).MinValue(1);
	/**
	 * Defaults to 0 with a floor of 0; CA_LOG_FREQUENCY_SERVER below is the server-provisioned
	 * counterpart, also defaulting to 0.
	 */
	static final IntegerSetting CA_LOG_FREQUENCY = new IntegerSetting(LGA_ANALYZER_GROUP, "Call Accumulator Log Frequency").PersistentProperty("com.ixderio.lg.agent.CallAccumulator.frequency", 0).MinValue(0).Unit("min");
	static final IntegerSetting CA_LOG_FREQUENCY_SERVER = new IntegerSetting(LGA_ANALYZER_GROUP, "Call Accumulator Log Frequency as defined on the server and provisioned to this agent."  ).PersistentProperty("com.ixderio.lg.agent.CallAccumulator.frequency.server", 0).MinValue(0).Unit("min");
	static final IntegerSetting MVC_LOG_FREQUENCY = new IntegerSetting(LGA_ANALYZER_GROUP, "MultiValueCondition Accumulator Log Frequency").PersistentProperty("com.ixderio.lg.agent.MVCAccumulator.frequency", 0).MinValue(0).Unit("min");	
	/**
	 * Defaults to 512 entries; MinValue sets the smallest accepted size at one entry.
	 */
	static final IntegerSetting MAX_MVC_CACHE_SIZE = new IntegerSetting(LGA_ANALYZER_GROUP, "The maximum number of MultiValueCondition Entries to keep in the cache." ).PersistentProperty("com.ixderio.plugin.msgfield.multivalue.MaxMVCEntryCacheSize", 512).MinValue(1);
	/**
	 * No default is given; its text says a changed class name only takes effect after a restart.
	 */
	static final StringSetting AUDIT_IMPLEMENTATION = new StringSetting(LGA_ANALYZER_GROUP, "Class name of an alternate audit implementation. Changing this value requires a restart.").PersistentProperty("com.ixderio.audit.AuditService");

	/**
	 * JMS_GROUP is not declared here, so it resolves through CommonSettings. Compression defaults
	 * to true, and its text marks false as very expensive.
	 */
	static final BooleanSetting JMS_COMPRESS_AUDIT_DATA = new BooleanSetting(JMS_GROUP, "Compress payload of JMS audit messages "
			+ " default TRUE - setting to FALSE is VERY EXPENSIVE").PersistentProperty("com.ixderio.jms.compress.audit.payload",true);
	static final BooleanSetting JMS_DEBUG_AUDIT_DATA = new BooleanSetting(JMS_GROUP, "Audit contents of JMS audit payload (NOT FOR PRODUCTION - VERY EXPENSIVE).\n").PersistentProperty("com.ixderio.jms.debug.audit.payload");
	static final BooleanSetting JMS_AUDIT_DEBUG_JOBS = new BooleanSetting(JMS_GROUP, "Log verbose status JMS audit producer jobs (NOT FOR PRODUCTION - VERY EXPENSIVE).\n"
			+ "NOTE - this setting is ignored unless event log is in DEBUG mode."  ).PersistentProperty("com.ixderio.jms.debug.audit.job.lists");
	
	/**
	 * Defaults to 1000 entries, with no MinValue in the chain.
	 */
	static final IntegerSetting MAX_PROVIDER_CACHE_SIZE = new IntegerSetting(LGA_ANALYZER_GROUP, "The max size of provider cache for use by auditing.").PersistentProperty("com.ixderio.audit.ProviderKeyCacheSize", 1000);
	static final BooleanSetting DUMP_UPLINK_CFG_CONTENT = new BooleanSetting(LGA_ANALYZER_GROUP, "Dump in the event log an XML representation of the content of Uplink.cfg (this is a debugging tool).").PersistentProperty("com.ixderio.agent.dumpUplinkConfig");
	/**
	 * The default of 0 stands for the number of CPUs, so on an 8-CPU system 0 yields 8 threads.
	 * MinValue 0 keeps negative counts out.
	 */
	static final IntegerSetting ANALYZER_MAX_THREADS = new IntegerSetting(LGA_ANALYZER_GROUP, "The max number of threads that the multi-threaded analyzer should use. 0 defaults to the number of CPUs in the system.").PersistentProperty("com.ixderio.agent.AnalyzerMaxThreads", 0).MinValue(0);
	/**
	 * Defaults to 128 events per batch with a floor of 1; larger batches trade responsiveness for
	 * efficiency when the recorder is full.
	 */
	static final IntegerSetting ANALYZER_EVENT_BATCH_SIZE = new IntegerSetting(LGA_ANALYZER_GROUP, "The batch size (ie. number of events) to read or write to the Flight Data Recorder. Larger batches are more efficient, but can make the instrumented application less responsive if the FDR is full and event processing is slow."  ).PersistentProperty("com.ixderio.agent.AnalyzerEventBatchSize", 128).MinValue(1);
	static final BooleanSetting USE_ANALYZER_PRIMARY_NODE = new BooleanSetting(LGA_ANALYZER_GROUP, "If the interceptor SDK does not report a self address, then fall back to using the information from the associate node configuration instead of the current machine name." ).PersistentProperty("com.ixderio.lg.agent.useAnalyzerPrimaryNode");
	static final BooleanSetting ALWAYS_CAPTURE_PAYLOAD_FOR_PLUGINS = new BooleanSetting(LGA_ANALYZER_GROUP, "You should turn this feature on <b>only</b> if you have an interceptor that attempts to get at the payload of a request but that did not properly " +
			"described its intentions (aka it did not implement IPluginInfo). <br>Note that turning this feature on for misbehaving interceptors has a performance impact as application interceptors might be forced to unnecessarily capture the payload. <br>" +
			"It is highly recommended to fix and update the interceptor's implementation.").PersistentProperty("com.ixderio.lg.agent.alwaysCapturePayloadForPlugins");
	/**
	 * Defaults to 2048 bytes with a floor of 256, so a configured 100 falls below the accepted
	 * minimum.
	 */
	static final IntegerSetting MAX_EVENT_PAYLOAD_AUDIT_SIZE = new IntegerSetting(LGA_ANALYZER_GROUP, "The maximum size of an Agent Event payload when auditing agent events.").PersistentProperty("com.ixderio.agent.maxEventPayloadAuditSize", 2048).MinValue(256).Unit("bytes");
	static final BooleanSetting XMLDOC_COUNT_MEMORY_USAGE = new BooleanSetting(LGA_ANALYZER_GROUP, "True if we should count the actual memory usage of theXmlDocument instead of estimating it.").PersistentProperty("com.ixderio.lg.engine.XmlDocument.countMem");

	// Alert dispatcher properties
	static final Group LGA_ALERT_DISPATCHER_GROUP = new Group("Alert Dispatcher");
	/**
	 * With the default of 20, once 20 alerts have been logged further ones are dropped until
	 * LOG_WINDOW_MS, default 60000 ms (one minute), lets logging resume.
	 */
	static final IntegerSetting LOG_THRESHOLD = new IntegerSetting(LGA_ALERT_DISPATCHER_GROUP, "The max alerts to log before they are silently dropped.").PersistentProperty("com.ixderio.lg.agent.alertdispatcher.logThreshold", 20);
	static final LongSetting LOG_WINDOW_MS = new LongSetting(LGA_ALERT_DISPATCHER_GROUP, "Resume dropped alert logging every:").PersistentProperty("com.ixderio.lg.agent.alertdispatcher.logWindowMs", 60000).Unit("ms");

	// Stabilizer engine properties
	static final Group LGA_MITIVAR_ENGINE_GROUP = new Group("Stabilizer Engine");
	/**
	 * Defaults to 1000 ms, and its text says a change needs a restart.
	 */
	static final LongSetting MITIVAR_ENGINE_CHANGE_DELAY = new LongSetting(LGA_MITIVAR_ENGINE_GROUP, "The amount of time to wait before sending notifications about changed stabilizer values (requires restart).").PersistentProperty("com.ixderio.lg.agent.mitigation.MitigationEngine.changeDelay", 1000).Unit("ms");
	/**
	 * Follows the same throttling shape as the alert dispatcher pair: 20 logged switch errors,
	 * then a 60000 ms window before logging resumes.
	 */
	static final IntegerSetting MITIVAR_ENGINE_LOG_THRESHOLD = new IntegerSetting(LGA_MITIVAR_ENGINE_GROUP, "The max stabilizer switch errors to log before they are silently dropped.").PersistentProperty("com.ixderio.lg.agent.mitigation.MitigationEngine.logThreshold", 20);
	static final LongSetting MITIVAR_ENGINE_LOG_WINDOW_MS = new LongSetting(LGA_MITIVAR_ENGINE_GROUP, "Resume dropped Stabilizer switch notification logging after Nms when there is an error:").PersistentProperty("com.ixderio.lg.agent.mitigation.MitigationEngine.logWindowMs", 60000).Unit("ms");

	// Analyzer Watchdog properties
	static final Group LGA_WATCHDOG_GROUP = new Group("Watchdogs");
	/**
	 * Defaults to 15 sec, with 1 as the lowest accepted value.
	 */
	static final IntegerSetting WATCHDOG_TIMEOUT_SEC = new IntegerSetting(LGA_WATCHDOG_GROUP, "Watchdog timeout").PersistentProperty("com.ixderio.lg.agent.watchdog.watchdogTimeout", 15).Unit("sec").MinValue(1);

	// ReconnectingFlows properties
	static final Group RF_GROUP = new Group("Reconnecting Flows");
	/**
	 * The default of 300 sec equals the 5 min in its text, and each flow's own delay must stay
	 * below this value.
	 */
	static final LongSetting RF_MAX_LATENCY = new LongSetting(RF_GROUP, "Max reconnected flows delay. Default is 300sec (5min). This is the max amount of time that an event can be delayed prior to processing. Individual flows must have delays that are less than this value." ).PersistentProperty("com.ixderio.lg.rf.RFLatency", 300).Unit("sec").MinValue(1);
	/**
	 * The default of 5000 and MinValue 1000 match the 5,000 and 1,000 figures in its description.
	 */
	static final IntegerSetting RF_QUEUE_BUCKET_WINDOW = new IntegerSetting(RF_GROUP, "Reconnected Flows Window Size For Event Queue Buckets. (multi-threaded analyzer only). Default is 5,000 ms (5 sec) Minimum value is 1,000 ms (1 sec)" ).PersistentProperty("com.ixderio.lg.rf.RFQueueBucketWindow", 5000).Unit("sec").MinValue(1000);
	/**
	 * The null default stands for the folder under the installation directory that its text names.
	 */
	static final StringSetting RF_QUEUE_DIR = new StringSetting(RF_GROUP, "Reconnected Flows Queue Overflow File path (directory). Default is a folder under Ixderio installation directory." ).PersistentProperty("com.ixderio.lg.rf.RFQueueDir", null);
	/**
	 * The default of 0 keeps the server-provisioned queue memory; any value above 0 MB, such as
	 * 256, overrides it locally.
	 */
	static final IntegerSetting RF_QUEUE_MAX_MEMORY = new IntegerSetting(RF_GROUP, "Reconnected Flows Maximum Queue Memory (local override). (multi-threaded analyzer only). A value greater than zero MB overrides the value provisioned from the Server." +
			"How much memory the queue can use before overflowing to secondary storage.").PersistentProperty("com.ixderio.lg.rf.RFQueueMaxMemory", 0).Unit("MB").MinValue(0);
	/**
	 * Uses the same override rule as RF_QUEUE_MAX_MEMORY: 0 keeps the server value and anything
	 * above 0 MB replaces it.
	 */
	static final IntegerSetting RF_QUEUE_MAX_DISK_SPACE = new IntegerSetting(RF_GROUP, "Reconnected Flows Maximum Disk Space For Persisted Queue Events (local override). (multi-threaded analyzer only). A value greater than zero MB overrides the value provisioned from the Server."
			).PersistentProperty("com.ixderio.lg.rf.RFQueueMaxDiskSpace", 0).Unit("MB").MinValue(0);
	static final BooleanSetting RF_QUEUE_DEBUG = new BooleanSetting(RF_GROUP, "Debug reconnecting flows - WARNING - extremely verbose output which WILL have an impact on performance."
			).PersistentProperty("com.ixderio.lg.rf.RFQueueDebug");
}
