/*
 * Boots src/main/webapp in an embedded Jetty on a free port with a Basic-auth realm and drives its
 * pages over HttpURLConnection as the users admin and guest. start() sets the system properties
 * the web application reads, starts the server, then stores sample TestData and AllData objects
 * through the config manager the tests later read, so each page's effect can be checked directly
 * in storage. Requests go through http(), which returns the status, body and Content-Disposition;
 * page() adds the 200 check, and find() takes the first regex group, most often the form action
 * that carries the explorer's state to the next post.
 */
package com.ixderio.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.APIFactory;
import com.ixderio.APISession;
import com.ixderio.ProductInfo;
import com.ixderio.ProductSettings;
import com.ixderio.config.BaseData;
import com.ixderio.config.IConfigMgr;
import com.ixderio.config.RoundTripData;
import com.ixderio.eventlog.EventLog;
import com.ixderio.eventlog.IEventLogTask;
import com.ixderio.settings.ProductSetting;
import com.ixderio.test.AllData;
import com.ixderio.test.ITestTask;
import com.ixderio.test.TestData;
import com.ixderio.util.Shared;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web application as web.xml joins it (start listener, access filter, the servlets),
 * in an embedded Jetty with the realm file, then the GUI's parameter handling and error paths.
 */
public class WebAppTest
{
	/**
	 * Kept for the whole class; the start and diagnostics tests check files written under its
	 * config subfolder.
	 */
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	private static Server itsServer;

	private static String itsBase;

	private static IConfigMgr itsMgr;

	/**
	 * Key ID assigned when the blob is stored; the summary and download tests use it.
	 */
	private static String itsBlobKey;

	@BeforeClass
	public static void start() throws Exception
	{
		// a configuration directory that the start creates
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath() + "/config");
		System.setProperty("com.ixderio.sqlgui", "true");
		// the remote API's client over HTTP, logged in as the realm's admin
		System.setProperty("com.ixderio.use-ami", "true");
		System.setProperty("com.ixderio.API.user", "admin");
		System.setProperty("com.ixderio.API.password", "admin");
		// A default cookie manager makes HttpURLConnection send back the cookies it received, so
		// the requests share a server session.
		CookieHandler.setDefault(new CookieManager());
		// Port 0 asks for a free port; the real port is read back from the first connector to
		// build itsBase.
		itsServer = new Server(0);
		WebAppContext aContext = new WebAppContext("src/main/webapp", "/ixderio");
		// The web application loads classes from the test's class path first, so it sees the same
		// classes and static state as the test.
		aContext.setParentLoaderPriority(true);
		// A failure while the web application starts makes server.start() throw instead of serving
		// an unavailable context.
		aContext.setThrowUnavailableOnStartupException(true);
		// The realm name and properties file supply the users; admin is let in, and guest gets 403
		// in the access tests.
		itsServer.addBean(new HashLoginService("Ixderio", "src/main/jetty/realm.properties"));
		itsServer.setHandler(aContext);
		itsServer.start();
		itsBase = "http://localhost:" + ((ServerConnector) itsServer.getConnectors()[0]).getLocalPort() + "/ixderio/";

		// sample data, as the sample data CLI makes it
		itsMgr = Shared.designConfigMgr();
		TestData aFirst = new TestData();
		aFirst.setKeyID("k1");
		aFirst.setKeyName("first");
		aFirst.setText("some text");
		TestData aSecond = new TestData();
		aSecond.setKeyID("k2");
		aSecond.setKeyName("second");
		aSecond.setNumber(7);
		aFirst.setFriend(aSecond);
		// aFirst references aSecond through its friend field, the link the summary and explorer
		// tests follow between k1 and k2.
		itsMgr.set(aFirst);
		AllData aBlob = new AllData();
		aBlob.setKeyName("blob");
		aBlob.setData("Hello".getBytes("UTF-8"));
		// set returns the stored object, and its generated key ID is kept.
		itsBlobKey = itsMgr.set(aBlob).getKeyID();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		itsServer.stop();
	}

	/** Status, then the body (the error page for an error). */
	private static String[] http(String theUser, String thePath, String thePost) throws Exception
	{
		HttpURLConnection aConn = (HttpURLConnection) new URL(itsBase + thePath).openConnection();
		if (theUser != null)
			aConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((theUser + ":" + theUser).getBytes("UTF-8")));
		if (thePost != null)
		{
			aConn.setDoOutput(true);
			aConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream anOut = aConn.getOutputStream();
			anOut.write(thePost.getBytes("UTF-8"));
			anOut.close();
		}
		int aStatus = aConn.getResponseCode();
		// For status 400 and above the body comes from the error stream, which can be null, in
		// which case the body stays empty.
		InputStream anIn = aStatus < 400 ? aConn.getInputStream() : aConn.getErrorStream();
		ByteArrayOutputStream aBody = new ByteArrayOutputStream();
		if (anIn != null)
			anIn.transferTo(aBody);
		// The third element is null when the response has no Content-Disposition header.
		return new String[] { String.valueOf(aStatus), aBody.toString("UTF-8"), aConn.getHeaderField("Content-Disposition") };
	}

	private static String page(String thePath, String thePost) throws Exception
	{
		String[] aReply = http("admin", thePath, thePost);
		// On failure the assertion message is the whole body, which is the error page.
		assertEquals(aReply[1], "200", aReply[0]);
		return aReply[1];
	}

	private static String find(String theRegex, String theText)
	{
		Matcher aMatch = Pattern.compile(theRegex).matcher(theText);
		// Fails when nothing matches; otherwise returns group 1 of the first match.
		assertTrue(theRegex, aMatch.find());
		return aMatch.group(1);
	}

	@Test
	public void loginDecidesAccess() throws Exception
	{
		// Each admin page answers 401 without credentials and 403 for guest.
		for (String aPage : new String[] { "admin/data/config.jsrv", "admin/features.jsrv", "admin/settings.jsrv" })
		{
			assertEquals("401", http(null, aPage, null)[0]);
			assertEquals("403", http("guest", aPage, null)[0]);
		}
	}

	/** The start: what the parts log before the event log starts reaches the event log. */
	@Test
	public void startLogsToTheEventLog() throws Exception
	{
		IEventLogTask aTask = (IEventLogTask) APIFactory.standardCreate(IEventLogTask.class);
		IEventLogTask.RunQueryInput anInput = new IEventLogTask.RunQueryInput();
		// Either the embedded SQL server's starting message or its port-in-use variant must appear
		// exactly once for this run. The query is polled up to 100 times at 100 ms because
		// indexing is asynchronous.
		anInput.setQuery("runid:" + EventLog.getRunID() + " msgid:SQL-STARTING_EMBEDDED_SERVER or SQL-PORT_IN_USE_STARTING_LOCAL_EMBEDDED");
		int aCount = 0;
		for (int i = 0; i < 100 && (aCount = aTask.runQuery(anInput).getCount()) == 0; i++)
			Thread.sleep(100);
		assertEquals(1, aCount);
		assertTrue(new java.io.File(ProductInfo.getConfigDir(), "lgs-id.txt").length() > 0);
	}

	/** The config GUI's summary view. */
	@Test
	public void summaryView() throws Exception
	{
		String aList = page("admin/data/config.jsrv?class=com.ixderio.test.TestData", null);
		assertTrue(aList.contains("first") && aList.contains("second"));
		// the back reference: k2 shows its friend k1
		assertTrue(page("admin/data/config.jsrv?keyID=k2", null).contains("first"));
		assertTrue(page("admin/data/config.jsrv?keyName=second", null).contains("1 entries found"));
		// queryId=.data with asHex shows the blob stored in start() as space-separated hex bytes.
		assertTrue(page("admin/data/config.jsrv?keyID=" + itsBlobKey + "&queryId=.data&asHex=1", null).contains("48 65 6c 6c 6f"));

		TestData aGone = new TestData();
		aGone.setKeyName("gone");
		// A fresh object is stored only to be deleted through the page, then looked up again to
		// confirm it is gone.
		String aKey = itsMgr.set(aGone).getKeyID();
		assertTrue(page("admin/data/config.jsrv?delete=" + aKey, null).contains("Successfully deleted"));
		assertNull(itsMgr.findByKey(aKey));
	}

	/** The config GUI's explorer. */
	@Test
	public void explorer() throws Exception
	{
		String gui = "admin/data/config.jsrv";
		// The first GET opens the explorer before any post.
		page(gui + "?edit=true", null);
		// An empty _work with depth 0 starts a new work, and a_new.x posts the new action the way
		// a clicked image button would.
		String aPage = page(gui + "?edit=true&_work=&_depth=0", "f_class=com.ixderio.test.TestData&a_new.x=1");
		// The form action's query string carries the explorer's state, so the next post goes to
		// that query string.
		String aForm = find("<form action='\\?([^']*)'", aPage);
		// a_set saves the object; the key shown after "key:" is the generated key ID.
		aPage = page(gui + "?" + aForm, "c_published=on&keyName=made&text=by+web&a_set.x=1");
		String aKey = find("key: <b>([^<]*)", aPage);
		assertEquals("by web", ((TestData) itsMgr.findByKey(aKey)).getText());

		// edit and save
		aForm = find("<form action='\\?([^']*)'", aPage);
		// Saving an existing object passes its keyID together with version 1.
		aPage = page(gui + "?" + aForm, "c_published=on&keyName=made&keyID=" + aKey + "&text=edited&version=1&a_set.x=1");
		assertEquals("edited", ((TestData) itsMgr.findByKey(aKey)).getText());

		// find all, query by example
		aPage = page(gui + "?edit=true&_work=&_depth=0", "f_class=com.ixderio.test.TestData&a_find_all.x=1");
		assertTrue(aPage.contains("l_get=k1") && aPage.contains("l_get=" + aKey));
		aPage = page(gui + "?edit=true&_work=&_depth=0", "f_class=com.ixderio.test.TestData&a_new.x=1");
		// A new object with only its text filled in serves as the example for a_find; only the
		// edited object matches, so k1 must be missing from the found list.
		aPage = page(gui + "?" + find("<form action='\\?([^']*)'", aPage), "text=edited&a_find.x=1");
		String aFound = aPage.substring(aPage.indexOf("Found Objects"));
		assertTrue(aFound.contains("l_get=" + aKey) && !aFound.contains("l_get=k1"));

		// follow a reference: k1's friend is k2
		aPage = page(gui + "?edit=true&l_get=k1", null);
		// The l_separate parameter with its number, taken from the k1 page, opens the referenced
		// object, so the page shows k2.
		aPage = page(gui + "?" + find("<form action='\\?([^']*)'", aPage) + "&" + find("(l_separate=\\d+)", aPage), null);
		assertEquals("k2", find("key: <b>([^<]*)", aPage));

		// an invalid value: number is unique and k2 holds 7
		aPage = page(gui + "?edit=true&_work=&_depth=0", "f_class=com.ixderio.test.TestData&a_new.x=1");
		String[] aReply = http("admin", gui + "?" + find("<form action='\\?([^']*)'", aPage), "c_published=on&keyName=twin&number=7&a_set.x=1");
		// The save fails with status 500, and the error page names the validation error id.
		assertEquals("500", aReply[0]);
		assertTrue(aReply[1].contains("VALIDATE_INDEX_ERROR"));

		// an encrypted field blanked, and the download link of a byte[] field with its script
		aPage = page(gui + "?edit=true&_work=&_depth=0", "f_class=com.ixderio.config.RoundTripData&a_new.x=1");
		aPage = page(gui + "?" + find("<form action='\\?([^']*)'", aPage), "c_published=on&keyName=secret&secret=s3&data=48&a_set.x=1");
		String aSecret = find("key: <b>([^<]*)", aPage);
		assertTrue(aPage.contains("location.href=contextUrl(") && aPage.contains("function contextUrl("));
		// Saving again at version 1 with an empty secret leaves the stored clear value empty.
		page(gui + "?" + find("<form action='\\?([^']*)'", aPage), "c_published=on&keyName=secret&keyID=" + aSecret + "&version=1&secret=&a_set.x=1");
		assertEquals("", ((RoundTripData) itsMgr.findByKey(aSecret)).getSecret()._getClearValue());

		// delete
		aPage = page(gui + "?edit=true&l_get=" + aKey, null);
		// Version 2, because the object has been saved twice above.
		page(gui + "?" + find("<form action='\\?([^']*)'", aPage), "c_published=on&keyName=made&keyID=" + aKey + "&version=2&a_delete.x=1");
		assertNull(itsMgr.findByKey(aKey));
	}

	/** A byte[] or Blob field downloaded as a file. */
	@Test
	public void downloadBytes() throws Exception
	{
		// The file name comes from the name parameter, and the body is the raw stored bytes.
		String[] aReply = http("admin", "admin/data/downloadbytes.jsrv?keyID=" + itsBlobKey + "&queryId=.data&name=a.bin", null);
		assertEquals("200", aReply[0]);
		assertEquals("Hello", aReply[1]);
		assertEquals("attachment; filename=\"a.bin\"", aReply[2]);
		// Both an unknown key and a request with no key give 404.
		assertEquals("404", http("admin", "admin/data/downloadbytes.jsrv?keyID=nosuch&queryId=.data", null)[0]);
		assertEquals("404", http("admin", "admin/data/downloadbytes.jsrv", null)[0]);
	}

	/** The remote API over HTTP. */
	@Test
	public void remoteApiOverHttp() throws Exception
	{
		assertEquals("401", http(null, "invoker/", null)[0]);
		assertEquals("403", http("guest", "invoker/", null)[0]);
		// An authenticated GET on the invoker returns the build number as its body.
		assertEquals(ProductInfo.getBuildNumber(), http("admin", "invoker/", null)[1]);
		// A session on the HTTP base, without the trailing slash, calls the task on the server;
		// the object it adds is then found in storage.
		APISession aSession = APIFactory.sessionCreate(itsBase.substring(0, itsBase.length() - 1));
		aSession.create(ITestTask.class).addTest(null, "remote", "from afar");
		TestData aPattern = new TestData();
		aPattern.setKeyName("remote");
		BaseData.VectorOf aFound = itsMgr.find(aPattern);
		assertEquals(1, aFound.size());
		assertEquals("from afar", ((TestData) aFound.get(0)).getText());
	}

	/** The diagnostics page. */
	@Test
	public void diagnosticsPage() throws Exception
	{
		// md5str with md5strclick shows the digest next to the text; the arrow is accepted both
		// escaped and raw.
		String aPage = page("admin/features.jsrv?md5str=abc&md5strclick=true", null);
		assertTrue(aPage.contains("kAFQmDzST7DWlj99KOF/cg== &lt;== abc") || aPage.contains("kAFQmDzST7DWlj99KOF/cg== <== abc"));
		// save=true writes the product's XML file into the config directory.
		page("admin/features.jsrv?save=true", null);
		assertTrue(new java.io.File(ProductInfo.getConfigDir(), ProductInfo.getProductName() + ".xml").length() > 0);
		// Each request sets debugDeployment, and the page shows the chosen value as checked; the
		// second request sets it back to false.
		assertTrue(page("admin/features.jsrv?debugDeployment=true", null).contains("value='true' name=\"debugDeployment\" CHECKED"));
		assertTrue(page("admin/features.jsrv?debugDeployment=false", null).contains("value='false' name=\"debugDeployment\" CHECKED"));
		// "values 1+1", URL-encoded, runs through the SQL field, and the result shows 2.
		aPage = page("admin/features.jsrv?sql=values+1%2B1", null);
		assertTrue(aPage, aPage.contains(">2<") || aPage.contains(" 2 "));

		// the audit filter is decoded only from the page's own form, which carries the session token
		String aFilter = "filterOn=true&filterText=" + URLEncoder.encode("<java><object class='com.ixderio.AuditSession$ContainsFilter'>"
			+ "<string>class</string><string>WebAppTestFilter</string></object></java>", "UTF-8");
		// Without the token the posted filter is not applied; the page's hidden settingsToken then
		// lets the same post through.
		aPage = page("admin/features.jsrv", aFilter);
		assertFalse(aPage.contains("WebAppTestFilter"));
		String aToken = "&settingsToken=" + find("name='settingsToken' value='(\\w+)'", aPage);
		assertTrue(page("admin/features.jsrv", aFilter + aToken).contains("WebAppTestFilter"));
		// Turns the audit filter off again, using the token.
		page("admin/features.jsrv", "filterOn=false" + aToken);
	}

	/** The settings page. */
	@Test
	public void settingsPage() throws Exception
	{
		String aPage = page("admin/settings.jsrv", null);
		// Two feature field names are taken from after the timeout's label, one single-quoted and
		// one double-quoted. The post sends 10000 to the first and 12345 to the second, and the
		// page must then show 12345 in the second.
		String aTail = aPage.substring(aPage.indexOf("(com.ixderio.api.clientconn.timeout)"));
		String anOld = find("name='(feature_\\d+)'", aTail);
		String aNew = find("name=\"(feature_\\d+)\"", aTail);
		String aToken = "&settingsToken=" + find("name='settingsToken' value='(\\w+)'", aPage);
		aPage = page("admin/settings.jsrv", anOld + "=10000&" + aNew + "=12345" + aToken);
		assertTrue(aPage.contains("name=\"" + aNew + "\" value=\"12345\""));
		// kept as a record of the configuration, which the context saves when it stops
		ProductSetting aRecord = (ProductSetting) itsMgr.findByKey(ProductSetting.computeKeyID("com.ixderio.api.clientconn.timeout"));
		assertNotNull(aRecord);
		assertEquals("12345", String.valueOf(aRecord.getValue()));
		// a setting kept on the product settings, which the start creates with an instance ID
		aTail = aPage.substring(aPage.indexOf("JNDI lookup timeout"));
		// The same pattern for the JNDI timeout: 7000 in the second field becomes the product
		// settings' value.
		page("admin/settings.jsrv", find("name='(feature_\\d+)'", aTail) + "=5000&" + find("name=\"(feature_\\d+)\"", aTail) + "=7000" + aToken);
		assertEquals(Integer.valueOf(7000), ProductSettings.designSingleton().getJndiLookupTimeoutMs());
	}

	/** The summary view's parameters and its error paths. */
	@Test
	public void summaryParameters() throws Exception
	{
		String gui = "admin/data/config.jsrv";
		// An unknown key shows "Not found" rather than an error.
		assertTrue(page(gui + "?keyID=nosuch", null).contains("Not found"));
		// The key is trimmed, so the space-padded k1 still finds its text.
		assertTrue(page(gui + "?keyID=+k1+", null).contains("some text"));
		// a bad time range falls back to the last minute; max limits the matches
		assertTrue(page(gui + "?class=com.ixderio.test.TestData&trStart=x&trEnd=y", null).contains("value='-60000'"));
		assertTrue(page(gui + "?class=com.ixderio.test.TestData&max=1", null).contains("matches not displayed"));
		// an unknown class, also in the Name@package form without the class list
		String[] aReply = http("admin", gui + "?class=NoSuch", null);
		assertEquals("500", aReply[0]);
		assertTrue(aReply[1].contains("ClassNotFoundException: NoSuch"));
		assertTrue(http("admin", gui + "?class=TestData@com.ixderio.test", null)[1].contains("ClassNotFoundException: TestData@com.ixderio.test"));
	}

	/** The explorer's parameters and its error paths. */
	@Test
	public void explorerParameters() throws Exception
	{
		String gui = "admin/data/config.jsrv";
		// a stale work index shows the page without acting
		assertTrue(page(gui + "?edit=true&_work=9999&l_get=k1", null).contains("No object is currently selected"));
		// a value that does not parse
		String aPage = page(gui + "?edit=true&_work=&_depth=0", "f_class=com.ixderio.test.TestData&a_new.x=1");
		// A non-numeric number field fails with status 500 and a NumberFormatException.
		String[] aReply = http("admin", gui + "?" + find("<form action='\\?([^']*)'", aPage), "number=notanumber&a_set.x=1");
		assertEquals("500", aReply[0]);
		assertTrue(aReply[1].contains("NumberFormatException"));
		// an unknown class
		aReply = http("admin", gui + "?edit=true&_work=&_depth=0", "f_class=NoSuch&a_new.x=1");
		assertEquals("500", aReply[0]);
		assertTrue(aReply[1].contains("ClassNotFoundException: NoSuch"));
	}
}
