/*
 * Holds one process-wide set of debug and diagnostic flags and provides an admin-only HTML page
 * that reads and changes them. The flags start from system properties when the class loads. Other
 * code reads them through the getters, while the nested Servlet writes the fields directly while
 * it handles request parameters. Each request first applies its parameters and runs any actions it
 * asks for (config save, GC, cluster compare or sync, DNS lookup, MD5, log marker). It then
 * redraws the form from the updated state and writes results below it. An sql parameter switches
 * the whole page to a query client instead.
 */
package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.IClusterMessage;
import com.ixderio.cluster.IClusterMessageCtx;
import com.ixderio.config.ConfigTask;
import com.ixderio.config.Serializer;
import com.ixderio.settings.Setting;
import com.ixderio.settings.SettingsServlet;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.sql.SqlTxBase;
import com.ixderio.tieredadmin.TieredAdminHelper;
import com.ixderio.util.RefCounted;
import com.ixderio.util.Shared;
import com.ixderio.util.Util;

import java.beans.XMLDecoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds all state in the single instance. Callers reach it through singleton(), and
 * Servlet.service updates its private fields directly.
 */
public final class Features
{
  	/**
  	 * Created eagerly when the class loads, so the constructor's system property reads happen once
  	 * per JVM. Nothing here synchronizes access, so fields changed by one request are read
  	 * unguarded by other threads.
  	 */
  	private static final Features itsSingleton	= new Features();

  	/**
  	 * Request parameter names. Buttons send their name with value true and are read with
  	 * BaseUtil.booleanValue. Radio rows send true or false and are read with Boolean.valueOf. A
  	 * flag is only touched when its parameter is present.
  	 */
  	private static final String GC_PARAM 					= "gc";
  	private static final String DUMP_REFCOUNTED_PARAM 	= "refcounted";
  	/**
  	 * Hidden input that the Apply button sets to true just before the form submits.
  	 */
  	private static final String APPLY_CLICK_PARAM 		= "apply";
  	private static final String TRACE_PARAM				= "trace";
  	private static final String AGENT_EVENTS_PARAM		= "events";
  	private static final String AUDIT_SOAP_API_PARAM	= "soapapi";
  	private static final String AUDIT_CONFIG_CHANGES_PARAM= "auditConfigChanges";
	private static final String SAVE_PARAM 				= "save";
	private static final String SAVE_DEBUG_PARAM 		= "savedebug";
	private static final String SQL_QUERY_PARAM			= "sql";
  	private static final String PRODUCTCFG_PARAM 		= "productCfg";
  	private static final String SESSIONCFG_PARAM 		= "sessionCfg";
  	/**
  	 * Radio for the node rollup flag, which starts on unless a system property turns it off.
  	 */
  	private static final String NODEROLLUPLEVEL_PARAM 	= "noderolluplevel";
  	private static final String DECODED_HISTDATA_PARAM	= "decodedhistdata";
	private static final String DEBUG_PROVISIONING_PARAM= "debugProvisioning";
  	private static final String DEBUG_PORTAL_PARAM		= "debugPortal";
  	private static final String DEBUG_PORTAL_RESULTS_PARAM= "debugPortalResults";
  	private static final String DEBUG_FILTER_PARAM		= "debugFilter";
  	/**
  	 * Each action field comes as a text and click pair. The text travels with every form submit,
  	 * but the hidden click flag is set only by that row's own button. A plain Apply therefore
  	 * keeps the text without running the action.
  	 */
  	private static final String LOG_SEPARATOR_TEXT_PARAM= "logtext";
  	private static final String LOG_SEPARATOR_CLICK_PARAM= "log";
  	private static final String NSLOOKUP_TEXT_PARAM		= "nslookuptext";
  	private static final String NSLOOKUP_CLICK_PARAM	= "nslookup";
  	private static final String TEST_INETADDRESS_TEXT_PARAM	= "inetaddrtext";
  	private static final String TEST_INETADDRESS_CLICK_PARAM= "inetaddr";

  	/**
  	 * Radio that turns FDR status logging on or off. A value other than "true" turns it off.
  	 */
  	private static final String LOG_FLIGHT_DATA_RECORDER_STATUS= "logFDRStatus";

  	/**
  	 * Textarea holding the audit filter XML. Service accepts it only when the session token in the
  	 * same request matches.
  	 */
  	private static final String FILTER_TEXT_PARAM	= "filterText";
  	/**
  	 * Radio that turns API auditing on or off. The filter is rebuilt only when this parameter is
  	 * present.
  	 */
  	private static final String FILTER_ON_PARAM		= "filterOn";

  	private static final String DEBUG_DEPLOYMENT_PARAM		= "debugDeployment";
  	private static final String MD5_STRING_TEXT_PARAM		= "md5str";
  	private static final String MD5_STRING_CLICK_PARAM		= "md5strclick";
  	private static final String PROVIDER_KEY_RESYNC_PARAM	= "providerKeyResync";
  	/**
  	 * Button that requests a thread dump. It runs after the rest of the page has been written.
  	 */
  	private static final String REQUEST_THREAD_DUMP_PARAM	= "threadDump";
  	private static final String RESET_CLOCK_PROFILING_PARAM= "resetClockProfiling";
  	/**
  	 * Capitalized unlike its neighbours. It is matched exactly as written, both in the button URL
  	 * and in the presence check.
  	 */
  	private static final String CONFIG_RESYNC_PARAM			= "ConfigResync";
  	// Cluster parameters.
  	private static final String REFRESH_CLUSTER_INFO_PARAM	= "refreshClusterInfo";
  	/**
  	 * The buttons for these parameters appear only on clustered nodes, but service acts on them
  	 * whenever they are present, clustered or not.
  	 */
  	private static final String CLUSTER_CONFIG_DUMP_PARAM		= "clusterConfigDump";
  	private static final String CLUSTER_CONFIG_COMPARE_PARAM	= "clusterConfigCompare";
  	private static final String CLUSTER_CONFIG_COMPARE_STRICT_PARAM	= "clusterConfigStrictCompare";
  	private static final String CLUSTER_CONFIG_SYNC_PARAM	= "clusterConfigSync";

  	// HTML element id of the block holding the audit filter text
  	private static final String DIV_ID = "filterDivID";

  	/**
  	 * Starting content for the audit filter textarea when no filter text is stored. It is
  	 * HTML-escaped once here, so printAuditParam writes it out without escaping it again. The
  	 * browser turns the entities back into XML, so submitting it unchanged posts plain XMLDecoder
  	 * input. Only the first object is live: an AndFilter matching IConfigTask calls to the listed
  	 * mutating methods. The other three samples sit inside XML comments, which the decoder skips.
  	 */
  	private static final String DEFAULT_TEXT =
 	    Serializer.escape(
	      "<java version='1.0' class='java.beans.XMLDecoder'>\n\n" +
	      "\n\n" +
	      "<!--\n" +
	      "\tAudit only methods of IConfigTask that modifies the configuration.\n" +
	      "-->\n" +
	      "<object class='com.ixderio.AuditSession$AndFilter'>\n" +
	      "\t<void method='add'>\n" +
	      "\t\t<object class='com.ixderio.AuditSession$ContainsFilter'>\n" +
	      "\t\t\t<string>class</string>\n" +
	      "\t\t\t<string>IConfigTask</string>\n" +
	      "\t\t</object>\n" +
	      "\t</void>\n" +
	      "\t<void method='add'>\n" +
	      "\t\t<object class='com.ixderio.AuditSession$OrFilter'>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>put</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>putMany</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>set</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>setMany</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>delete</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>deleteMany</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>forceVersion</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>replicate</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>synchronize</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>garbageCollect</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t</object>\n" +
	      "\t</void>\n" +
	      "\t<void property='showCallStack'>\n" +
	      "\t\t<boolean>false</boolean>\n" +
	      "\t</void>\n" +
	      "</object>\n" +
	      "\n" +
	      "\n" +
	      "\n" +
	      "<!--\n" +
	      "\tAudit everything except read-only methods of IConfigTask.\n" +
	      "-->\n" +
	      "<!--\n" +
	      "<object class='com.ixderio.AuditSession$OrFilter'>\n" +
	      "\t<void method='add'>\n" +
	      "\t\t<object class='com.ixderio.AuditSession$NotFilter'>\n" +
	      "\t\t\t<object class='com.ixderio.AuditSession$ContainsFilter'>\n" +
	      "\t\t\t\t<string>class</string>\n" +
	      "\t\t\t\t<string>IConfigTask</string>\n" +
	      "\t\t\t</object>\n" +
	      "\t\t</object>\n" +
	      "\t</void>\n" +
	      "\t<void method='add'>\n" +
	      "\t\t<object class='com.ixderio.AuditSession$OrFilter'>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>put</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>putMany</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>set</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>setMany</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>delete</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>deleteMany</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>forceVersion</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>replicate</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>synchronize</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t\t<void method='add'>\n" +
	      "\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t<string>garbageCollect</string>\n" +
	      "\t\t\t\t</object>\n" +
	      "\t\t\t</void>\n" +
	      "\t\t</object>\n" +
	      "\t</void>\n" +
	      "\t<void property='showCallStack'>\n" +
	      "\t\t<boolean>false</boolean>\n" +
	      "\t</void>\n" +
	      "</object>\n" +
	      "-->\n" +
	      "\n" +
	      "\n" +
	      "\n" +
	      "<!-- Only calls to IConfigTask.find from an Admin and with the specific\n" +
	      "     method name in the call stack will be audited. -->\n" +
	      "<!--\n" +
	      "<object class='com.ixderio.AuditSession$AndFilter'>\n" +
	      "    <void method='add'>\n" +
	      "        <object class='com.ixderio.AuditSession$ContainsFilter'>\n" +
	      "            <string>class</string>\n" +
	      "            <string>IConfigTask</string>\n" +
	      "        </object>\n" +
	      "    </void>\n" +
	      "    <void method='add'>\n" +
	      "        <object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "            <string>method</string>\n" +
	      "            <string>find</string>\n" +
	      "        </object>\n" +
	      "    </void>\n" +
	      "    <void method='add'>\n" +
	      "        <object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "            <string>role</string>\n" +
	      "            <string>Admin</string>\n" +
	      "        </object>\n" +
	      "    </void>\n" +
	      "    <void method='add'>\n" +
	      "        <object class='com.ixderio.AuditSession$ContainsFilter'>\n" +
	      "            <string>callstack</string>\n" +
	      "            <string>NetworkSiteFinder.computeChildrenSites</string>\n" +
	      "        </object>\n" +
	      "    </void>\n" +
	      "    <void property='showCallStack'>\n" +
	      "        <boolean>true</boolean>\n" +
	      "    </void>\n" +
	      "</object>\n" +
	      "-->\n" +
	      "\n" +
	      "\n" +
	      "<!-- All UI calls -->\n" +
	      "<!--\n" +
	      "<object class='com.ixderio.AuditSession$AndFilter'>\n" +
	      "\t<void method='add'>\n" +
	      "\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t<string>username</string>\n" +
	      "\t\t\t<string>User_Admin</string>\n" +
	      "\t\t</object>\n" +
	      "\t</void>\n" +
	      "\t<void method='add'>\n" +
	      "\t\t<object class='com.ixderio.AuditSession$NotFilter'>\n" +
	      "\t\t\t<object class='com.ixderio.AuditSession$OrFilter'>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>getUserProperty</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>getRegisteredLicenseInfo</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>computeEventStates</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>findLocaleInfo</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>setUserProperty</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>find</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>get</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>expiredLicense</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>executeMatcher</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>getNetworkIconLastModifiedIdentifier</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>findByKey</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>canAccess</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>getLogicalElements</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t\t<void method='add'>\n" +
	      "\t\t\t\t\t<object class='com.ixderio.AuditSession$EqualsFilter'>\n" +
	      "\t\t\t\t\t\t<string>method</string>\n" +
	      "\t\t\t\t\t\t<string>userRoleName</string>\n" +
	      "\t\t\t\t\t</object>\n" +
	      "\t\t\t\t</void>\n" +
	      "\t\t\t</object>\n" +
	      "\t\t</object>\n" +
	      "\t</void>\n" +
	      "\t<void property='showCallStack'>\n" +
	      "\t\t<boolean>true</boolean>\n" +
	      "\t</void>\n" +
	      "</object>\n" +
	      "-->\n" +
	      "\n" +
	      "\n" +
	      "</java>"
       , false);

	/**
	 * Set from the trace radio. Agents and intermediaries read it through getIsTracingExecution.
	 */
	private boolean itIsTracingExecution;
	/**
	 * Whether API auditing is switched on. It can be true while no filter is installed, if
	 * decoding the filter text failed.
	 */
	private boolean itIsAuditingAPIs;
	/**
	 * Last accepted filter XML, kept even when auditing is off so the textarea shows it again.
	 * Null until a form submit supplies text or setAuditingAPIsFilter stores some.
	 */
	private String itsAuditingAPIsFilter;
	private boolean itIsAuditingAgentEvents;
	/**
	 * On by default. Boolean.getBoolean returns true only when the property equals "true",
	 * ignoring case, so only that value disables rollup at startup.
	 */
	private boolean itIsNodeRollupLevel = !Boolean.getBoolean("com.ixderio.lg.server.disableNodeRollup");
	private boolean itRetrievesDecodedData;
	private boolean itMustDebugProvisioning;
	private boolean itMustDebugPortal;
	private boolean itMustDebugPortalResults;
	/**
	 * Off unless the logFdrStatus property is "true". The logFDRStatus radio can change it later.
	 */
	private boolean itLogsFDRStatus		= Boolean.getBoolean("com.ixderio.lg.agent.logFdrStatus");
	/**
	 * Debug pattern text as the user typed it, without the suffix service appends. Service
	 * compares it with the incoming value to decide whether Log.setDebugPatterns must be called.
	 */
	private String itsDebugFilter;

	private boolean itMustDebugDeployment;
	/**
	 * Set by the resync button and cleared again through resetMustResyncProviderKey. Only the
	 * parameter's presence sets it.
	 */
	private boolean itMustResyncProviderKey;
	/**
	 * Same one-shot pattern as the provider key flag: the Sync config button sets it and
	 * resetMustResyncConfig clears it.
	 */
	private boolean itMustResyncConfig;

  	/**
  	 * Base property name. The constructor appends ".debug" to read the initial provisioning debug
  	 * flag.
  	 */
  	public static final String PROVISION_PROPERTY =
      			"com.ixderio.lg.server.task.provisioning";

  	/**
  	 * Read once when the class loads. It gates both the SQL mode in service and the link to it, so
  	 * turning SQL queries on or off needs a restart.
  	 */
  	public static final boolean itAllowsSqlQueries = Boolean.getBoolean( "com.ixderio.sqlgui");

  	private Features()
  	{
		// For example, -Dcom.ixderio.lg.server.task.provisioning.debug=true starts provisioning
		// debugging on.
		itMustDebugProvisioning	= Boolean.getBoolean( PROVISION_PROPERTY + ".debug");
		// Defaults to an empty string, so the debug filter field starts blank. This value is only
		// remembered here and is not passed to Log.
		itsDebugFilter = System.getProperty( "com.ixderio.DebugPatterns", "");
  	}

	public static Features singleton()
	{
		return itsSingleton;
	}

  	/**
  	 * A null argument turns auditing off, and any other value turns it on. The method stores only
  	 * the flag and the text. An AuditSession filter is built from the text only when service
  	 * decodes it.
  	 */
  	public void setAuditingAPIsFilter( String auditingAPIsFilter)
  	{
  		itIsAuditingAPIs = (auditingAPIsFilter != null);
  		itsAuditingAPIsFilter = auditingAPIsFilter;
  	}

  	/**
  	 * Plain read of a flag that service changes. The same holds for the getters below.
  	 */
  	public boolean getIsTracingExecution()
  	{
  		return itIsTracingExecution;
  	}

  	public boolean getIsAuditingAgentEvents()
  	{
  		return itIsAuditingAgentEvents;
  	}

  	public boolean getIsNodeRollupLevel()
  	{
  		return itIsNodeRollupLevel;
  	}

  	public boolean getRetrievesDecodedData()
  	{
  		return itRetrievesDecodedData;
  	}

	public boolean getMustDebugProvisioning()
	{
		return itMustDebugProvisioning;
	}

	public boolean getMustDebugPortal()
	{
		return itMustDebugPortal;
	}

	public boolean getMustDebugPortalResults()
	{
		return itMustDebugPortalResults;
	}

	public boolean getLogsFDRStatus()
	{
		return itLogsFDRStatus;
	}

	public boolean getMustDebugDeployment()
	{
		return itMustDebugDeployment;
	}

	public boolean getMustResyncProviderKey()
	{
		return itMustResyncProviderKey;
	}

	public boolean getMustResyncConfig()
	{
		return itMustResyncConfig;
	}

	/**
	 * Clears the one-shot flag once the scheduled provider key resync has been handled.
	 */
	public void resetMustResyncProviderKey()
	{
		itMustResyncProviderKey = false;
	}

	/**
	 * Clears the one-shot flag once the requested config resync has been handled.
	 */
	public void resetMustResyncConfig()
	{
		itMustResyncConfig = false;
	}

	/**
	 * Base for the diagnostics servlet. Subclasses supply doService, and service builds the page
	 * onto a given Writer. The displayExtraOptions and displayExtraResults hooks let subclasses
	 * add table rows and output after the table.
	 */
	public abstract static class Servlet extends HttpServlet
	{

		/**
		 * Sends POST to the same path as GET. The form posts while the buttons navigate with GET,
		 * and both then pass the same role check.
		 */
		public final void doPost(
			HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException
		{
			doGet( request, response);
		}

		public final void doGet(
			HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException, IOException
		{
			// The role check comes before any parameter is read. A non-admin request gets 403 and
			// no flag changes or actions take place.
			if( !TieredAdminHelper.isSuperUserOrAdminRole(AccessControlState.getUserRoleName()))
			{
		   		response.sendError( HttpServletResponse.SC_FORBIDDEN);
		   		return;
	   		}

			try
			{
				doService( request, response);
			}
			catch( APIException e)
			{
				// Only the message text is passed on to the ServletException. The APIException
				// itself is not attached as a cause.
				throw new ServletException( e.getMessage());
			}
			return;
		}

	   	/**
	   	 * Static name reported by getServletInfo.
	   	 */
	   	public String getServletInfo() { return "Features"; }

	   	/**
	   	 * Subclass entry point, run only after the role check in doGet has passed.
	   	 */
	   	protected abstract void doService(
	   		HttpServletRequest request,
	   		HttpServletResponse response)
	   		throws APIException, IOException, ServletException;

	   	/**
	   	 * Applies the request's parameters to the singleton and to stored settings, and runs any
	   	 * requested actions. It then writes the options form inside a table and finally the result
	   	 * sections. Parameters are handled before any row is written, so each control shows the
	   	 * value just applied. Errors from actions are mostly written into the page in red rather
	   	 * than thrown.
	   	 */
	   	protected void service(
	   		Writer out,
	   		HttpServletRequest request,
	   		HttpServletResponse response)
	   		throws APIException, IOException, ServletException
	   	{
			Features	features	= Features.singleton();

			// Read before the soap parameter is handled. The local copy is updated there, so the
			// radio shows the new state without reading the settings again.
			boolean isAuditingSoapApis = SoapFrameworkSettings._isAuditingIncomingCalls();

			// The Hide buttons send productCfgHide or sessionCfgHide instead. The plain parameter
			// is then absent, these come out false and the section disappears.
			boolean showProductCfg = BaseUtil.booleanValue(request.getParameter( PRODUCTCFG_PARAM ));
			boolean showSessionCfg = BaseUtil.booleanValue(request.getParameter( SESSIONCFG_PARAM ));

			// Get the SQL query part of the URL. As soon as it exists, we're only going to bother with the SQL part of the
			// page.
			String sqlQuery = request.getParameter( SQL_QUERY_PARAM );
			// Returns early, so none of the other parameters on the same request are applied. For
			// example, sql together with save=true shows the query client but does not save.
			if( itAllowsSqlQueries == true && sqlQuery != null )
			{
				serviceSql( out, request, response, sqlQuery.trim() );
				return;
			}

			// Settings can be missing. In that case the config change audit choice is neither
			// applied nor shown, and a warning is written instead.
			ProductSettings settings = (ProductSettings)Shared.designConfigMgr().findByKey( "com.ixderio.ProductSettings.KEYID");
			ConfigChangeRecordFilter configChangeRecordFilter;
			// Turns a missing settings object or a missing filter into NO_RECORD. This gives the
			// later equality check and printChoice a non-null value.
			if( settings == null)
			{
				configChangeRecordFilter = ConfigChangeRecordFilter.NO_RECORD;
			}
			else
			{
				configChangeRecordFilter = settings.getConfigChangeRecordFilter();
				if( configChangeRecordFilter == null)
				{
					configChangeRecordFilter = ConfigChangeRecordFilter.NO_RECORD;
				}
			}

			// --- MARKETPLACE FEATURES ---
			if( request.getParameter( PROVIDER_KEY_RESYNC_PARAM) != null)
			{
				// Only presence is checked, so even providerKeyResync=false schedules the resync.
				features.itMustResyncProviderKey = true;
			}



			// --- DEPLOYER FEATURES ---
			if( request.getParameter( CONFIG_RESYNC_PARAM) != null)
			{
				// Presence-only as well. The flag stays set until resetMustResyncConfig is called.
				features.itMustResyncConfig = true;
			}


			// Each cluster action runs once for every request that carries its parameter.
			// Reloading the resulting URL runs it again.
			if( request.getParameter( REFRESH_CLUSTER_INFO_PARAM) != null)
			{
				ClusterManager.SINGLETON.refreshClusterInfo();
			}
			if( request.getParameter( CLUSTER_CONFIG_DUMP_PARAM) != null)
			{
				// The message is built on this node, so every receiving member writes a file with
				// the same timestamped name into its own logs directory.
				ClusterManager.SINGLETON.send( new DumpToDiskMessage());
			}
			if( request.getParameter( CLUSTER_CONFIG_COMPARE_PARAM) != null)
			{
				// The false argument asks for the lighter comparison, which according to the
				// button text looks only at version numbers. The strict one below passes true.
				ConfigTask.getConfigMgrImp().compareHash( false);
			}
			if( request.getParameter( CLUSTER_CONFIG_COMPARE_STRICT_PARAM) != null)
			{
				ConfigTask.getConfigMgrImp().compareHash( true);
			}
			if( request.getParameter( CLUSTER_CONFIG_SYNC_PARAM) != null)
			{
				Shared.designConfigMgr().synchronize();
			}
			// --- END DEPLOYER FEATURES ---

			// Flight Data Recorder status logging
			String fdrStatusParam = request.getParameter( LOG_FLIGHT_DATA_RECORDER_STATUS );
			if( fdrStatusParam != null )
			{
				// Boolean.valueOf is case-insensitive and gives false for anything other than
				// "true", so a mistyped value turns logging off.
				features.itLogsFDRStatus = Boolean.valueOf(fdrStatusParam).booleanValue();
			}

			// Tracing of policy execution
			String traceParam = request.getParameter( TRACE_PARAM );

			if( traceParam != null)
			{
				features.itIsTracingExecution = Boolean.valueOf( traceParam).booleanValue();
			}

			// Auditing of API calls. The filter text is taken only from the page's own form, which
			// carries the session token, since it is decoded into objects.
			boolean isFromForm = SettingsServlet.getToken( request).equals( request.getParameter( SettingsServlet.TOKEN_PARAM));
			// A submit without the token still lets filterOn act, but only on the filter text
			// stored earlier.
			String filterTextParam = isFromForm ? request.getParameter( FILTER_TEXT_PARAM ) : null;
			// Computed before the new text is stored. When no text arrives but some is stored,
			// this is true. Example: stored text X, request filterOn=true without a token gives
			// null versus X, so it is true and X is decoded again.
			boolean filterTextChanged = !BaseUtil.equals(filterTextParam, features.itsAuditingAPIsFilter);
			if( filterTextParam != null)
			{
				features.itsAuditingAPIsFilter = filterTextParam;
			}
			String filterOnParam = request.getParameter( FILTER_ON_PARAM );
			if( filterOnParam != null)
			{
				boolean filterOn = Boolean.valueOf( filterOnParam).booleanValue();
				// The filter is rebuilt only when the text changed or auditing flipped. An Apply
				// that changes neither keeps the installed filter.
				boolean filterStateChanged = filterTextChanged || (filterOn != features.itIsAuditingAPIs);
				features.itIsAuditingAPIs = filterOn;


				// When auditing is on but no text has ever been stored, this falls to the else
				// branch and any installed filter is removed.
				if( features.itIsAuditingAPIs && null != features.itsAuditingAPIsFilter)
				{
					if( filterStateChanged)
					{
						try
						{
							// readObject returns the first top-level object in the XML, which must
							// implement AuditSession.IFilter. Parse errors or a wrong type fall
							// into the catch. In that case setFilter is not reached, the previous
							// filter stays, and itIsAuditingAPIs is still true.
							byte IBytes[]	= features.itsAuditingAPIsFilter.getBytes( "UTF-8");
							XMLDecoder decoder = new XMLDecoder( new ByteArrayInputStream( IBytes));

							AuditSession.IFilter myFilter = (AuditSession.IFilter)decoder.readObject();
							AuditSession.setFilter( myFilter);

							decoder.close();
						}
						catch( Throwable t)
						{
							// The failure is written into the page and the rest of the parameters
							// are still processed.
							out.write( "<font color=red>Failed to configure filter:</font><br><pre>");
							out.write( APIException.stackDump( t));
							out.write( "</pre>\n");
						}
					}
				}
				else
				{
					// Covers auditing turned off as well as auditing on with no stored text.
					AuditSession.setFilter( null);
				}
			}

			// AGENT: auditing of all event types.
			String eventsParam = request.getParameter( AGENT_EVENTS_PARAM );
			if( eventsParam != null)
			{
				// Set from the events radio, which appears only on agents and intermediaries.
				features.itIsAuditingAgentEvents = Boolean.valueOf( eventsParam).booleanValue();
			}


			// SERVER: node rollup level
			String rollupParam = request.getParameter( NODEROLLUPLEVEL_PARAM );
			if( rollupParam != null)
			{
				// Overrides the value that came from the disableNodeRollup property at startup.
				features.itIsNodeRollupLevel = Boolean.valueOf( rollupParam).booleanValue();
			}

			// SERVER: decoded statistics retrieval
			String decodedParam = request.getParameter( DECODED_HISTDATA_PARAM );
			if( decodedParam != null)
			{
				// Set from the decoded statistics radio, which only servers show.
				features.itRetrievesDecodedData = Boolean.valueOf( decodedParam).booleanValue();
			}

			// debugging provisioning flag
			String provisioningParam = request.getParameter( DEBUG_PROVISIONING_PARAM );
			if( provisioningParam != null)
			{
				// Overrides the value read from the provisioning debug property in the
				// constructor.
				features.itMustDebugProvisioning = Boolean.valueOf( provisioningParam).booleanValue();
			}

			// debugging portal flag
			String portalParam = request.getParameter( DEBUG_PORTAL_PARAM );
			if( portalParam != null)
			{
				// Set from the debug portal radio on servers.
				features.itMustDebugPortal = Boolean.valueOf( portalParam).booleanValue();
			}

			// debugging portal flag for results
			String portalResultsParam = request.getParameter( DEBUG_PORTAL_RESULTS_PARAM );
			if( portalResultsParam != null)
			{
				// Set from the debug portal results radio on servers.
				features.itMustDebugPortalResults = Boolean.valueOf( portalResultsParam).booleanValue();
			}


			// debugging deployment flag
			String depParam = request.getParameter( DEBUG_DEPLOYMENT_PARAM );
			if( depParam != null)
			{
				// The debug deployment row is printed for every product type, so this can change
				// anywhere.
				features.itMustDebugDeployment = Boolean.valueOf( depParam).booleanValue();
			}

			String configChangesParam = request.getParameter( AUDIT_CONFIG_CHANGES_PARAM);
			// Ignored when there are no product settings. An unknown value from fromString becomes
			// NO_RECORD. The settings are written back only when the choice actually differs,
			// which avoids a config put on every Apply.
			if( configChangesParam != null && settings != null)
			{
				ConfigChangeRecordFilter filter = ConfigChangeRecordFilter.fromString( configChangesParam);
				if( filter == null)
				{
					filter = ConfigChangeRecordFilter.NO_RECORD;
				}
				if( !BaseUtil.equals( configChangeRecordFilter, filter))
				{
					// The local copy is also updated, so the select list shows the stored value
					// right away.
					settings.setConfigChangeRecordFilter( filter);
					Shared.designConfigMgr().put( settings);
					configChangeRecordFilter = filter;
				}
			}

			// Auditing of incoming SOAP calls
			String soapApiParam = request.getParameter( AUDIT_SOAP_API_PARAM );
			// The settings object is changed only when the requested state differs from the
			// current one. If none exists, it is created with its fixed key and published before
			// the put.
			if( soapApiParam != null)
			{
				boolean isAuditing = Boolean.valueOf( soapApiParam).booleanValue();
				if( isAuditing != isAuditingSoapApis)
				{
					SoapFrameworkSettings soapSettings;

					soapSettings = (SoapFrameworkSettings)Shared.designConfigMgr().findByKey( "SoapFrameworkSettings.KEYID");
					if( soapSettings == null)
					{
						soapSettings = new SoapFrameworkSettings();
						soapSettings.setKeyID( "SoapFrameworkSettings.KEYID");
						soapSettings._setIsPublished( true);
					}
					soapSettings.setIsAuditingIncomingCalls( isAuditing ? Boolean.TRUE : Boolean.FALSE);
					Shared.designConfigMgr().put( soapSettings);
					isAuditingSoapApis = isAuditing;
				}
			}

			// Save the ConfigMgr on disk
			if( BaseUtil.booleanValue(request.getParameter( SAVE_PARAM )))
			{
				// The notice is written first, so it appears even if the save then fails and the
				// stack dump follows it.
				out.write( "Saving config database.<br>\n");
				try
				{
					// Failures are caught and shown inline, and the page keeps rendering.
					Shared.designConfigMgr().save( );
				}
				catch( Throwable t)
				{
					out.write( "<font color=red>Failed to save config database:</font><br><pre>");
					out.write( APIException.stackDump( t));
					out.write( "</pre>\n");
				}
			}

			// System.gc only requests a collection, so the message confirms the request and not
			// that memory was freed.
			if( BaseUtil.booleanValue(request.getParameter( GC_PARAM )))
			{
				out.write( "Triggered JVM garbage collector.<br>\n");
				System.gc();
			}

			if( BaseUtil.booleanValue(request.getParameter( RESET_CLOCK_PROFILING_PARAM )))
			{
				out.write( "Clock profiling was reset.<br>\n");
				// Resets the clock profiling counters. The button for it only appears when
				// ClockProfile is enabled.
				ClockProfile.reset();
			}

			if( BaseUtil.booleanValue(request.getParameter( SAVE_DEBUG_PARAM )))
			{
				out.write( "Saving config database in debug mode.<br>\n");
				try
				{
					// saveDebug(null) returns the path it wrote, which is echoed to the page.
					String pathname = Shared.designConfigMgr().saveDebug( null);
					out.write( "Saved config to: ");
					out.write( pathname);
					out.write( "<br>\n");
				}
				catch( Throwable t)
				{
					out.write( "<font color=red>Failed to save config database:</font><br><pre>");
					out.write( APIException.stackDump( t));
					out.write( "</pre>\n");
				}
			}

			// Called by the audit radios' onclick to show or hide the filter div without reloading
			// the page.
			out.write(
			   "<script>\n" +
			   "function showFilter(showIt)\n" +
			   "{\n" +
			   "\tvar myDiv = document.getElementById('" + DIV_ID + "');\n" +
			   "\tif (showIt)\n" +
			   "\t\tmyDiv.style.display='block';\n" +
			   "\telse\n" +
			   "\t\tmyDiv.style.display='none';\n" +
			   "}\n" +
			   "</script>\n");

			out.write(
				"<h2>Options</h2>" +
				"");
			if( settings == null)
			{
				// Without product settings the config change audit row is also left out below.
				out.write( "<font color=red>Warning: no product settings found which means " +
						"you cannot set the config mgr to audit the changes.</font><br><br>");
			}
			// The hidden token field is what makes the next submit pass the isFromForm check, so
			// filter text edits are accepted only through this form.
			out.write( "<form method='POST' action='?'>\n" +
				  "<input type=hidden name='" + SettingsServlet.TOKEN_PARAM + "' value='" + SettingsServlet.getToken( request) + "'>\n" +
				  "<table class='tableform' style='width:auto'>\n" +
			 	  "<tr><th class=tableform>Feature</th><th class=tableform>Value</th></tr>\n");

			// Rows are chosen by ProductInfo, so a product reporting both roles gets both groups.
			if( ProductInfo.isIxderioAgent() || ProductInfo.isIxderioIntermediary())
			{
				printParam( out, "Trace policy execution (what conditions evaluate to)", features.getIsTracingExecution(), TRACE_PARAM);
				printParam( out, "Log Flight Data Recorder status", features.getLogsFDRStatus(), LOG_FLIGHT_DATA_RECORDER_STATUS);
				printParam( out, "Audit agent events", features.getIsAuditingAgentEvents(), AGENT_EVENTS_PARAM);
			}
			if (ProductInfo.isIxderioServer())
			{
				printParam( out, "Use Node Level Rollup", features.getIsNodeRollupLevel(), NODEROLLUPLEVEL_PARAM);
				printParam( out, "Debug provisioning", features.getMustDebugProvisioning(), DEBUG_PROVISIONING_PARAM);
				printParam( out, "Debug portal", features.getMustDebugPortal(), DEBUG_PORTAL_PARAM);
				printParam( out, "Debug portal results", features.getMustDebugPortalResults(), DEBUG_PORTAL_RESULTS_PARAM);
				printParam( out, "Retrieve decoded statistics gather", features.getRetrievesDecodedData(), DECODED_HISTDATA_PARAM);
			}

			// API call auditing
			printAuditParam( out, features.itIsAuditingAPIs, features.itsAuditingAPIsFilter);

			// SOAP APIs auditing
			printParam( out, "Audit SOAP APIs", isAuditingSoapApis, AUDIT_SOAP_API_PARAM);
			// Reflects the value just applied above.
			printParam( out, "Debug deployment", features.getMustDebugDeployment(), DEBUG_DEPLOYMENT_PARAM);

			// Guarded because printChoice needs the current filter and there is nothing to store
			// it in without settings.
			if( settings != null)
			{
				// (a) auditing of ConfigMgr changes.
				printChoice( out, "Audit config manager changes", configChangeRecordFilter, AUDIT_CONFIG_CHANGES_PARAM);
			}

			// Save the config database on disk.
			printButton( out, "Save configuration now", " Save ", SAVE_PARAM);

			// Garbage Collection & Reference Counted List Dump
			printButton( out, "Force garbage collect now", "  GC   ", GC_PARAM);

			// Shown only when profiling is enabled, but the reset parameter is handled above
			// either way.
			if (ClockProfile.enabled())
			{
				printButton( out, "Reset the clock profiling now", " Reset ", RESET_CLOCK_PROFILING_PARAM);
			}

			// The dump parameter is handled after the table regardless of this check.
			if (CommonSettings.KEEP_REF_OBJECTS.isTrue())
			{
				printButton( out, "Dump reference counts now", "References", DUMP_REFCOUNTED_PARAM);
			}

			// Offered only when Util.canDoThreadDump allows it. The request itself is carried out
			// at the very end of service.
			if( Util.canDoThreadDump())
			{
				printButton( out, "Request a thread dump (can be retrieved with support.zip)", "  Thread Dump  ", REQUEST_THREAD_DUMP_PARAM);
			}


			// On the first visit the text is absent and the default marker fills the field without
			// logging it. Later submits log only when the click flag is "true", meaning Log Now
			// was pressed. A plain Apply sends an empty flag.
			String logText = request.getParameter( LOG_SEPARATOR_TEXT_PARAM );
			String logClick = request.getParameter( LOG_SEPARATOR_CLICK_PARAM );

			if( logText == null)
			{
				logText = "********************* LOG MARKER *********************";
			}
			else if( BaseUtil.length(logClick) > 0 && Boolean.valueOf( logClick).booleanValue() )
			{
				// forceDebug is used for the marker entry.
				Log.forceDebug( ApplicationMessages.CATALOG, logText);
			}
			printTextInput( out, "Write an event log entry", "Log Now", logText, LOG_SEPARATOR_TEXT_PARAM, LOG_SEPARATOR_CLICK_PARAM);

			// The lookup runs only when the trimmed text is non-empty and the nslookup button set
			// its flag. The result is printed, escaped, below the form.
			String nslookupText = request.getParameter( NSLOOKUP_TEXT_PARAM );
			String nslookupResult = null;
			String nslookupClick = request.getParameter( NSLOOKUP_CLICK_PARAM );
			if( nslookupText == null)
			{
				nslookupText = "";
			}
			else
			{
				nslookupText = nslookupText.trim();
				if(( nslookupText.length() > 0) && (BaseUtil.length(nslookupClick) > 0) && Boolean.valueOf( nslookupClick).booleanValue())
				{
					nslookupResult = Util.nslookup(nslookupText);
				}
			}
			printTextInput( out, "Do an nslookup", "nslookup", nslookupText, NSLOOKUP_TEXT_PARAM, NSLOOKUP_CLICK_PARAM);

			String inetAddrText = request.getParameter( TEST_INETADDRESS_TEXT_PARAM );
			String inetAddrResult = null;
			String inetAddrClick = request.getParameter( TEST_INETADDRESS_CLICK_PARAM );
			if( inetAddrText == null)
			{
				inetAddrText = "";
			}
			else
			{
				inetAddrText = inetAddrText.trim();
				if(( inetAddrText.length() > 0) && (BaseUtil.length(inetAddrClick) > 0) && Boolean.valueOf( inetAddrClick).booleanValue())
				{
					try
					{
						// Every address for the name is listed, one per line, using
						// InetAddress.toString.
						InetAddress adrs[] = InetAddress.getAllByName( inetAddrText);
						StringBuffer buf = new StringBuffer();
						InetAddress adr;
						int len = BaseUtil.length(adrs);
						for( int i=0; i<len; ++i)
						{
							adr = adrs[i];
							buf.append( adr).append( '\n');
						}

						inetAddrResult = buf.toString();
					}
					catch( Throwable t)
					{
						// Lookup failures such as an unknown host become the displayed text
						// instead of failing the page.
						inetAddrResult = APIException.stackDump( t);
					}
				}
			}
			printTextInput( out, "Do an DNS lookup with java.net.InetAddress", "DNS lookup", inetAddrText, TEST_INETADDRESS_TEXT_PARAM, TEST_INETADDRESS_CLICK_PARAM);

			// After a computation the field holds "hash <== input". Pressing Compute Now again
			// hashes that whole combined string. Example: input abc shows its hash followed by "
			// <== abc".
			String md5Text = request.getParameter( MD5_STRING_TEXT_PARAM );
			String md5Click = request.getParameter( MD5_STRING_CLICK_PARAM );
			if( md5Text == null)
			{
				md5Text = "";
			}
			else
			{
				if( BaseUtil.length(md5Click) > 0 && Boolean.valueOf( md5Click).booleanValue() )
				{
					String resultText = GeneralUtil.md5hash(md5Text);
					md5Text = resultText + " <== " + md5Text;
        		}
        	}
			printTextInput( out, "Do an MD5 of a string", "Compute Now", md5Text, MD5_STRING_TEXT_PARAM, MD5_STRING_CLICK_PARAM);

			if (ProductInfo.isIxderioAgent() || ProductInfo.isIxderioIntermediary())
			{
				// Only presence is checked for the provider key parameter.
				printButton( out, "Resync provider keys before next call", "Schedule resync", PROVIDER_KEY_RESYNC_PARAM);
			}
			if (ProductInfo.isIxderioServer())
			{
				// The button sends ConfigResync=true, which only sets the one-shot flag that the
				// consumer clears afterwards.
				printButton( out, "Sync configuration to the database", "Sync config", CONFIG_RESYNC_PARAM);
			}

			// Printed for every product type.
			printButton( out, "Dump the content of the config mgr with a lot of debug information and status checks.<br>"
				+"This is a troubleshooting tool that customers should not use."
				, "Debug config to disk", SAVE_DEBUG_PARAM);


			// ++++++++++++++++++++++++
			// CLUSTER
			// ++++++++++++++++++++++++
			if (ClusterManager.SINGLETON.isClustered())
			{
				// Refresh Cluster Info
				printButton( out,
						"Force a refresh of the cluster info (which member is down / licensed / master)",
						"Refresh Cluster Info", REFRESH_CLUSTER_INFO_PARAM);

				// Cluster-wide dump config to disk
				printButton( out,
						"Have all members of the cluster dump their config to disk.<br>"
						+ "This is a troubleshooting tool that customers should not use.",
						"Dump config to disk", CLUSTER_CONFIG_DUMP_PARAM);

				// Cluster-wide hash code comparison
				printButton( out,
						"Have all members of the cluster compare their config mgr content."
						+ "<br>The algorithm used for this comparison uses only the version "
						+ "number of the BaseDatas.",
						"Compare config mgr", CLUSTER_CONFIG_COMPARE_PARAM);


				// Cluster-wide strict config mgr comparison.
				printButton( out,
						"Have all members of the cluster do a <b>strict</b> comparison of their "
						+ "config mgr content.<br>The algorithm used for this comparison goes "
						+ "through all the BaseData fields so it is a more reliable test but "
						+ "it is more intensive on the CPU.",
						"Strict compare config mgr", CLUSTER_CONFIG_COMPARE_STRICT_PARAM);

				// Force a sync against the master.
				if( !ClusterManager.SINGLETON.isMaster())
				{
					// The Synchronize button appears only when this node is not the cluster
					// master. The parameter itself is still handled wherever it arrives.
					printButton( out,
							"Force this cluster node to synchronize with the master.",
							"Synchronize", CLUSTER_CONFIG_SYNC_PARAM);
				}
			}
			// ++++++++++++++++++++++++
			// END CLUSTER
			// ++++++++++++++++++++++++


			// Filter debugging messages.
			String debugFilterParam = request.getParameter( DEBUG_FILTER_PARAM);
			// An absent parameter keeps the stored filter, so links from buttons never clear it.
			String debugFilter;
			if( debugFilterParam == null)
			{
				debugFilter = features.itsDebugFilter;
			}
			else
			{
				// Trimmed, so surrounding spaces neither count as a change nor reach the Log
				// patterns.
				debugFilter = debugFilterParam.trim();
				if( !debugFilter.equals( features.itsDebugFilter))
				{
					String debugPatterns;
					if( debugFilter.length() > 0)
					{
						// A space separates patterns. Example: "com.ixderio.sql." becomes
						// "com.ixderio.sql. com.ixderio.Features$Servlet.service(", which adds
						// this service method to the debug patterns. An empty field passes an
						// empty string, which sets Log's patterns to the empty string.
						debugPatterns = debugFilter + " com.ixderio.Features$Servlet.service(";
					}
					else
					{
						debugPatterns = debugFilter;
					}
					Log.setDebugPatterns( debugPatterns);
					// Stores the text without the suffix so the field shows what was typed and the
					// next comparison matches it.
					features.itsDebugFilter = debugFilter;
				}
			}
			// The four-argument form adds no button, so the value is applied with the general
			// Apply button.
			printTextInput( out, "Filter debug messages (e.g. \"com.ixderio.sql.\")<br>"
				+"<font size=-2><i>Only has effect if log level is set to DEBUG.</i></font>", debugFilter, DEBUG_FILTER_PARAM);


			// Is SQL Statement available?
			if( itAllowsSqlQueries == true )
			{
				// The link sends sql with an empty value. That value is non-null, so the query
				// client opens with an empty box and nothing runs.
				out.write( "<tr class=tableform1><td class=tableform1>");
				out.write( "Make SQL queries (requires superuser privileges)");
				out.write( "</td><td class=tableform1>");
				out.write( "<a href='?");
				out.write( SQL_QUERY_PARAM);
				out.write( "'>Go to SQL query client</a></td></tr>");
			}

			// Display Product Info
			if( showProductCfg == false )
			{
				// The Show button sends productCfg=true, and the product details are written after
				// the form.
				printButton( out, "Product configuration", " Show ", PRODUCTCFG_PARAM);
			}
			else
			{
				// Hide sends a differently named parameter, so the next request has no productCfg
				// and the section closes.
				printButton( out, "Product configuration", " Hide ", PRODUCTCFG_PARAM + "Hide");
			}

			// Display HTTP session information
			if( showSessionCfg == false )
			{
				// Same Show/Hide toggle, for the HTTP headers and session dump.
				printButton( out, "HTTP session information", " Show ", SESSIONCFG_PARAM);
			}
			else
			{
				printButton( out, "HTTP session information", " Hide ", SESSIONCFG_PARAM + "Hide");
			}

			// Display extra options
			try
			{
				// Called while the table is still open, so subclass output should be table rows.
				// Declared exception types pass through unchanged, and any other exception is
				// wrapped in an APIException.
				displayExtraOptions( out, request, response);
			}
			catch( APIException e)
			{
				throw e;
			}
			catch( IOException e)
			{
				throw e;
			}
			catch( ServletException e)
			{
				throw e;
			}
			catch( Exception e)
			{
				throw new APIException( e, ApplicationMessages.EXCEPTION);
			}
			// Closes the options table. Anything a subclass writes after this lands outside it.
			out.write( "</table>\n");

			// Display extra results
			try
			{
				// Runs after the table is closed but before the Apply button and the end of the
				// form.
				displayExtraResults( out, request, response);
			}
			catch( APIException e)
			{
				throw e;
			}
			catch( IOException e)
			{
				throw e;
			}
			catch( ServletException e)
			{
				throw e;
			}
			catch( Exception e)
			{
				throw new APIException( e, ApplicationMessages.EXCEPTION);
			}

			// Starts empty and is set to true only by the Apply button's onclick.
			out.write( "<input type=hidden name=" + APPLY_CLICK_PARAM + ">" );
			out.write( "<input type=submit value='Apply' onclick=\"document.all.namedItem('"+APPLY_CLICK_PARAM+"').value = true\">\n" +
					   "</form>\n" +
					   "<br><br>" );

			// Display product info
			if( showProductCfg)
			{
				try
				{
    				// Any failure building the details is shown inline and does not end the page.
    				ProductInfoTask info = new ProductInfoTask();
					out.write( "<pre>");
					out.write( info.getFullDetails( true));
					out.write( "</pre>");
				}
				catch( Throwable e)
				{
					out.write( "<font color=red>Failed to display product version info:</font><br><pre>");
					out.write( APIException.stackDump( e));
					out.write( "</pre>");
				}

			}
			if (ClusterManager.SINGLETON.isClustered())
			{
				out.write( "<pre>");
				// Cluster info is always shown on clustered nodes, with no toggle.
				out.write( ClusterManager.SINGLETON.getClusterInfo().toString());
				out.write( "</pre>");
			}

			// Display current session state.
			if( showSessionCfg == true )
			{
				// Display the HTTP header and session attributes if parameter is set.
				out.write( "<pre>");
				// The header and session dump goes into the same output through a PrintWriter
				// wrapper.
				Util.printHttpHeadersAndSession( request, new PrintWriter( out));
				out.write( "</pre>");
			}

			// The References button is shown only when KEEP_REF_OBJECTS is true, but this check
			// runs regardless.
			if( BaseUtil.booleanValue(request.getParameter( DUMP_REFCOUNTED_PARAM )))
			{
				out.write( "<pre>");
				RefCounted.dumpAll( out);
				out.write( "</pre>");
			}

			// The lookup result is HTML-escaped before it is written inside pre.
			if( !BaseUtil.isBlank(nslookupResult))
			{
				out.write( "<pre>");
				out.write( Setting.escapeHtml( nslookupResult));
				out.write( "</pre>");
			}

			// The address list or stack dump is escaped the same way.
			if( !BaseUtil.isBlank(inetAddrResult))
			{
				out.write( "<pre>");
				out.write( Setting.escapeHtml( inetAddrResult));
				out.write( "</pre>");
			}

			if( BaseUtil.booleanValue(request.getParameter( REQUEST_THREAD_DUMP_PARAM)))
			{
				// Runs after all output has been written and prints nothing about it. The button
				// text says the dump is retrieved with support.zip.
				Util.generateThreadDump();
			}
		}

		/**
		 * No-op by default. Overrides write extra table rows inside the options table.
		 */
		protected void displayExtraOptions(
			Writer out, HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
		}

		/**
		 * No-op by default. Overrides write output after the table but still inside the form.
		 */
		protected void displayExtraResults(
			Writer out, HttpServletRequest request, HttpServletResponse response)
			throws Exception
		{
		}

		/**
		 * Writes two radios sharing the name param, with values true and false, and exactly one of
		 * them CHECKED. The label is written unescaped, so callers can include markup.
		 */
		protected void printParam( Writer out, String label, boolean value, String param )
			throws ServletException, IOException
		{
			out.write( "<tr class=tableform1><td class=tableform1>" );
			out.write( label );
			out.write( "</td><td class=tableform1>" );
			out.write( "<input type=radio value='true' name=\"" + param + "\"" );
			if( value )
			{
				out.write( " CHECKED" );
			}
			out.write( ">On &nbsp;&nbsp;&nbsp;" );
			out.write( "<input type=radio value='false' name=\"" + param + "\"" );
			if( !value )
			{
				out.write( " CHECKED" );
			}
			out.write( ">Off</td></tr>\n" );
		}


		/**
		 * Uses a plain button rather than submit. It loads ?param=true with GET, so only that one
		 * parameter is sent and the form's other fields are left out.
		 */
		protected void printButton(
			Writer out, String label, String buttonLabel, String param )
			throws ServletException, IOException
		{
			out.write( "<tr class=tableform1><td class=tableform1>" );
			out.write( label );
			out.write( "</td><td class=tableform1>" );
			out.write( "<input type=button value='" + buttonLabel+
				 "' onclick=\"document.location='?" + param + "=true'\"/></td></tr>\n" );
		}

		/**
		 * Needs a non-null value, because the option list comes from value.getClass(). Each
		 * option's text and value is toString. Service turns the submitted string back with
		 * fromString, and the current value is marked selected.
		 */
		protected void printChoice(
			Writer out, String label, Enum value, String param )
			throws ServletException, IOException
		{
			out.write( "<tr class=tableform1><td class=tableform1>" );
			out.write( label );
			out.write( "</td><td class=tableform1>" );
			out.write( "<select size=1 name='"+ param + "'>");
			// Builds the option list from Enum.getValues for the value's class, in the order that
			// call returns.
			Enum eArray[] = Enum.getValues( value.getClass()).toArray( new Enum[0]);
			int len = BaseUtil.length( eArray);
			Enum e;
			for( int i=0; i<len; ++i)
			{
				e = eArray[i];
				out.write( "\n<option value=\"");
				out.write( e.toString());
				out.write( '\"');
				if( e.equals( value))
				{
					out.write( " selected");
				}
				out.write( '>');
				out.write( e.toString());
			}
			out.write("\n</select></td></tr>\n");
		}



		/**
		 * Text field with no action button. Its value is submitted with the general Apply button.
		 */
		protected void printTextInput(
			Writer out,
			String 	label,
			String 	value,
			String 	textParam)
			throws ServletException, IOException
		{
			printTextInput( out, label, null, value, textParam, null);
		}

		/**
		 * With applyParam set, this writes a submit button that marks the hidden flag true before
		 * the whole form is sent. Other submits leave the hidden flag empty. The value is
		 * HTML-escaped, but the label is written as given.
		 */
		protected void printTextInput(
			Writer out,
			String 	label,
			String 	buttonLabel,
			String 	value,
			String 	textParam,
			String 	applyParam)
			throws ServletException, IOException
		{
			out.write( "<tr class=tableform1><td class=tableform1>" );
			out.write( label );
			out.write( "</td><td class=tableform1>" );
			if( applyParam != null)
			{
				out.write( "<input type=submit value='" + buttonLabel +
								"' onclick=\"document.all.namedItem('"+applyParam+"').value = true\">" );
			}
			out.write( "<input type=text size=30 name=" + textParam +" value='" + Setting.escapeHtml( value)+"'>");
			if( applyParam != null)
			{
				out.write( "<input type=hidden name=" + applyParam +">" );
			}
			out.write( "</td></tr>\n" );
		}

		/**
		 * Writes a query box holding the current query, escaped, and posts it back to the same
		 * page. Only a non-empty query runs, inside the transaction body passed to
		 * SqlConnectionPool.updateProduct. The Statement is closed in the outer finally whatever
		 * happens.
		 */
		public void serviceSql(
			final Writer out,
			final HttpServletRequest request,
			HttpServletResponse response,
			final String query)
			throws APIException, IOException, ServletException
		{
			out.write("<style>\n");
			out.write(".unformattedXML\n");
			out.write("{\n");
			out.write("\tfont-size: 9pt;\n");
			out.write("\tmargin:0px;\n");
			out.write("\tpadding:0px;\n");
			out.write("\tborder: 3px window-inset;\n");
			out.write("\twidth:100%;\n");
			out.write("\tbackground-color:white;\n");
			out.write("}\n");
			out.write("</style>\n");

			out.write( "<form method='POST' action='?'>\n");

			out.write( "<textarea class='unformattedXML' name='" + SQL_QUERY_PARAM + "' wrap='off' rows='5'>");
			out.write( Setting.escapeHtml( query));
			out.write( "</textarea>\n");
			out.write( "<input type=submit value='Execute Query'>\n");
			out.write( "</form>\n");

			if( query.length() > 0)
			{
				SqlConnectionPool.updateProduct(
					new SqlTxBase()
					{
						public void execute( SqlConnection dbCx)
							throws SQLException, APIException
						{
							Statement st = dbCx.getDBConnection().createStatement();

							try
							{
								// Write failures become APIIOException, since execute declares
								// only SQLException and APIException.
								out.write( "<br><br>");
							}
							catch (IOException e)
							{
								throw new APIIOException( e);
							}

							try
							{
								ResultSet result;
								final ClockCounter clock = new ClockCounter();

								// execute returns true only when the first result is a ResultSet.
								// Updates and DDL return false and show "No result set...".
								boolean resultSet = st.execute( query);
								if (resultSet)
								{
									result = st.getResultSet();
								}
								else
								{
									result = null;
								}
								// Stopped before the rows are fetched, so the elapsed time covers
								// execute only, not reading or writing the rows.
								clock.stop();


								if (result == null)
								{
									out.write( "No result set...");
								}
								else
								{
									try
									{
										out.write( "<table border=1><tr>");

										final ResultSetMetaData meta = result.getMetaData();
										final int columnCount = meta.getColumnCount();

										// JDBC columns start at 1, hence i+1 both here and in
										// getString.
										for( int i=0; i<columnCount; ++i)
										{
											out.write( "<th>");
											out.write( meta.getColumnLabel( i+1));
											out.write( "</th>");
										}
										out.write( "</tr>");

										while( result.next())
										{
											out.write( "<tr>");
											for( int i=0; i<columnCount; ++i)
											{
												final String text = result.getString( i+1);

												out.write( "<td>");
												if (text == null)
												{
													out.write( "<i>null</i>");
												}
												else
												{
													// Each cell is escaped and its newlines become <br>,
													// so multi-line text keeps its breaks. A SQL NULL is
													// shown as an italic null instead.
													final String escaped = Util.replace( Serializer.escape( text, false), "\n", "<br>\n");
													out.write( escaped);
												}
												out.write( "</td>");
											}
											out.write( "</tr>\n");
										}

										out.write( "</tr></table>");
									}
									finally
									{
										// The result set is closed even if writing a row fails.
										result.close();
									}
								}
								out.write( "<br>Elapsed Time: ");
								out.write( clock.toString());
							}
							catch( Exception e)
							{
								// A SQLException is rethrown unchanged and an IOException is
								// rethrown as an APIIOException. Any other exception is not
								// rethrown. In every case the finally first writes the failure
								// text into the page.
								try
								{
									if( e instanceof SQLException )
									{
										throw (SQLException)e;
									}
									else if( e instanceof IOException )
									{
										throw new APIIOException( (IOException)e );
									}
								}
								finally
								{
									try
									{
										out.write( "Failed to execute statement:");
										out.write( "<pre>");
										out.write( e.toString());
										out.write( "</pre>");
									}
									catch (IOException e1)
									{
										throw new APIIOException( e1 );

									}
								}
							}
							finally
							{
								// Runs after the result set is closed and after any error text is
								// written.
								st.close();
							}
						}
					});
			}
		}

		/**
		 * A blank stored text shows DEFAULT_TEXT, which is already escaped. Stored text is escaped
		 * here. The textarea's div starts hidden when auditing is off, and the radios toggle it
		 * through showFilter without a reload.
		 */
		void printAuditParam( Writer out, boolean value, String text)
			throws ServletException, IOException
		{
			String param = FILTER_ON_PARAM;
			if( BaseUtil.isBlank(text))
			{
				text = DEFAULT_TEXT;
			}
			else
			{
				text = Setting.escapeHtml( text);
			}
			out.write( "<tr class=tableform1><td class=tableform1>" );
			out.write( "Audit remote <b>and</b> local calls to APIs" );
			out.write( "</td><td class=tableform1>" );
			out.write( "<input type=radio value='true' name=\"" + param + "\"" );
			if( value )
			{
				out.write( " CHECKED" );
			}
			out.write( " onclick='showFilter(true)'>On &nbsp;&nbsp;&nbsp;" );
			out.write( "<input type=radio value='false' name=\"" + param + "\"" );
			if( !value )
			{
				out.write( " CHECKED" );
			}
			out.write( " onclick='showFilter(false)'>Off<br>\n" );

			out.write( "<div id='" + DIV_ID );
			if( !value )
			{
				out.write( "' style='display:none");
			}
			out.write( "'>");
			out.write( "<textarea name=\"" + FILTER_TEXT_PARAM + "\" cols=100 rows=20 wrap=off>");
			out.write( text);
			out.write( "</textarea></div></td></tr>");
		}
	}

	/**
	 * Cluster message telling each member that receives it to write its configuration into a file
	 * under its logs directory.
	 */
	private static class DumpToDiskMessage implements IClusterMessage
	{
		private final String itsFilename;

		DumpToDiskMessage() throws APIException
		{
			// The name is fixed once on the sending node: a yyyy-MM-dd-HH-mm-ss timestamp, a dash,
			// the Clock counter and ".xml". Every member therefore uses the same file name.
			itsFilename = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss")).format(new Date())
				+ "-" + Clock.getCounter() + ".xml";
		}

		/**
		 * Requests a GC before serializing. The stream is closed in finally even when
		 * ConfigTask.save fails, and the exception then passes to whatever runs the message.
		 */
		public void execute( IClusterMessageCtx ctx) throws Exception
		{
			System.gc();
			File file = new File( ProductInfo.getLogsDir(), itsFilename);
			OutputStream stream = new BufferedOutputStream( new FileOutputStream( file));
			try
			{
				ConfigTask.save( stream, itsFilename);
			}
			finally
			{
				stream.close();
			}
		}
	}
}
