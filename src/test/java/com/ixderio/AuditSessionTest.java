/*
 * Tests the audit filter in two ways. A real call through the standard configuration-manager
 * chain, with an equality filter on the method name, must be traced with its argument and result,
 * while a call to another method is not traced. Filters decoded from XMLDecoder markup are then
 * checked against a stub call context for how Equals, Contains, StartsWith, EndsWith, IsRemote,
 * Not, And and Or match and combine. The class setup points the configuration directory at a
 * temporary folder and loads the design configuration manager, and after each test the static
 * filter and the per-thread access control state are cleared so that no test sees another's.
 */
package com.ixderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.config.IConfigMgr;
import com.ixderio.eventlog.ILogSink;
import com.ixderio.util.Shared;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls through the standard chain traced by the audit filter, and the filters' matching.
 */
public class AuditSessionTest
{
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception
	{
		// The directory property is set before the load, so that the load can see it and the
		// configuration lives in the temporary folder.
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
	}

	@After
	public void noFilter()
	{
		// A filter left set would keep tracing calls in the tests that follow.
		AuditSession.setFilter(null);
		AccessControlState.clear();
	}

	/** Decodes a filter as the diagnostics page and the taskAPIs file do. */
	private static AuditSession.IFilter decode(String theXml)
	{
		// The markup is wrapped in the java root element that XMLDecoder reads, and readObject
		// returns the one object it describes.
		XMLDecoder aDecoder = new XMLDecoder(new ByteArrayInputStream(
			("<java version='1.4.0' class='java.beans.XMLDecoder'>" + theXml + "</java>").getBytes()));
		try
		{
			return (AuditSession.IFilter) aDecoder.readObject();
		}
		finally
		{
			aDecoder.close();
		}
	}

	/**
	 * Builds markup for an EqualsFilter made from two string arguments: the name of the data to
	 * compare and the value it must equal.
	 */
	private static String equalsFilter(String theData, String thePattern)
	{
		return "<object class='com.ixderio.AuditSession$EqualsFilter'><string>" + theData + "</string><string>"
			+ thePattern + "</string></object>";
	}

	/**
	 * Keeps only the messages that start with Tracing, one per line, so that other log output
	 * cannot disturb the assertions.
	 */
	private static String traces(MemoryLogSink theSink)
	{
		StringBuilder aText = new StringBuilder();
		for (ILogSink.ILogContext aContext : theSink.getContexts())
		{
			if (aContext.getMessage() != null && aContext.getMessage().startsWith("Tracing"))
				aText.append(aContext.getMessage()).append('\n');
		}
		return aText.toString();
	}

	@Test
	public void callsOfTheFilteredMethodAreTracedWithArgumentsAndResult() throws Exception
	{
		// Only keyExists calls match this filter, so the find call below serves as the case that
		// must not be traced.
		AuditSession.setFilter(decode(equalsFilter("method", "keyExists")));
		IConfigMgr aMgr = (IConfigMgr) APIFactory.standardCreate(IConfigMgr.class);
		MemoryLogSink aSink = new MemoryLogSink();
		// The sink is added after the manager is created and removed in finally, so it holds only
		// what is logged during the two calls.
		Log.add(aSink);
		try
		{
			assertFalse(aMgr.keyExists("AuditSessionTest-missing"));
			aMgr.find(new com.ixderio.test.TestData());
		}
		finally
		{
			Log.remove(aSink);
		}
		String aTrace = traces(aSink);
		// No credential is set on this thread, so the trace names the unknown user and role, and
		// the class it names is IConfigTask, the interface the call reached.
		assertTrue(aTrace, aTrace.startsWith("Tracing invocation of keyExists@com.ixderio.config.IConfigTask\n"
			+ "On behalf of << unknown user >> [<< unknown role >>]"));
		assertTrue(aTrace, aTrace.contains("AuditSessionTest-missing"));
		assertTrue(aTrace, aTrace.contains("return"));
		assertFalse(aTrace, aTrace.contains("find@"));
	}

	/**
	 * A stub call context: isRemote is true only when a host is given, and the show-call-stack
	 * flag is stored so that the test can see whether a filter set it.
	 */
	private static AuditSession.IFilterContext call(final String theClass, final String theMethod,
		final String theUser, final String theHost)
	{
		return new AuditSession.IFilterContext()
		{
			private boolean itShowsStack;
			public String getClassName() { return theClass; }
			public String getMethodName() { return theMethod; }
			public String getUsername() { return theUser; }
			public String getRole() { return "Superuser"; }
			public String getHost() { return theHost; }
			public String getAddr() { return null; }
			public String getHostOrAddr() { return theHost; }
			public boolean isRemote() { return theHost != null; }
			public void setShowCallStack(boolean theShow) { itShowsStack = theShow; }
			public boolean getShowCallStack() { return itShowsStack; }
		};
	}

	@Test
	public void filtersMatchTheirDataAndCombine() throws Exception
	{
		// The And requires a class containing IConfig, then a method starting with put or a
		// username ending in min, then a call that is not remote; its showCallStack property is
		// set to true.
		AuditSession.IFilter aFilter = decode("<object class='com.ixderio.AuditSession$AndFilter'>"
			+ "<void method='add'><object class='com.ixderio.AuditSession$ContainsFilter'><string>class</string><string>IConfig</string></object></void>"
			+ "<void method='add'><object class='com.ixderio.AuditSession$OrFilter'>"
			+ "<void method='add'><object class='com.ixderio.AuditSession$StartsWithFilter'><string>method</string><string>put</string></object></void>"
			+ "<void method='add'><object class='com.ixderio.AuditSession$EndsWithFilter'><string>username</string><string>min</string></object></void>"
			+ "</object></void>"
			+ "<void method='add'><object class='com.ixderio.AuditSession$NotFilter'><object class='com.ixderio.AuditSession$IsRemoteFilter'/></object></void>"
			+ "<void property='showCallStack'><boolean>true</boolean></void></object>");
		// putMany by bob on a local call passes all three parts, and the filter marks the accepted
		// call to show its stack.
		AuditSession.IFilterContext aCall = call("com.ixderio.config.IConfigMgr", "putMany", "bob", null);
		assertTrue(aFilter.accept(aCall));
		assertTrue(aCall.getShowCallStack());
		// get by admin passes through the username branch; get by bob fails the Or;
		// IProductInfoTask does not contain IConfig; a remote host fails the Not.
		assertTrue(aFilter.accept(call("com.ixderio.config.IConfigMgr", "get", "admin", null)));
		assertFalse(aFilter.accept(call("com.ixderio.config.IConfigMgr", "get", "bob", null)));
		assertFalse(aFilter.accept(call("com.ixderio.IProductInfoTask", "putMany", "bob", null)));
		assertFalse(aFilter.accept(call("com.ixderio.config.IConfigMgr", "put", "bob", "remote.example")));

		// Equality is exact; a null value never matches the substring filters.
		assertFalse(decode(equalsFilter("method", "Put")).accept(call("c", "put", "u", null)));
		// The local call's host is null, so even an empty pattern fails; hostOrAddr is h, which
		// contains the empty string.
		assertFalse(new AuditSession.ContainsFilter("host", "").accept(call("c", "put", "u", null)));
		assertTrue(new AuditSession.ContainsFilter("hostOrAddr", "").accept(call("c", "put", "u", "h")));
		// An empty And accepts, an empty Or rejects.
		assertTrue(new AuditSession.AndFilter().accept(aCall));
		assertFalse(new AuditSession.OrFilter().accept(aCall));
		// The test passes only if decoding or matching throws a RuntimeException whose message
		// names the unknown data name exactly.
		try
		{
			decode(equalsFilter("nosuchdata", "x")).accept(aCall);
			fail();
		}
		catch (RuntimeException expected)
		{
			assertEquals("Invalid data name: nosuchdata", expected.getMessage());
		}
	}
}
