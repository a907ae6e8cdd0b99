/*
 * Declares the product's tunable settings as shared constants, sorted into named groups that each
 * setting receives as its first constructor argument. Fields of an interface are implicitly
 * public, static and final, so they are created once, top to bottom, when the interface is first
 * initialized. A group must therefore stay above the settings that use it, or the compiler rejects
 * the forward reference. Each setting is configured by chained calls: PersistentProperty or
 * SystemProperty binds it to a property key, and optional calls add a unit, a minimum, a read-only
 * flag or an input-control size. Two settings subclass their type anonymously to react in
 * valueChanged: one pushes debug patterns into Log, and the other invalidates the SQL connection
 * pool.
 */
package com.ixderio;

import com.ixderio.eventlog.EventLogSettings;
import com.ixderio.settings.BooleanSetting;
import com.ixderio.settings.DynamicGroup;
import com.ixderio.settings.Group;
import com.ixderio.settings.IntegerSetting;
import com.ixderio.settings.LongSetting;
import com.ixderio.settings.StringSetting;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.util.ResourcePool;

/**
 * Settings definitions, organized in groups.
 */
public interface CommonSettings
{
	///////////////////////////////////////////////////////////////////////////////
	public static final Group			MOST_FREQUENTLY_USED_GROUP					= new Group( "Most frequently used" );
	public static final Group			MISC_GROUP									= new Group( "Miscellaneous" );
	/**
	 * Bound through PersistentProperty with only a key, whereas the next setting also passes a
	 * value; the two keys differ only in their last segment.
	 */
	public static final BooleanSetting	BINARY_OVER_HTTP							= new BooleanSetting( MISC_GROUP, "Use binary encoding for internal communication between agent and server." ).PersistentProperty( "com.ixderio.use-ami" );
	/**
	 * The true passed with the key is the only value supplied for a boolean in this group; the
	 * other miscellaneous booleans pass none.
	 */
	public static final BooleanSetting	GZIP_BINARY_OVER_HTTP						= new BooleanSetting( MISC_GROUP, "GZIP the data exchanged by the agent and the server when using the binary encoding for internal communication between agent and server." ).PersistentProperty( "com.ixderio.gzip-ami", true );
	/**
	 * ReadOnly is chained after SystemProperty, as on the two port settings below; the key's last
	 * segment, noFinalCleanup, matches the description rather than the field name.
	 */
	public static final BooleanSetting	THREAD_CLEANUP								= new BooleanSetting( MISC_GROUP, "Do not terminate threads on application shutdown" ).SystemProperty( "com.ixderio.APIThreadMgr.noFinalCleanup" ).ReadOnly();
	/**
	 * Both port settings pass -1 with their key and chain no MinValue or Unit, unlike the numeric
	 * settings further down.
	 */
	public static final IntegerSetting	INITIAL_HTTP_PORT							= new IntegerSetting( MISC_GROUP, "HTTP port listener that is created the first time the product is started." ).SystemProperty( "com.ixderio.InitialHttpPort", -1 ).ReadOnly();
	/**
	 * Mirrors INITIAL_HTTP_PORT with its own key, so keep the two in step when changing either.
	 */
	public static final IntegerSetting	INITIAL_HTTPS_PORT							= new IntegerSetting( MISC_GROUP, "HTTPS port listener that is created the first time the product is started." ).SystemProperty( "com.ixderio.InitialHttpsPort", -1 ).ReadOnly();
	/**
	 * Unlike the three system-property settings above it, this one chains no ReadOnly.
	 */
	public static final BooleanSetting	KEEP_REF_OBJECTS							= new BooleanSetting( MISC_GROUP, "Debug the reference counting mechanism by keeping objects alive" ).SystemProperty( "com.ixderio.util.RefCounted.KeepsRefs" );
	/**
	 * The key sits outside the com.ixderio prefix that the other keys in this group use.
	 */
	public static final BooleanSetting	SQL_PERSISTENCE_STORE_DEBUG					= new BooleanSetting( MISC_GROUP, "Debug the SQL persistence store which is used with BPVs." ).PersistentProperty( "bpv.sql.debug" );
	
	///////////////////////////////////////////////////////////////////////////////
	public static final Group			SOAP_GROUP									= new Group( "SOAP framework" );
	/**
	 * The SOAP timeouts pass 10000, 240000 and 25000 with their keys but chain no Unit, unlike the
	 * HTTP and SQL timeouts below that declare ms or seconds.
	 */
	public static final IntegerSetting	TASK_CONNECTION_TIMEOUT						= new IntegerSetting( SOAP_GROUP, "Connection timeout" ).PersistentProperty( "com.ixderio.api.clientconn.timeout", 10000 );
	public static final IntegerSetting	CALL_TIMEOUT								= new IntegerSetting( SOAP_GROUP, "Call timeout" ).PersistentProperty( "com.ixderio.api.clientcall.timeout", 240000 );
	public static final IntegerSetting	PING_TIMEOUT								= new IntegerSetting( SOAP_GROUP, "Ping timeout" ).PersistentProperty( "com.ixderio.api.clientping.timeout", 25000 );
	/**
	 * Both preload flags are system properties with no value passed, and neither chains ReadOnly.
	 */
	public static final BooleanSetting	PRELOAD_SERVER								= new BooleanSetting( SOAP_GROUP, "Preload server configuration" ).SystemProperty( "com.ixderio.axis.preloadServer" );
	public static final BooleanSetting	PRELOAD_CLIENT								= new BooleanSetting( SOAP_GROUP, "Preload client configuration" ).SystemProperty( "com.ixderio.axis.preloadClient" );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			LOGGING_GROUP								= new Group( "Logging" );

	/**
	 * Anonymous subclass of StringSetting whose valueChanged override forwards each new value to
	 * Log; PersistentProperty is chained on the subclass instance after the class body, so the
	 * field holds the subclass rather than a plain StringSetting.
	 */
	public static final StringSetting	DEBUG_PATTERNS								= new StringSetting( LOGGING_GROUP, "Specify which classes should be allowed to log debug messages" ){
																							@Override
																							protected void valueChanged ( String value )
																							{
																								// Only a value of positive length gets the extra
																								// pattern; an empty value reaches
																								// Log.setDebugPatterns unchanged, so clearing the
																								// setting does not leave the servlet pattern behind.
																								if ( BaseUtil.length( value ) > 0 )
																									{
																									// Reassigns the parameter, so only the string passed
																									// on below changes. For example, com.ixderio.sql
																									// becomes com.ixderio.sql
																									// com.ixderio.Features$Servlet.service( and the
																									// leading space separates it from the user's last
																									// pattern.
																									value += " com.ixderio.Features$Servlet.service(";
																									}
																								// No super.valueChanged call is made here, unlike
																								// the SQL_LONG_WAIT_TIMEOUT override below, so this
																								// call is the whole reaction to a change.
																								Log.setDebugPatterns( value );
																							}
																						}
																						.PersistentProperty( "com.ixderio.DebugPatterns" );

	/**
	 * Sits in the logging group but has no valueChanged override; within this group only
	 * DEBUG_PATTERNS reacts to changes in this file.
	 */
	public static final BooleanSetting	TRACE_UI									= new BooleanSetting( LOGGING_GROUP, "Enable UI tracing/logging" ).PersistentProperty( "com.ixderio.UiTracing" );


	///////////////////////////////////////////////////////////////////////////////
	public static final Group			CONFIG_MGR_GROUP							= new Group( "Config manager" );
	public static final BooleanSetting	CONFIG_MGR_SKIP_GC_ON_SAVE					= new BooleanSetting( CONFIG_MGR_GROUP, "Disable the garbage collector call when saving the config file." ).PersistentProperty( "com.ixderio.config.cfgmgr.SkipGCOnSave" );
	public static final BooleanSetting	AUDIT_SUPERUSER								= new BooleanSetting( CONFIG_MGR_GROUP, "Audit modifications made by the superuser" ).PersistentProperty( "com.ixderio.config.AuditSuperuser" );
	/**
	 * Passes true with its key, the only setting in this group to do so; it and the setting below
	 * are system properties, while the two above are persistent.
	 */
	public static final BooleanSetting	SEARCH_FOR_UNREFERENCED_BASEDATAS			= new BooleanSetting( CONFIG_MGR_GROUP, "Search for unreferenced BaseDatas after having made a config mgr modification instead of waiting for the VM's garbage collector." ).SystemProperty( "com.ixderio.config.SearchUnreferencedBaseDatas", true );
	public static final BooleanSetting	DISABLE_BIDIRECT_VALIDATE					= new BooleanSetting( CONFIG_MGR_GROUP, "Disable bidirectional validation." ).SystemProperty( "com.ixderio.configMgr.disableBidirectValidation" );

	///////////////////////////////////////////////////////////////////////////////
	public static final DynamicGroup	RESOURCE_POOL_GROUP							= new DynamicGroup( "Resource Pool Settings" );
	/**
	 * The key is built from the class object, so it reads com.ixderio.util.ResourcePool.Interval
	 * and follows the class if it is moved or renamed. 30000 is passed with the key, the unit is
	 * ms and the minimum is 1000, one second.
	 */
	public static final IntegerSetting	RESOURCE_POOL_LOG_INTERVAL					= new IntegerSetting( RESOURCE_POOL_GROUP, "Log Interval" ).SystemProperty( ResourcePool.class.getName() + ".Interval", 30000 ).Unit( "ms" ).MinValue( 1000 );
	/**
	 * Uses the same class-name prefix, giving com.ixderio.util.ResourcePool.debugAll.
	 */
	public static final BooleanSetting	RESOURCE_POOL_DEBUG_ALL						= new BooleanSetting( RESOURCE_POOL_GROUP, "Debug All" ).SystemProperty( ResourcePool.class.getName() + ".debugAll" );
	///////////////////////////////////////////////////////////////////////////////

	public static final Group			EVENTLOG_GROUP								= new Group( "Event Log" );
	/**
	 * Uses the PersistentProperty overload that takes a class, a field name, a key id and a boxed
	 * Integer, here EventLogSettings.KEY_ID and 300, which at the unit sec is five minutes. The
	 * key id comes from a constant, whereas the JMS and JNDI settings below pass the same kind of
	 * argument as a string literal.
	 */
	public static final IntegerSetting	EVENTLOG_QUERY_INACTIVITY_TIMEOUT_SEC		= new IntegerSetting( EVENTLOG_GROUP, "EventLog Queries Inactivity Timeout" ).PersistentProperty( EventLogSettings.class, "inactivityQueryTimeoutSec", EventLogSettings.KEY_ID, new Integer( 300 ) ).Unit( "sec" );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			HTTP_GROUP									= new Group( "Outgoing HTTP/S connections" );
	/**
	 * In this group the first two settings and DO_NOT_INVALIDATE_SOCKET_ON_ERROR are bound through
	 * SystemProperty; the rest use PersistentProperty.
	 */
	public static final BooleanSetting	DO_NOT_REUSE_CONNECTIONS					= new BooleanSetting( HTTP_GROUP, "Do not reuse HTTP connections" ).SystemProperty( "com.ixderio.HttpUrlConnection.noreuse" );
	public static final BooleanSetting	USE_HTTP10									= new BooleanSetting( HTTP_GROUP, "Use HTTP 1.0 (instead of HTTP 1.1 which is the default)" ).SystemProperty( "com.ixderio.HttpUrlConnection.sendHttp10" );
	public static final BooleanSetting	SNOOP_HTTP									= new BooleanSetting( HTTP_GROUP, "Snoop the outgoing HTTP traffic" ).PersistentProperty( "com.ixderio.HttpUrlConnection.snoop" );
	/**
	 * It is tied to SNOOP_HTTP only by its description; nothing in this file links the two
	 * settings.
	 */
	public static final BooleanSetting	SNOOP_HTTP_SPLIT_IN_OUT						= new BooleanSetting( HTTP_GROUP, "If snoop is turned on, split the request and the reply" ).PersistentProperty( "com.ixderio.HttpUrlConnection.snoop.split_in_out" );
	/**
	 * The key's last segment, noSocketErrorWrapping, is worded differently from the field name, so
	 * search by key when tracing what reads this flag.
	 */
	public static final BooleanSetting	DO_NOT_INVALIDATE_SOCKET_ON_ERROR			= new BooleanSetting( HTTP_GROUP, "Do not invalidate socket if there is an error.<br>You should leave this setting to 'off' if the product should invalidate the connection (i.e. the socket) as soon as there is an exception while doing an I/O. <br>You may want to put this setting to 'on' for cases where there would be 'legitimate exceptions' (e.g. user defined exceptions) that are not an indication that the connection is in an invalid state." ).SystemProperty( "com.ixderio.HttpUrlConnection.noSocketErrorWrapping" );
	/**
	 * 1420 is passed with the key, and no Unit or MinValue is chained, unlike the idle-time
	 * setting below.
	 */
	public static final IntegerSetting	BUFFER_SIZE									= new IntegerSetting( HTTP_GROUP, "MTU (maximum transmission unit)<br>Here we assume Ethernet for the MTU (maximum transmission unit) = 1500. 1420 comes from the optimistic position that assumes that both the IP and TCP headers are minimnum size (20 bytes each). <br>1420 = 1500 - 20 - 20. See <a href='http://rfc.sunsite.dk/rfc/rfc879.html'> http://rfc.sunsite.dk/rfc/rfc879.html</a> for more details." ).PersistentProperty( "com.ixderio.HttpUrlConnection.mtu", 1420 );
	public static final BooleanSetting	DO_FULL_SOCKET_VALIDATION					= new BooleanSetting( HTTP_GROUP, "Specifies whether the socket pool is allowed to 'probe' the connection (i.e. attempt to read a byte from the socket) in order to validate the state of a socket. <br> Since this test is quiet expensive, this setting should be turned on only if  a backend server exhibits erratic behaviors like closing a connection before the timeout it has specified  in the HTTP connection." ).PersistentProperty( "com.ixderio.doFullSocketValidation" );
	/**
	 * No value is passed with the key; SOCKET_MAX_USAGE_COUNT below follows the same form and
	 * gives 0 the same meaning.
	 */
	public static final IntegerSetting	SOCKET_DEFAULT_TIMEOUT						= new IntegerSetting( HTTP_GROUP, "Maximum number of <b>milliseconds</b> that a socket can be assumed to be valid <b>when</b> a timeout has not been specified on the connection. A value of 0 has no effect." ).PersistentProperty( "com.ixderio.SocketDefaultTimeOut" );
	/**
	 * 15000 ms, fifteen seconds, is passed with the key, and MinValue(3000) sets the floor at
	 * three seconds.
	 */
	public static final IntegerSetting	HTTP_SOCKET_IDLE_TIME_MS					= new IntegerSetting( HTTP_GROUP, "Maximum number of <b>milliseconds</b> after which a socket will be close if idle." ).PersistentProperty( "com.ixderio.httpSocketIdleTimeMs", 15000 ).Unit( "ms" ).MinValue( 3000 );
	public static final IntegerSetting	SOCKET_MAX_USAGE_COUNT						= new IntegerSetting( HTTP_GROUP, "Maximum number of usage times a socket can be assumed to be valid. A value of 0 has no effect" ).PersistentProperty( "com.ixderio.SocketMaxUsageCount" );
	/**
	 * The 40 by 5 input control leaves room for the line-feed separated form of the list; no value
	 * is passed with the key.
	 */
	public static final StringSetting	SSL_CIPHER_SUITES							= new StringSetting( HTTP_GROUP, "Comma or line feed separated list of enabled SSL cipher suites. Only supported cipher suites can be enabled.  Be aware that you must specify cipher suites in preference order. See the JSSE provider documentation for the list of supported cipher suites. Leave this setting empty to revert to the default list of enabled cipher suites." ).PersistentProperty( "com.ixderio.enabledCipherSuites" ).InputControlWidth(40).InputControlHeight(5);

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			JMS_GROUP									= new Group( "JMS" );
	/**
	 * Sending and listening have separate snoop flags, each with its own persistent key.
	 */
	public static final BooleanSetting	JMS_SNOOP_SENDER							= new BooleanSetting( JMS_GROUP, "Snoop messages being sent to JMS destinations" ).PersistentProperty( "com.ixderio.soapstation.jmssnoop.sender" );
	public static final BooleanSetting	JMS_SNOOP_LISTENER							= new BooleanSetting( JMS_GROUP, "Snoop messages from JMS destinations received by listeners" ).PersistentProperty( "com.ixderio.soapstation.jmssnoop.listener" );
	public static final BooleanSetting	JMS_UNCOMPRESSED_API_CALLS					= new BooleanSetting( JMS_GROUP, "Leave the payload of the task API calls uncompressed" ).PersistentProperty( "com.ixderio.jms.uncompressed.payload" );
	/**
	 * 8 threads are passed with the key, and MinValue(4) sets the floor, so an entered value of 2
	 * falls below the declared minimum.
	 */
	public static final IntegerSetting	JMS_THREAD_POOL_MAX_SIZE					= new IntegerSetting( JMS_GROUP, "Max size for the thread pool that executes the task API calls" ).PersistentProperty( "com.ixderio.jms.threadpool.maxSize", 8 ).MinValue( 4 ).Unit( "threads" );
	/**
	 * Same overload as the event log timeout, but with ProductSettings as the class and the key id
	 * as a string literal; 60 seconds is passed as a boxed Integer with a minimum of 1.
	 */
	public static final IntegerSetting	JMS_LISTENER_START_INTERVAL_SEC				= new IntegerSetting( JMS_GROUP, "Interval at which JMS listeners must be restarted." ).PersistentProperty( ProductSettings.class, "jmsListenerStartIntervalSec", "com.ixderio.ProductSettings.KEYID", new Integer( 60 ) ).MinValue( 1 ).Unit( "seconds" );
	/**
	 * 30 seconds, half the listener restart interval above, with the same key id and minimum.
	 */
	public static final IntegerSetting	JMS_SENDER_CACHE_TIMEOUT_SEC				= new IntegerSetting( JMS_GROUP, "Interval at which inactive JMS Senders are reclaimed." ).PersistentProperty( ProductSettings.class, "jmsSenderCacheTimeoutSec", "com.ixderio.ProductSettings.KEYID", new Integer( 30 ) ).MinValue( 1 ).Unit( "seconds" );
	public static final IntegerSetting	JMS_SESSION_CACHE_TIMEOUT_SEC				= new IntegerSetting( JMS_GROUP, "Interval at which inactive JMS Sessions are reclaimed." ).PersistentProperty( ProductSettings.class, "jmsSessionCacheTimeoutSec", "com.ixderio.ProductSettings.KEYID", new Integer( 60 ) ).MinValue( 1 ).Unit( "seconds" );
	/**
	 * The description is joined from two literals, the second starting with a line-break tag; the
	 * same 60-second value and minimum apply.
	 */
	public static final IntegerSetting	JMS_TEMPORARY_DESTINATION_CACHE_TIMEOUT_SEC	= new IntegerSetting( JMS_GROUP, "Interval at which temporary destinations are reclaimed." + "<br>Note: Temporary destinations will only be deleted when no more replies are expected." ).PersistentProperty( ProductSettings.class, "jmsTemporaryDestinationCacheTimeoutSec", "com.ixderio.ProductSettings.KEYID", new Integer( 60 ) ).MinValue( 1 ).Unit( "seconds" );
	public static final BooleanSetting	JMS_DISABLE_PROPERTY_FILTERING				= new BooleanSetting( JMS_GROUP, "Disable JMS properties filtering. By default, JMS properties which name are not valid JMS selector identifiers are filtered out when sending out JMS messages. Use this property to disable this behavior." ).PersistentProperty( "com.ixderio.jms.disablePropertyFiltering" );
	/**
	 * This description and the next separate their two parts with a newline character rather than
	 * a line-break tag.
	 */
	public static final BooleanSetting	JMS_DEBUG_SEND_JOBS							= new BooleanSetting( JMS_GROUP, "Log verbose status for JMS producer send jobs (NOT FOR PRODUCTION - VERY EXPENSIVE).\n" + "NOTE - this setting is ignored unless event log is in DEBUG mode." ).PersistentProperty( "com.ixderio.jms.debug.send.job.lists" );
	public static final BooleanSetting	JMS_DEBUG_PROVIDER_INFO						= new BooleanSetting( JMS_GROUP, "Debug retrieval of provider info (NOT FOR PRODUCTION).\n" + "NOTE - this setting is ignored unless the event log is in DEBUG mode." ).PersistentProperty( "com.ixderio.jms.debug.provider.info" );
	/**
	 * The only JMS setting bound through SystemProperty instead of PersistentProperty.
	 */
	public static final BooleanSetting	JMS_LOG_IGNORED_MESSAGES					= new BooleanSetting( JMS_GROUP, "Indicates whether ignored messages should be logged." ).SystemProperty( "com.ixderio.jms.logIgnoredMessages" );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			JNDI_GROUP									= new Group( "JNDI" );
	/**
	 * 5000 ms, five seconds, passed as a boxed Integer; MinValue(0) admits zero, unlike the JMS
	 * intervals, whose minimum is 1.
	 */
	public static final IntegerSetting	JNDI_LOOKUP_TIMEOUT_MS						= new IntegerSetting( JNDI_GROUP, "JNDI lookup timeout" ).PersistentProperty( ProductSettings.class, "jndiLookupTimeoutMs", "com.ixderio.ProductSettings.KEYID", new Integer( 5000 ) ).MinValue( 0 ).Unit( "ms" );
	/**
	 * 60 seconds with a minimum of 0, sharing the ProductSettings key id literal with the JMS
	 * intervals.
	 */
	public static final IntegerSetting	JNDI_CACHE_INACTIVITY_TIMEOUT_SEC			= new IntegerSetting( JNDI_GROUP, "The inactivity timeout for InitialContext instances and objects retrieved from JNDI." ).PersistentProperty( ProductSettings.class, "jndiCacheTimeoutSec", "com.ixderio.ProductSettings.KEYID", new Integer( 60 ) ).MinValue( 0 ).Unit( "seconds" );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			SQL_GROUP									= new Group( "SQL" );

	/**
	 * A LongSetting, so its value is passed as 20L; with the unit min that is twenty minutes, and
	 * no MinValue is chained.
	 */
	public static final LongSetting		SQL_CONNECTION_POOL_IDLE_CHECK				= new LongSetting( SQL_GROUP, "Check for idle database connections that can be release every N minutes." ).PersistentProperty( "com.ixderio.sql.SqlConnectionPool.IdleCheck", 20L ).Unit( "min" );
	public static final BooleanSetting	SQL_CONNECTION_POOL_PROACTIVE_CHECK			= new BooleanSetting( SQL_GROUP, "Check every minute if unused connections are invalid or idle for too long. Also check if connection is valid before being used." ).PersistentProperty( "com.ixderio.sql.SqlConnectionPool.ProActiveCheck", false );

	/**
	 * 3000 ms, three seconds, is passed; no MinValue is chained, which leaves room for the -1 that
	 * the description documents.
	 */
	public static final IntegerSetting	SQL_CONNECTION_POOL_ACQUIRE_TIMEOUT			= new IntegerSetting( SQL_GROUP, "Maximum amount of time to wait when acquiring a database connection. A value of 0 means " + "wait forever. A value of -1 means do not block, so there must be an available connection " + "in the database connection pool. " ).PersistentProperty( "com.ixderio.sql.acquire.timeout", 3000 ).Unit( "ms" );

	/**
	 * 1000 entries with a minimum of 0; RECORD_CACHE_TTL below governs the same Record cache by
	 * time.
	 */
	public static final IntegerSetting	RECORD_CACHE_SIZE							= new IntegerSetting( SQL_GROUP, "Max number of Record entries to cache." ).PersistentProperty( "com.ixderio.sql.Record.cacheSize", 1000 ).MinValue( 0 );

	/**
	 * 500 entries per batch with MinValue(0), so the documented meaning of 0 stays reachable.
	 */
	public static final IntegerSetting	STATISTIC_INSERT_BATCH_MAX_SIZE				= new IntegerSetting( SQL_GROUP, "Max number of Statistic entries to insert in a batch. Value 0 means all entries in one batch" ).PersistentProperty( "com.ixderio.sql.Statistics.InsertBatchMaxSize", 500 ).MinValue( 0 );
	public static final BooleanSetting	LOG_STATISTIC_PERSISTENCE_DETAILS			= new BooleanSetting( SQL_GROUP, "When ON, details on statistics persistence is logged. " ).PersistentProperty( "com.ixderio.sql.Statistics.LogPersistenceDetails", false );
	/**
	 * 0 is passed with the key, and no MinValue is chained.
	 */
	public static final IntegerSetting	STATISTIC_PERSISTENCE_MAX_RETRY				= new IntegerSetting( SQL_GROUP, "Number of times a statistics insert should be retried when there is an insertion error. The default of 0 means no retries." ).PersistentProperty( "com.ixderio.sql.Statistics.PersistenceStatsMaxRetry", 0 );

	/**
	 * 30 seconds per batch insert, with MinValue(0) allowing the unlimited case.
	 */
	public static final IntegerSetting	STATISTIC_INSERT_BATCH_INSERT_QUERY_TIMEOUT	= new IntegerSetting( SQL_GROUP, "The query timeout when inserting a batch of statistics. " + "Zero means that there is no limit." ).PersistentProperty( "com.ixderio.sql.Statistics.InsertBatchQueryTimeout", 30 ).MinValue( 0 ).Unit( "sec" );

	/**
	 * 3600000 ms is 60 minutes, so at the value passed the cache is dropped hourly; the minimum is
	 * 0.
	 */
	public static final IntegerSetting	RECORD_CACHE_TTL							= new IntegerSetting( SQL_GROUP, "Frequency to drop the Record Cache." ).PersistentProperty( "com.ixderio.sql.Record.cacheTtlMs", 3600000 ).MinValue( 0 ).Unit( "ms" );

	/**
	 * A LongSetting with 10L seconds and a declared minimum of one second between connection
	 * attempts.
	 */
	public static final LongSetting		CONN_RETRY_WAIT								= new LongSetting( SQL_GROUP, "How much time to wait to connect to the database again after failed attempt." ).PersistentProperty( "com.ixderio.sql.connRetryWait", 10L ).MinValue( 1 ).Unit( "seconds" );
		public static final BooleanSetting	SQL_CONNECTION_TRACE_STATEMENTS				= new BooleanSetting( SQL_GROUP, "Trace the operations (select, insert, update, delete) made on a database." );
		/**
		 * Anonymous IntegerSetting subclass, so that a change also invalidates the SQL connection
		 * pool; 900 seconds, fifteen minutes, is passed with the key below.
		 */
		public static final IntegerSetting	SQL_LONG_WAIT_TIMEOUT						= new IntegerSetting( SQL_GROUP, "Maximum amount of time to wait performing a long request " + "(like statistic rollup). This value, if set overrides the SQL default " + "regular wait timeout. Value of 0 means use the regular wait timeout.  Only Oracle connections " + "using Oracle thin/OCI driver uses that settings (as if set to 0 for the other databases/drivers)." ) {
																							@Override
																							protected void valueChanged ( int value )
																							{
																								// The base handling runs first and the pool is
																								// invalidated after it; removing this call would
																								// skip whatever IntegerSetting does on change.
																								super.valueChanged( value );
																								// The label passed matches the property key's last
																								// segment, and true is the second argument.
																								SqlConnectionPool.invalidate( "LongWaitTimeout", true );
																							}
																						}
																						.PersistentProperty( "com.ixderio.sql.LongWaitTimeout", 900 ).Unit( "seconds" );
	/**
	 * The description is built from three literals, and true is passed with the key.
	 */
	public static final BooleanSetting	AUDIT_REPORT_PRE_V8							= new BooleanSetting( SQL_GROUP,
																						"Include audit records from analyzer older than version 8.0" +
																						" in the audit reports." +
																						" This can be turned off if there are no analyzer older than version 8.0." ).PersistentProperty( "com.ixderio.audit.report.include.prev8", true );
	///////////////////////////////////////////////////////////////////////////////
	public static final String			DEFAULT_LB_HEADERS_KNOWN					= "X-Client-IP,WL-Proxy-Client-IP,HTTP_X-Forwarded-For,X-Forwarded-For";
	public static final Group			LB_GROUP									= new Group( "Load Balancer" );
	/**
	 * The value passed with the key is DEFAULT_LB_HEADERS_KNOWN, four comma-separated header
	 * names. Because that constant is a static final String initialized from a literal, it is a
	 * compile-time constant inlined into other classes that read it, so changing it requires
	 * recompiling them.
	 */
	public static final StringSetting	LB_FILTER_HEADERS							= new StringSetting( LB_GROUP, "Specifies the HTTP headers sent by load balancers and which " + "Ixderio  Intermediary should be filtering out before communicating with " + "the managed service." ).PersistentProperty( "com.ixderio.loadbalancer.filter.headers", DEFAULT_LB_HEADERS_KNOWN );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			CLUSTERING_GROUP							= new Group( "Clustering" );
	/**
	 * Every clustering setting is bound through SystemProperty; none uses PersistentProperty.
	 */
	public static final BooleanSetting	CLUSTERING_AUDIT_CONFIG_MODS				= new BooleanSetting( CLUSTERING_GROUP, "Audit modifications made to the config mgr through clustering." ).SystemProperty( "com.ixderio.clustering.auditConfigModifications" );
	/**
	 * With 0L passed, self-test starts off, and CLUSTERING_AUTO_SYNC below relies on this interval
	 * being nonzero, per its description.
	 */
	public static final LongSetting		CLUSTERING_SELF_TEST_INTERVAL				= new LongSetting( CLUSTERING_GROUP, "Interval at which the config mgr will compare its content " + "with the other cluster nodes. A value less than 1 means that self-test is disabled." ).SystemProperty( "com.ixderio.clustering.selfTestInterval", 0L ).Unit( "ms" );
	public static final BooleanSetting	CLUSTERING_SELF_TEST_STRICT					= new BooleanSetting( CLUSTERING_GROUP, "If turned on, the algorithm used to compare the content of the cluster nodes will be stricter " + "but more expensive.<br>" + "If turned off, a more lightweight algorith will be used.<br>" + "If you have a large configuration (more than 10MB), it is recommended to keep this setting off." ).SystemProperty( "com.ixderio.clustering.selfTestStrict" );
	public static final BooleanSetting	CLUSTERING_AUTO_SYNC						= new BooleanSetting( CLUSTERING_GROUP, "Turn this on if you want the cluster member to automatically synchronize itself " + "with the master if the config mgr contents are found to differ.<br>" + "This feature requires a non-zero self-test interval to be configured.<br>" + "It is currently not recommended to turn this setting on for configurations larger than 10MB.<br>" + "<i>This is experimental, so use at your own risks.</i>" ).SystemProperty( "com.ixderio.clustering.autoSync" );
	/**
	 * 20000L ms is twenty seconds; from this key on, the keys use the cluster prefix instead of
	 * clustering.
	 */
	public static final LongSetting		CLUSTERING_COMMIT_TIMEOUT					= new LongSetting( CLUSTERING_GROUP, "Maximum amount of milliseconds to wait for config mgr commit before raising " + "an exception." ).SystemProperty( "com.ixderio.cluster.commitTimeout", 20000L ).Unit( "ms" );
	public static final BooleanSetting	CLUSTERING_THREAD_DUMP_ON_TIMEOUT			= new BooleanSetting( CLUSTERING_GROUP, "Dump all the threads when a config mgr change is timing out.<br>" + "This is a troubleshooting tool that might help debug deadlock issues." ).SystemProperty( "com.ixderio.cluster.threadDumpOnTimeout" );
	public static final BooleanSetting	DISPLAY_ORIGIN								= new BooleanSetting( CLUSTERING_GROUP, "Display the call stack where the cluster message originated from." ).SystemProperty( "com.ixderio.cluster.broadcastOriginalInfo" );
	public static final BooleanSetting	CLUSTERING_GZIP								= new BooleanSetting( CLUSTERING_GROUP, "GZIP the data when synchronizing." ).SystemProperty( "com.ixderio.cluster.gzipSynchronize" );
	/**
	 * true is passed, so Java serialization is the starting encoding, and XML applies only when
	 * the setting is turned off.
	 */
	public static final BooleanSetting	CLUSTERING_JAVA								= new BooleanSetting( CLUSTERING_GROUP, "Use Java serialization as the encoding for cluster synchronization.<br>" + "If turned off, XML encoding is used." ).SystemProperty( "com.ixderio.cluster.javaEncodingSynchronize", true );
	/**
	 * false is passed explicitly with the key.
	 */
	public static final BooleanSetting	CLUSTERING_MISSED_MESSAGE					= new BooleanSetting( CLUSTERING_GROUP, "Simple troubleshooting tool that validates the order of the messages received from a given cluster member." ).SystemProperty( "com.ixderio.cluster.validateMessageOrdering", false );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			NETWORK_MAINTENANCE_GROUP					= new Group( "Network maintenance" );
	/**
	 * true is passed with the key, whereas the matching database maintenance state flag below
	 * passes none.
	 */
	public static final BooleanSetting	LOG_NETWORK_MAINTENANCE_STATE				= new BooleanSetting( NETWORK_MAINTENANCE_GROUP, "Log the network maintenance state at the " + "start and finish of execution of the network maintenance task" ).PersistentProperty( "com.ixderio.networkmaintenance.logState", true );

	///////////////////////////////////////////////////////////////////////////////
	public static final Group			DB_MAINTENANCE_GROUP						= new Group( "Database maintenance" );
	public static final BooleanSetting	LOG_DB_MAINTENANCE_SCRIPT_PARAMS			= new BooleanSetting( DB_MAINTENANCE_GROUP, "Log the parameters that are being sent to the statement " + "generator when the maintenance task runs" ).PersistentProperty( "com.ixderio.dbmaintenance.logParams" );
	public static final BooleanSetting	LOG_DB_MAINTENANCE_SCRIPT					= new BooleanSetting( DB_MAINTENANCE_GROUP, "Log the statements that are about to be executed " + "by the database maintenance task" ).PersistentProperty( "com.ixderio.dbmaintenance.logScript" );
	public static final BooleanSetting	LOG_DB_MAINTENANCE_STATE					= new BooleanSetting( DB_MAINTENANCE_GROUP, "Log the database maintenance state at the " + "start and finish of execution of the database maintenance task" ).PersistentProperty( "com.ixderio.dbmaintenance.logState" );

	/**
	 * The key ends in AuditPurgeBatchSize, although the setting covers both audit and statistic
	 * records, and 10000 records per iteration are passed. The AuditPurgeTimeBatch and
	 * StatsPurgeTimeBatch named in the description are the key endings of the next two settings.
	 */
	public static final IntegerSetting	PURGE_ITERATIVE_BATCH_SIZE					= new IntegerSetting( DB_MAINTENANCE_GROUP, "The max number of auditing and statistic records purged " + "in every iteration of the database maintenance purging " + "loop (for tables used by version 7 or older only; use AuditPurgeTimeBatch and StatsPurgeTimeBatch" + " for version 8 tables). Value of 0 means all records are purged in one transaction." ).PersistentProperty( "com.ixderio.dbmaintenance.AuditPurgeBatchSize", 10000 ).Unit( "records" );
	/**
	 * 60 minutes of audit data per iteration; no MinValue is chained, and 0 keeps its documented
	 * meaning.
	 */
	public static final IntegerSetting	PURGE_ITERATIVE_AUDIT_TIME_BATCH			= new IntegerSetting( DB_MAINTENANCE_GROUP, "The number of minutes of audit data that should be purged in every " + "iteration of the the auditing database purge loop. " + "The more data purged in one iteration, the bigger the database undo " + "or temporary tablespace should be. Each iteration purges only one " + "table at a time and performs a commit before the next iteration. " + "Value of 0 means one iteration should purge all target data." ).PersistentProperty( "com.ixderio.dbmaintenance.AuditPurgeTimeBatch", 60 ).Unit( "min" );
	/**
	 * The same 60-minute value as the audit time batch, under its own key.
	 */
	public static final IntegerSetting	PURGE_ITERATIVE_STATS_TIME_BATCH			= new IntegerSetting( DB_MAINTENANCE_GROUP, "The number of minutes of statistic data that should be purged in every " + "iteration of the statistic database purge loop. " + "The more data purged in one iteration, the bigger the database undo " + "tablespace should be. Each iteration purges only one " + "table at a time and performs a commit before the next iteration. " + "Value of 0 means one iteration should purge all target data." ).PersistentProperty( "com.ixderio.dbmaintenance.StatsPurgeTimeBatch", 60 ).Unit( "min" );
	/**
	 * 5 seconds between purge iterations; the key ends in AuditPurgeBatchDelay, although the
	 * description speaks of the purge loop in general.
	 */
	public static final IntegerSetting	PURGE_ITERATION_DELAY						= new IntegerSetting( DB_MAINTENANCE_GROUP, "The delay between purge loop (transactions of a sequence)." ).PersistentProperty( "com.ixderio.dbmaintenance.AuditPurgeBatchDelay", 5 ).Unit( "sec" );
}
