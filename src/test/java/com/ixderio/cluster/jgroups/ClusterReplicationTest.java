/*
 * The class setup starts this JVM as a member and checks that it is not yet clustered. It then
 * stores a ClusterConfig with two members, saves it, and copies the saved file into the second
 * member's directory. Starting ClusterManager again makes this JVM a clustered master. A child JVM
 * then runs main with that directory, member id "second" and the same cluster port. The static
 * pipes carry one-line commands to the child and "> "-prefixed answers back. Tests write through
 * one member and poll the other until the write shows up there. stopCluster closes the child's
 * input, which ends its loop and makes it exit.
 */
package com.ixderio.cluster.jgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.ClusterMemberInfo;
import com.ixderio.cluster.db.ClusterConfig;
import com.ixderio.cluster.db.ClusterMemberConfig;
import com.ixderio.config.BaseData;
import com.ixderio.config.BuildHistory;
import com.ixderio.config.IConfigMgr;
import com.ixderio.test.TestData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two members on this machine, configured as one cluster. This JVM is the first member, the
 * master; the second runs {@link #main} in a JVM of its own and answers the commands it reads.
 */
public class ClusterReplicationTest
{
	/**
	 * Holds the "first" and "second" configuration directories.
	 */
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	private static IConfigMgr itsConfigMgr;
	/**
	 * The child JVM and its pipes, shared by setup, the tests and teardown; itsOther stays null if
	 * setup fails before the child starts.
	 */
	private static Process itsOther;
	private static PrintWriter itsOtherIn;
	private static BufferedReader itsOtherOut;

	/** Starts a member as the web application does. */
	private static IConfigMgr startMember() throws APIException
	{
		// Both JVMs use this same sequence, since main calls it too: set the product name, call
		// APIFactory.server, load the configuration, then start the cluster manager.
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		APIFactory.server();
		IConfigMgr aConfigMgr = (IConfigMgr) APIFactory.standardCreate(IConfigMgr.class);
		aConfigMgr.load();
		ClusterManager.SINGLETON.start();
		return aConfigMgr;
	}

	private static TestData newData(String aKey) throws APIException
	{
		TestData aData = new TestData();
		aData.setKeyID(aKey);
		aData.setKeyName(aKey);
		aData.setText(aKey);
		return aData;
	}

	private static ClusterMemberConfig newMember(String anId, int aPort) throws Exception
	{
		ClusterMemberConfig aMember = new ClusterMemberConfig();
		// The member's key is computed from its id, so each member has its own key.
		aMember.setKeyID(ClusterMemberConfig.computeKeyID(anId));
		aMember.setMemberId(anId);
		// The URL is built from the local host name and the given port; this test opens no socket
		// on 8081 or 8082.
		aMember.setUrl("http://" + InetAddress.getLocalHost().getHostName() + ":" + aPort + "/ixderio");
		return aMember;
	}

	@BeforeClass
	public static void startCluster() throws Exception
	{
		int aPort;
		// Binds an ephemeral loopback port only to learn a free number, then closes it; both JVMs
		// receive that number as the cluster port.
		try (ServerSocket aSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			aPort = aSocket.getLocalPort();
		}
		System.setProperty(ClusterManagerImpl.PORT_PROPERTY, String.valueOf(aPort));
		System.setProperty("com.ixderio.ConfigDir", itsDir.newFolder("first").getPath());
		itsConfigMgr = startMember();
		// Before any ClusterConfig exists, starting leaves the member unclustered.
		assertFalse(ClusterManager.SINGLETON.isClustered());

		// The cluster: this machine and a second member, saved and given to the second one.
		ClusterConfig aConfig = new ClusterConfig();
		aConfig.setKeyID(ClusterConfig.CLUSTERCONFIGKEY);
		ClusterMemberConfig.VectorOf theMembers = new ClusterMemberConfig.VectorOf();
		// The first entry uses this JVM's own member id, so this process finds itself in the list.
		theMembers.add(newMember(ProductInfo.getMemberID(), 8081));
		theMembers.add(newMember("second", 8082));
		aConfig.setMembers(theMembers);
		itsConfigMgr.put(aConfig);
		itsConfigMgr.save();
		File aSecondDir = itsDir.newFolder("second");
		// The second member's directory gets the saved file under the product name plus ".xml".
		Files.copy(new File(ProductInfo.getConfigFilename()).toPath(), new File(aSecondDir, ProductInfo.PRODUCT_NAME_LGS + ".xml").toPath());

		// Starting again after the cluster configuration is saved makes this JVM clustered and
		// master.
		ClusterManager.SINGLETON.start();
		assertTrue(ClusterManager.SINGLETON.isClustered());
		assertTrue(ClusterManager.SINGLETON.isMaster());
		// Written before the second member exists, so the first test can check the state it
		// received when it joined.
		itsConfigMgr.put(newData("before-join"));

		List<String> aCommand = new ArrayList<String>();
		aCommand.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Only the "--add-" options (module exports and opens) are copied to the child's command
		// line; any other JVM options are left out.
		for (String anArg : ManagementFactory.getRuntimeMXBean().getInputArguments())
		{
			if (anArg.startsWith("--add-"))
				aCommand.add(anArg);
		}
		aCommand.add("-cp");
		aCommand.add(System.getProperty("java.class.path"));
		aCommand.add("-Dcom.ixderio.ConfigDir=" + aSecondDir.getPath());
		aCommand.add("-Dcom.ixderio.memberid.lgs=second");
		aCommand.add("-D" + ClusterManagerImpl.PORT_PROPERTY + "=" + aPort);
		aCommand.add(ClusterReplicationTest.class.getName());
		// The child's stderr goes to this process's stderr; its stdout is read line by line
		// through itsOtherOut.
		itsOther = new ProcessBuilder(aCommand).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Autoflush is on, so each println reaches the child at once.
		itsOtherIn = new PrintWriter(itsOther.getOutputStream(), true);
		itsOtherOut = new BufferedReader(new InputStreamReader(itsOther.getInputStream()));
		// Setup waits until the child answers "slave", which confirms it started and is not the
		// master.
		assertEquals("slave", ask("start"));
	}

	@AfterClass
	public static void stopCluster() throws Exception
	{
		if (itsOther != null)
		{
			// Closing stdin makes the child's readLine return null, so it stops its manager and
			// exits; waitFor blocks until it has.
			itsOtherIn.close();
			itsOther.waitFor();
		}
		ClusterManager.SINGLETON.stop();
	}

	/** Sends a command to the second member and returns its answer. */
	private static String ask(String aCommand) throws Exception
	{
		itsOtherIn.println(aCommand);
		// Lines that don't start with "> " are skipped; the answer is the rest of the first line
		// that does.
		for (String aLine; (aLine = itsOtherOut.readLine()) != null;)
		{
			if (aLine.startsWith("> "))
				return aLine.substring(2);
		}
		fail("The second member ended");
		// Not reached, since fail throws; it is there because the method must return a value.
		return null;
	}

	/** Asks until the answer is the expected one; a member applies the writes of the other shortly after. */
	private static void awaitAnswer(String anExpected, String aCommand) throws Exception
	{
		String anAnswer = null;
		// Asks at most 100 times with a 100 ms sleep between tries, about 10 seconds, and stops at
		// the first matching answer; the assertion message names the command.
		for (int i = 0; i < 100 && !anExpected.equals(anAnswer); i++)
		{
			if (i > 0)
				Thread.sleep(100);
			anAnswer = ask(aCommand);
		}
		assertEquals(aCommand, anExpected, anAnswer);
	}

	@Test
	public void objectsSetThroughOneMemberAreFoundThroughTheOther() throws Exception
	{
		// the state the second member took when it joined
		assertEquals("true", ask("has before-join"));

		itsConfigMgr.put(newData("from-first"));
		awaitAnswer("true", "has from-first");

		assertEquals("done", ask("put from-second"));
		// The reverse direction: polls this member's own store for up to about 10 seconds.
		for (int i = 0; i < 100 && itsConfigMgr.findByKey("from-second") == null; i++)
			Thread.sleep(100);
		assertNotNull(itsConfigMgr.findByKey("from-second"));

		ClusterMemberInfo[] theInfos = ClusterManager.SINGLETON.getClusterInfo().getMembers();
		assertEquals(2, theInfos.length);
		// The assertion takes the first entry of the member list to be this master.
		assertTrue(theInfos[0].isAlive() && theInfos[0].isMaster());
	}

	@Test
	public void objectsNotReplicatedStayOnTheirMember() throws Exception
	{
		BuildHistory aLocal = new BuildHistory();
		aLocal.setKeyID("ClusterReplicationTest.local");
		aLocal.setCurrentBuild("local");
		itsConfigMgr.put(aLocal);
		itsConfigMgr.put(newData("after-local"));
		// the writes of a member arrive in order
		awaitAnswer("true", "has after-local");
		// Because after-local has already arrived and writes arrive in order, the local object
		// would be there by now if it had been sent.
		assertEquals("false", ask("has ClusterReplicationTest.local"));
		assertNotNull(itsConfigMgr.findByKey("ClusterReplicationTest.local"));
	}

	@Test
	public void oneWriteMixingReplicatedAndNotReplicatedIsRefused() throws Exception
	{
		BuildHistory aLocal = new BuildHistory();
		aLocal.setKeyID("ClusterReplicationTest.mixed");
		BaseData.VectorOf theDatas = new BaseData.VectorOf();
		theDatas.add(newData("mixed"));
		theDatas.add(aLocal);
		try
		{
			// One call carrying a replicatable TestData and a BuildHistory, which this test class
			// shows is kept on its own member.
			itsConfigMgr.putMany(theDatas);
			fail("mixed write accepted");
		}
		catch (APIException e)
		{
			// The refusal is recognised by the message's qualified id in the exception text.
			assertTrue(e.toString(), e.toString().contains(ClusteringMessages.CANNOT_MIX_REPLICATABLE_WITH_NON_REPLICATABLE.getQualifiedId()));
		}
		// Nothing from the refused batch is stored, not even the replicatable object.
		assertEquals(null, itsConfigMgr.findByKey("mixed"));
	}

	/**
	 * The second member: starts, then answers "start", "has KEY" and "put KEY" until its input
	 * ends.
	 */
	public static void main(String[] theArgs) throws Exception
	{
		IConfigMgr aConfigMgr = startMember();
		BufferedReader anIn = new BufferedReader(new InputStreamReader(System.in));
		for (String aLine; (aLine = anIn.readLine()) != null;)
		{
			// The command word and key are split on single spaces; any word other than "start" or
			// "has" is treated as "put", which needs a key.
			String[] theWords = aLine.split(" ");
			String anAnswer;
			if (theWords[0].equals("start"))
				anAnswer = ClusterManager.SINGLETON.isMaster() ? "master" : "slave";
			else if (theWords[0].equals("has"))
				anAnswer = String.valueOf(aConfigMgr.findByKey(theWords[1]) != null);
			else
			{
				aConfigMgr.put(newData(theWords[1]));
				anAnswer = "done";
			}
			// The "> " prefix lets ask tell answers apart from any other output on stdout.
			System.out.println("> " + anAnswer);
		}
		ClusterManager.SINGLETON.stop();
		// System.exit ends the child even if threads started by the member are still running.
		System.exit(0);
	}
}
