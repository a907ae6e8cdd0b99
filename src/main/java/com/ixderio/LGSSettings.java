/*
 * Declares the analyzer server's tunable settings as constants of an interface extending
 * CommonSettings, so each field is implicitly public static final and is built once, when the
 * interface is first initialized. Each setting is created against a Group, and chained calls add a
 * property key, an optional default, and where given a lower bound, a unit label or a read-only
 * flag; the last call's result is what the field stores. Each Group must be declared before the
 * settings that use it, because an initializer cannot read a later static field by its simple
 * name. Defaults computed here, such as thread counts from the processor count, are fixed from
 * that first initialization on.
 */
package com.ixderio;

import com.ixderio.settings.BooleanSetting;
import com.ixderio.settings.Group;
import com.ixderio.settings.IntegerSetting;
import com.ixderio.settings.LongSetting;
import com.ixderio.util.Util;

public interface LGSSettings extends CommonSettings{
	/**
	 * The label comes from ProductInfo rather than a literal, and every setting from here down to
	 * PERSIST_STATS_THREAD is attached to this group.
	 */
	Group LGS_GROUP
		= new Group(ProductInfo.PRODUCT_NAME_LGS_DISPLAY);
		
		/**
		 * No default is passed, unlike ENABLE_LAST_ACTIVITY_CACHE further down, so the starting
		 * value is whatever the one-argument PersistentProperty form supplies.
		 */
		BooleanSetting CONSUMER_SIDE_POLICIES
			= new BooleanSetting(LGS_GROUP, "Enable execution of consumer policies.")
			.PersistentProperty("com.ixderio.lg.server.ConsumerSidePolicies");
		
		/**
		 * Default 3 with no MinValue call; this is the only setting in the file marked ReadOnly.
		 */
		IntegerSetting GATHER_LEVEL
			= new IntegerSetting(LGS_GROUP, "Gather level")
			.PersistentProperty("com.ixderio.lg.server.GatherLevel",3)
			.ReadOnly();
		/**
		 * MinValue(0) lets this reach zero; the default keeps statistics for 10 distinct time
		 * ranges.
		 */
		IntegerSetting ALL_STATS_CACHE_SIZE
			= new IntegerSetting(LGS_GROUP, "Maximum number of time ranges for which statistics are cached. These statistics are used to build the display of network graph (network overview, business process and path explorer. The cache is shared amongst user connected to the same instance of AMS.")
			.PersistentProperty("com.ixderio.lg.server.AllStatsCacheSize", 10)
			.MinValue(0);
		/**
		 * The default is passed explicitly as false rather than left to the one-argument form.
		 */
		BooleanSetting ENABLE_LAST_ACTIVITY_CACHE
			= new BooleanSetting(LGS_GROUP, "Enable cache of last activity time. When enabled, acquiring statistics for links also acquires the last time every links had activity previous to the specified time range. This significantly speeds up drawing of network overview when a fair amount of links have no activity. Disable this caching if almost all links have activity in the specified time range.")
			.PersistentProperty("com.ixderio.lg.server.EnableLastActivityCache", false);
		
		/**
		 * Zero passes MinValue(0) and, per the description, disables this cache; the default is
		 * 100 entries.
		 */
		IntegerSetting STATS_CACHE_MAX_SIZE
			= new IntegerSetting(LGS_GROUP, "Statistic cache maximum size, 0 indicate no caching. This is a cache of the rolled up results for the network overview (ILGNetworkTask).")
			.PersistentProperty("com.ixderio.lg.server.StatsCacheMaxSize",100)
			.MinValue(0);
		/**
		 * The default of 2000 is twenty times the 100 given to STATS_CACHE_MAX_SIZE, and zero
		 * again passes the lower bound.
		 */
		IntegerSetting RECSET_CACHE_MAX_SIZE
			= new IntegerSetting(LGS_GROUP, "RecordSet cache maximum size, 0 indicate no caching. This cache is storing RecordSet retrieved from the database.")
			.PersistentProperty("com.ixderio.lg.server.RecSetCacheMaxSize",2000)
			.MinValue(0);
		/**
		 * Unlike the two caches above, the lower bound here is 20, not 0, with a default of 100
		 * buckets per record set.
		 */
		IntegerSetting RECSET_2ndLEVEL_CACHE_MAX_SIZE
			= new IntegerSetting(LGS_GROUP, "RecordSet 2nd level cache maximum size, 0 indicate no caching. This value controls how many stat buckets for one recordset to cache.")
			.PersistentProperty("com.ixderio.lg.server.RecSet2ndLevelCacheMaxSize",100)
			.MinValue(20);

		/**
		 * The default is computed once from Util.availableLogicalProcessors(): with 8 logical
		 * processors it becomes 16. MinValue(1) keeps the pool from being sized at zero.
		 */
		IntegerSetting PROVISIONING_MAX_THREADS
			= new IntegerSetting(LGS_GROUP, "Maximum number of threads for the Provisioning ThreadPool. The default value is twice the number of CPUs")
			.PersistentProperty("com.ixderio.lg.server.task.provisioning.MaxThreads", Util.availableLogicalProcessors() * 2)
				.MinValue(1);
		/**
		 * Uses the one-argument PersistentProperty form, so no default is given here.
		 */
		BooleanSetting PROVISIONING_DISABLE_FORCE_GC
			= new BooleanSetting(LGS_GROUP, "Disable the explicit garbage collector call when provisioning an agent.")
			.PersistentProperty("com.ixderio.lg.server.task.provisioning.disableForceGC");
		/**
		 * Unit is minutes and the default is 5; MinValue(1) is the one-minute floor that the
		 * description mentions.
		 */
		IntegerSetting PROVISIONING_CHECK_DELAY
			= new IntegerSetting(LGS_GROUP, "Frequency to check the managed agents to make sure they are running and up to date with the latest provisioned information. When there are many agents this check may not complete within the default interval of 5 minutes and thus the interval should be increased. The minimum value is 1 minute.")
			.PersistentProperty("com.ixderio.lg.server.task.provisioning.everyMin", 5)
			.Unit("min")
			.MinValue(1);	
		/**
		 * The default is passed explicitly as false.
		 */
		BooleanSetting PROVISIONING_DISABLE_MULTIPLE_AGENT_CONFIG_DELETION
			= new BooleanSetting(LGS_GROUP, "Disable the deletion of multiple AgentConfigs from the managed agents  during provisioning.")
			.PersistentProperty("com.ixderio.lg.server.task.provisioning.disableDeleteMultipleAC", false);
		/**
		 * The default is false, so the older default filters are provisioned only when this is
		 * switched on.
		 */
		BooleanSetting PROVISION_7_X_DEFAULT_FILTERS = 
			new BooleanSetting(LGS_GROUP,
				"True if we should provision the default document filters that existed in version prior to 8.0.5.")
				.PersistentProperty("com.ixderio.lg.server.Provision7xDefaultFilters", false);
		/**
		 * Uses the same processor-based formula as PROVISIONING_MAX_THREADS, so both pools start
		 * at the same size, for example 16 each with 8 logical processors.
		 */
		IntegerSetting CONFIG_PROVISIONING_MAX_THREADS
			= new IntegerSetting(LGS_GROUP, "Maximum number of threads for the Configuration Provisioning ThreadPool. The default value is twice the number of CPUs")
			.PersistentProperty("com.ixderio.lg.server.task.configProvisioning.MaxThreads",Util.availableLogicalProcessors() * 2)
			.MinValue(1);	
		/**
		 * 3*60*1000 evaluates to 180000 milliseconds, the three minutes stated in the description.
		 */
		IntegerSetting TEST_CONFIG_PROVISIONING_TIMEOUT
			= new IntegerSetting(LGS_GROUP, "Test Configuration Provisioning Timeout. Default is 180,000 (3 minutes). How long a test configuration provision will run before being interrupted.")
			.PersistentProperty("com.ixderio.lg.server.task.configProvisioning.Timeout", 3*60*1000)
			.Unit("ms")
			.MinValue(1);


		/**
		 * Default 3 threads, at least 1; the description ties the useful maximum to the database
		 * connection count.
		 */
		IntegerSetting GATHER_THREADS
			= new IntegerSetting(LGS_GROUP, "Number of threads to use when processing stats during a gather. This value should be less than the number of database connections to leave some room for the UI operations.")
			.PersistentProperty("com.ixderio.lg.server.gather.NumThreads",3)
			.MinValue(1);	
		/**
		 * Default 1 thread with a floor of 1, a third of the default for GATHER_THREADS.
		 */
		IntegerSetting GATHER_FAULT_THREADS
			= new IntegerSetting(LGS_GROUP, "Number of threads to use when processing stats for a flow map gather. Since flow maps are much smaller than a normal gather, we do not need many threads.")
			.PersistentProperty("com.ixderio.lg.server.gather.NumFaultThreads",1)
			.MinValue(1);	
		/**
		 * 15000 ms is a 15-second wait before a flow map gather begins; MinValue(1) allows a wait
		 * as short as one millisecond but never zero.
		 */
		IntegerSetting GATHER_FAULT_MAP_DELAY
			= new IntegerSetting(LGS_GROUP, "Delay before starting a flow map gather. This is needed to allow the process to complete and allow the interceptors time to flush their events to the analyzer. ")
			.PersistentProperty("com.ixderio.lg.server.gather.FlowMapDelay",15000)
			.Unit("ms")
			.MinValue(1);	
		/**
		 * Default 2 and at least 1, so at least one flow map can always be gathered.
		 */
		IntegerSetting GATHER_CONCURRENT_FAULT_MAPS
			= new IntegerSetting(LGS_GROUP, "The number of concurrent flow maps that can be gathered.")
			.PersistentProperty("com.ixderio.lg.server.gather.ConcurrentFlowMaps",2)
			.MinValue(1);	
		/**
		 * Default 5 errors per agent, with a floor of 1.
		 */
		IntegerSetting GATHER_ABORT_ERROR_THRESHOLD
			= new IntegerSetting(LGS_GROUP, "The number of errors when processing stats from a particular agent that can occur before all future stats from that agent are ignored.")
			.PersistentProperty("com.ixderio.lg.server.gather.NumErrors",5)
			.MinValue(1);
		/**
		 * MinValue(100) keeps the window at a tenth of a second or more; the default of 15000 ms
		 * equals GATHER_FAULT_MAP_DELAY.
		 */
		IntegerSetting GATHER_ALERT_FAULT_MAP_WINDOW
			= new IntegerSetting(LGS_GROUP, "Only one alert flow map will be gathered per flow map window.")
			.PersistentProperty("com.ixderio.lg.server.gather.AlertFlowMapWindow",15000)
			.Unit("ms")
			.MinValue(100);
		/**
		 * One-argument form with no explicit default.
		 */
		BooleanSetting GATHER_TRACE
			= new BooleanSetting(LGS_GROUP, "Trace the Gathering operations.")
			.PersistentProperty("com.ixderio.lg.server.gather.Trace");
		/**
		 * The description embeds an HTML br tag, as do the demo-mode group and its settings below.
		 */
		BooleanSetting UPDATE_SITE_NAMES
			= new BooleanSetting(LGS_GROUP, "Update site names. <br>You may want to turn this on when you deploy an interceptor's newer version for which new site names are being reported.")
			.PersistentProperty("com.ixderio.lg.server.gather.UpdateSiteNames");

		/**
		 * Zero is allowed here, while GATHER_THREADS and SERVER_POLICY_THREADS both require at
		 * least 1.
		 */
		IntegerSetting ARCHIVER_THREADS
			= new IntegerSetting(LGS_GROUP, "Number of threads to use when archiving alerts, etc. This value should be less than the number of database connections.")
			.PersistentProperty("com.ixderio.lg.server.archiver.NumThreads",3)
			.MinValue(0);	
		/**
		 * 24*60 evaluates to 1440 minutes, one resync a day by default; the unit label is spelled
		 * "minutes" here but "min" elsewhere in the file.
		 */
		IntegerSetting ARCHIVER_PERIODIC_SYNC
			= new IntegerSetting(LGS_GROUP, "Frequency to check the archiver tables to make sure that they are up to date.")
			.PersistentProperty("com.ixderio.lg.server.archiver.RefreshMin",24*60)
			.Unit("minutes")
			.MinValue(0);	
		/**
		 * Floor 30 and default 50; by the description's rule of three times the archived classes,
		 * 50 suits up to 16 classes.
		 */
		IntegerSetting ARCHIVER_FULL_WARN
			= new IntegerSetting(LGS_GROUP, "Log a warning when there are more than this many items in the archiver queue. It is used to detect if the archiver is falling behind. The value chosen should be larger than 3 times the number of classes being archived during the periodic resync. Minimum is 30")
			.PersistentProperty("com.ixderio.lg.server.archiver.QueueFullWarning",50)
			.MinValue(30);
		/**
		 * Default 5 threads, minimum 1, kept below the database connection limit according to the
		 * description.
		 */
		IntegerSetting SERVER_POLICY_THREADS
			= new IntegerSetting(LGS_GROUP, "Number of threads to use when executing server side policies. This should be less than the max number of DB conections.")
			.PersistentProperty("com.ixderio.lg.server.policies.NumThreads",5)
			.MinValue(1);
		/**
		 * One-argument form; the description states FALSE as its default.
		 */
		BooleanSetting ENTITY_TRACKING
			= new BooleanSetting(LGS_GROUP, "Entity Tracking. Default is FALSE. When set, entity tracking processing will be performed during server gather.")
			.PersistentProperty("com.ixderio.lg.server.EntityTracking");
		/**
		 * Default 4 threads; MinValue(0) allows zero.
		 */
		IntegerSetting LOCATE_WSDL_THREADS
			= new IntegerSetting(LGS_GROUP, "Number of threads to use when searching for service's WSDL url.")
			.PersistentProperty("com.ixderio.lg.server.wsdl.NumThreads",4)
			.MinValue(0);	
		
		/**
		 * Reads the first 200 bytes of each candidate URL by default; zero passes the lower bound.
		 */
		IntegerSetting LOCATE_WSDL_NUM_BYTES
			= new IntegerSetting(LGS_GROUP, "When searching for a service's WSDL, the number of bytes to read from the beginning of each attempted url to verify that the returned bytes contain a wsdl definition.")
			.PersistentProperty("com.ixderio.lg.server.wsdl.NumBytes",200)
			.MinValue(0);
		/**
		 * One-argument form with no explicit default.
		 */
		BooleanSetting LOCATE_ENDPOINT_URI
			= new BooleanSetting(LGS_GROUP, "When searching for a service's WSDL, also search its endpoint URI. The endpoint URIs are used by some of the governance plugins.")
			.PersistentProperty("com.ixderio.lg.server.wsdl.EndpointURISearch");
		/**
		 * One-argument form with no explicit default.
		 */
		BooleanSetting PROVISIONING_UI_DISABLE_AUTOREFRESH
			= new BooleanSetting(LGS_GROUP, "Disable auto-refresh in the Provisioning UI page.")
			.PersistentProperty("com.ixderio.lg.server.ui.disableProvisioningAutoRefresh");
		/**
		 * Explicit false default, so rollup runs unless this is switched on.
		 */
		BooleanSetting DISABLE_STATISTIC_ROLLUP
			= new BooleanSetting(LGS_GROUP, "Disable the rollup of statistics from the gather buckets to the hour, day, week, month, quarter and year buckets. Turning off statistic rollup can impact reporting performance.")
			.PersistentProperty("com.ixderio.lg.server.disableStatisticRollup", false);
		/**
		 * Explicit false default.
		 */
		BooleanSetting LOG_SITE_MODIFICATION
			= new BooleanSetting(LGS_GROUP, "Log modifications made to sites properties during a gather. Depending on the site type, the following modifications are logged: Site key ID, DN: display name (before and after), PT: Platform type (before and after), DT: Display type (before and after), PRN: Public real names (new names), and managed status (if it became managed).")
			.PersistentProperty("com.ixderio.lg.server.logSiteModification", false);
		/**
		 * Per its description, the default 0 is resolved elsewhere: with 5 database connections it
		 * becomes min(3, 4) = 3, and with 1 connection min(3, 0) is raised to the floor of 1.
		 */
		IntegerSetting PERSIST_STATS_THREAD
			= new IntegerSetting(LGS_GROUP, "Maximum number of threads to use when writing statistics to the database. A value of 0 will default to the minimum of 3 or the number of database connections minus 1 (but never less than 1).")
			.PersistentProperty("com.ixderio.lg.server.persistStatsThread",0)
			.MinValue(0);
   //////////////////////////////////////////////////////////////////////
		// Reconnecting Flows
   //////////////////////////////////////////////////////////////////////

	  Group RF_GROUP
	  	= new Group("Reconnecting Flows");
		
		/**
		 * A LongSetting, so the default is the long literal 300000L, which is 300 seconds or five
		 * minutes; MinValue(1) forbids a zero timeout.
		 */
		LongSetting RF_TIMEOUT
			= new LongSetting(RF_GROUP, "Reconnected Flows Timeout. Default is 300,000 (5 minutes). How long a detach record is kept before being discarded when there is no subsequent attach event.")
			.PersistentProperty("com.ixderio.lg.rf.RFTimeout",300000L)
			.Unit("ms")
			.MinValue(1);	
		/**
		 * 30000L is 30 seconds; unlike RF_TIMEOUT, MinValue(0) permits no wait at all.
		 */
		LongSetting RF_LATENCY
			= new LongSetting(RF_GROUP, "Reconnected Flows Latency. Default is 30,000 (30 seconds). How long to wait before attach & downstream events can be processed.")
			.PersistentProperty("com.ixderio.lg.rf.RFLatency",30000L)
			.Unit("ms")
			.MinValue(0);	

   //////////////////////////////////////////////////////////////////////
		// Governance
   //////////////////////////////////////////////////////////////////////

	  Group GOVERNANCE_GROUP
	  	= new Group("Governance");
		
		/**
		 * One-argument form, the only setting in the governance group.
		 */
		BooleanSetting DEBUG_GOVERNANCE
			= new BooleanSetting(GOVERNANCE_GROUP, "Debug the governance server")
			.PersistentProperty("com.ixderio.governance.debug");

   //////////////////////////////////////////////////////////////////////
		// Analyzer troubleshooting
   //////////////////////////////////////////////////////////////////////

	  Group ANALYZER_GROUP
	  	= new Group("Analyzer Troubleshooting - Use carefully as these settings may degrade the performance of your Ixderio Agents.");
		
		/**
		 * Its description says that changing it requires reprovisioning, as do the other analyzer
		 * settings.
		 */
		BooleanSetting INTERCEPTOR_DEBUG_MODE
			= new BooleanSetting(ANALYZER_GROUP, "Put the interceptor in debug mode. Changing this setting requires reprovisioning.")
			.PersistentProperty("com.ixderio.interceptor.debug");
		/**
		 * One-argument form in the analyzer group.
		 */
		BooleanSetting AUDIT_AGENT_EVENTS
			= new BooleanSetting(ANALYZER_GROUP, "Binary audit of the agent events received by the Ixderio Agent. Changing this setting requires reprovisioning.")
			.PersistentProperty("com.ixderio.lg.agent.auditAgentEvents");
		/**
		 * Default and floor are both 0, which the description defines as no logging; MinValue is
		 * called here before Unit.
		 */
		IntegerSetting FDR_LOG_FREQUENCY_SERVER
			= new IntegerSetting(ANALYZER_GROUP, "Flight Data Recorder log frequency. A value of 0 means no logging. Changing this setting requires reprovisioning.")
			.PersistentProperty("com.ixderio.lg.agent.FlightDataRecorder.frequency.server",0)
			.MinValue(0)
			.Unit("min");
			
		/**
		 * Same pattern as FDR_LOG_FREQUENCY_SERVER: default 0, floor 0, unit minutes.
		 */
		IntegerSetting CA_LOG_FREQUENCY_SERVER
			= new IntegerSetting(ANALYZER_GROUP, "Call Accumulator Log Frequency. A value of 0 means no logging. Changing this setting requires reprovisioning.")
			.PersistentProperty("com.ixderio.lg.agent.CallAccumulator.frequency.server",0)
			.MinValue(0)
			.Unit("min");

   //////////////////////////////////////////////////////////////////////
		// Global Search
   //////////////////////////////////////////////////////////////////////

		Group GLOBALSEARCH_GROUP = new Group("Global Search");

		/**
		 * Default 3 characters; MinValue(1) keeps a search from firing on an empty input.
		 */
		IntegerSetting AUTO_SEARCH_MIN_CHARS
			= new IntegerSetting(GLOBALSEARCH_GROUP, "Minimum number of characters to trigger an auto-complete search.")
			.PersistentProperty("com.ixderio.lg.server.search.AutoSearchMinChars", 3)
			.Unit("chars")
			.MinValue(1);

		/**
		 * Default 20 results; 0 passes the lower bound and, per the description, means no limit.
		 */
		IntegerSetting AUTO_SEARCH_MAX_RESULTS
			= new IntegerSetting(GLOBALSEARCH_GROUP, "Threshold number of results to stop auto-complete searches. Zero (0) = all matching results.")
			.PersistentProperty("com.ixderio.lg.server.search.AutoSearchMaxResults", 20)
			.Unit("results")
			.MinValue(0);

		/**
		 * Explicit false default.
		 */
		BooleanSetting SEARCH_CONFIRM_CHANGE_MAP
			= new BooleanSetting(GLOBALSEARCH_GROUP, "Ask confirmation before changing the Network Map.")
			.PersistentProperty("com.ixderio.lg.server.search.AutoChangeMap", false);

		/**
		 * One of only two settings in the file whose default is true.
		 */
		BooleanSetting SEARCH_CONFIRM_CHANGE_SCOPE
			= new BooleanSetting(GLOBALSEARCH_GROUP, "Ask confirmation before changing the Network Map's scope.  (e.g. leaving the Business Process Details page for the mainNetwork map)")
			.PersistentProperty("com.ixderio.lg.server.search.AutoChangeScope", true);

		/**
		 * Default true, like SEARCH_CONFIRM_CHANGE_SCOPE above.
		 */
		BooleanSetting SEARCH_CONFIRM_ENABLE_ONEHOP
			= new BooleanSetting(GLOBALSEARCH_GROUP, "Ask confirmation before enabling the 'Include Bounday Calls' option in order to display the selected item.")
			.PersistentProperty("com.ixderio.lg.server.search.AutoEnableOneHop", true);

		/**
		 * Codes 1 to 4 map to the actions listed in the HTML description; the default 2 is the one
		 * marked as default there, and MinValue(1) excludes zero and negative codes.
		 */
		IntegerSetting AUTO_SEARCH_DEFAULT_INFRA_ACTION
			= new IntegerSetting(GLOBALSEARCH_GROUP, "Default action to take for Infrastructure search results (1, 2, 3 or 4)."
					+"<br /><b>Favor Locate-In-Map (1)</b>: The default action will be 'Locate In Map', unless the user is on an Infrastructure-related page."
					+"<br /><b>Favor Details Page (2)</b>: The default action will be 'Open Details Page', unless the user is on an page with a Network Map. (<b>default</b>)"
					+"<br /><b>Always Locate-In-Map (3)</b>: The default action will be always be 'Locate In Map'."
					+"<br /><b>Always Details Page(4)</b>: The default action will always be 'Open Details Page'")
			.PersistentProperty("com.ixderio.lg.server.search.DefaultInfraAction", 2)
			.MinValue(1);
   //////////////////////////////////////////////////////////////////////
		// Demo Mode
   //////////////////////////////////////////////////////////////////////

	  Group DEMO_GROUP
	  	= new Group("Demo mode - <i>special switches for loading customer configurations</i>");

   /**
    * Bound with SystemProperty instead of PersistentProperty; the two demo-mode switches are the
    * only settings here declared that way.
    */
   BooleanSetting STATS_DEMO_MODE
   	= new BooleanSetting(DEMO_GROUP, "Enable demo mode for the statistics.<br>If turned on, statistics are not retrieved from the database but all network links appear as having one call (and thus appear as active).")
  		.SystemProperty("com.ixderio.lg.server.StatDemoMode");

  	
   /**
    * Also bound with SystemProperty and given no default, like STATS_DEMO_MODE.
    */
   BooleanSetting DISABLE_SERVER_TO_AGENT_COMMUNICATION
		= new BooleanSetting(DEMO_GROUP, "Disable the server to communicate with the agents.<br>If this setting is turned on, AMS will not do gather statistics from the agent nor do provisioning. You would want to turn this off only when loading a customer configuration file and you want to avoid having lots of exceptions logged in the event log due to the agents being inaccessible.")
			.SystemProperty("com.ixderio.lg.server.disableGatherAndProvisioning");
}
