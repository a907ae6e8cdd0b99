/*
 * Checks access control on configuration objects. Class setup points the config directory at a
 * temporary folder, loads the design configuration, defines the roles Reader and Nobody, and gives
 * Reader full rights on a TestData class set and only read rights on a BaseData class set. Tests
 * that install BDRoleTableFactoryFromConfig then log in through an API session under a role name.
 * After each test the login state and the factory are cleared. The other tests cover the web.xml
 * role rewrite in a WAR, BDRoleTable's bit merging, the role order, per-role user preferences, and
 * a class set naming a class that doesn't exist.
 */
package com.ixderio.tieredadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;
import com.ixderio.APICredential;
import com.ixderio.APIFactory;
import com.ixderio.AccessControlState;
import com.ixderio.OperationDeniedException;
import com.ixderio.ProductInfo;
import com.ixderio.VectorOfString;
import com.ixderio.classloader.JarContent;
import com.ixderio.config.BDAccessControl;
import com.ixderio.config.BDRoleTable;
import com.ixderio.config.BaseData;
import com.ixderio.config.IConfigMgr;
import com.ixderio.db.UserPreferences;
import com.ixderio.test.TestData;
import com.ixderio.tieredadmin.db.TieredAdminRole;
import com.ixderio.util.Shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Roles and rights from the configuration enforced on configuration objects, the WAR role
 * rewrite, and the role table's rules.
 */
public class TieredAdminTest
{
	/**
	 * One folder for the whole class: every test shares the configuration stored there, so objects
	 * with TieredAdminTest- keys stay for the tests that follow.
	 */
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	/**
	 * Kept for the rights granted in setup, for the comparator check, and for the key of the
	 * rights entry deleted in the bad-set test.
	 */
	private static TieredAdminRole itsReader;

	@BeforeClass
	public static void start() throws Exception
	{
		// Set before load so that the design configuration manager works in the temporary folder.
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();

		// Reader may change the sample data and only read everything else; Nobody has no rights.
		itsReader = role("Reader", 2);
		// Nobody gets no rights; its priority 3 puts it after Reader's 2 in the role order.
		role("Nobody", 3);
		// Rights are granted per class set: this set holds only TestData, and the next holds
		// BaseData.
		TieredAdminHelper.createSet("TieredAdminTest-tests", "Tests", null, 1, null, classes(TestData.class));
		TieredAdminHelper.createSet("TieredAdminTest-all", "All", null, 2, null, classes(BaseData.class));
		// 0xFFF fills all three 4-bit groups, which the bit test below maps to for all, for group
		// and for owner.
		TieredAdminHelper.createRights(itsReader, "TieredAdminTest-tests", Integer.valueOf(0xFFF), null);
		TieredAdminHelper.createRights(itsReader, "TieredAdminTest-all", Integer.valueOf(BDRoleTable.kAccessRead), null);
	}

	/**
	 * Drops the logged-in role and the role table factory, so the next test starts with neither
	 * until it installs them.
	 */
	@After
	public void superuser()
	{
		AccessControlState.clear();
		BDAccessControl.setRoleTableFactory(null);
	}

	/**
	 * Builds a role with a key name and a priority and registers it as predefined; the priority
	 * fixes its place in the role list.
	 */
	private static TieredAdminRole role(String theName, int thePriority) throws APIException
	{
		TieredAdminRole aRole = new TieredAdminRole();
		aRole.setKeyName(theName);
		aRole.setPriority(Integer.valueOf(thePriority));
		TieredAdminHelper.setPredefinedRole(aRole);
		return aRole;
	}

	/**
	 * Turns the classes into fully qualified names, the form createSet takes for the members of a
	 * class set.
	 */
	private static VectorOfString classes(Class<?>... theClasses)
	{
		VectorOfString aNames = new VectorOfString();
		for (Class<?> aClass : theClasses)
			aNames.add(aClass.getName());
		return aNames;
	}

	/** A configuration manager of an API session with the user's credential, in the role the login gives. */
	private static IConfigMgr login(String theUser, String theRole) throws APIException
	{
		// Clearing first drops the previous login; the role name is set before the session is
		// created, so the manager works under that role.
		AccessControlState.clear();
		AccessControlState.setUserRoleName(theRole);
		return APIFactory.sessionCreate("standard://", new APICredential(theUser, "secret")).create(IConfigMgr.class);
	}

	/**
	 * Uses the same key for ID and name so that get can fetch the object by that key; returns the
	 * same object.
	 */
	private static <T extends BaseData> T data(T theData, String theKey) throws APIException
	{
		theData.setKeyID(theKey);
		theData.setKeyName(theKey);
		return theData;
	}

	@Test
	public void aRoleChangesOnlyTheClassesOfItsRightsAndSuperuserChangesAll() throws Exception
	{
		// Stored before the factory is installed, so no rights are checked for this write.
		IConfigMgr aMgr = (IConfigMgr) APIFactory.standardCreate(IConfigMgr.class);
		JarContent aJar = data(new JarContent(), "TieredAdminTest-jar");
		aJar.setName("a.jar");
		aMgr.set(aJar);
		// From here on the rights stored during class setup decide each operation.
		BDAccessControl.setRoleTableFactory(new BDRoleTableFactoryFromConfig());

		IConfigMgr aReaderMgr = login("reader", "Reader");
		// Reader's read right on the BaseData set also covers JarContent, which the bit test shows
		// inheriting BaseData's entry.
		aJar = (JarContent) aReaderMgr.get("TieredAdminTest-jar");
		assertEquals("a.jar", aJar.getName());
		aJar.setName("b.jar");
		try
		{
			// Reader has only read rights here, so the change must be refused; fail runs only if
			// set succeeds.
			aReaderMgr.set(aJar);
			fail();
		}
		catch (OperationDeniedException expected)
		{
		}
		TestData aData = data(new TestData(), "TieredAdminTest-data");
		aData.setText("by the reader");
		// TestData is in Reader's full-rights set, so the create succeeds.
		aReaderMgr.set(aData);
		// The credential's user owns what it creates.
		assertEquals("reader", ((TestData) aReaderMgr.get("TieredAdminTest-data")).getBaseOwner());

		// Superuser has no rights entries of its own, yet it stores the change that Reader was
		// refused.
		IConfigMgr anAdminMgr = login("admin", "Superuser");
		anAdminMgr.set(aJar);
		assertEquals("b.jar", ((JarContent) anAdminMgr.get("TieredAdminTest-jar")).getName());
	}

	@Test
	public void updateWarSecurityRolesRewritesTheRolesOfWebXml() throws Exception
	{
		// Old appears both in the auth-constraint and as a security-role; PortalUser appears only
		// in the auth-constraint.
		String aWebXml = "<web-app><security-constraint><auth-constraint><role-name>Old</role-name>"
			+ "<role-name>PortalUser</role-name></auth-constraint></security-constraint>"
			+ "<security-role><role-name>Old</role-name></security-role></web-app>";
		ByteArrayOutputStream aWar = new ByteArrayOutputStream();
		JarOutputStream aWarOut = new JarOutputStream(aWar);
		aWarOut.putNextEntry(new JarEntry("index.html"));
		aWarOut.write("<html/>".getBytes());
		aWarOut.putNextEntry(new JarEntry("WEB-INF/web.xml"));
		aWarOut.write(aWebXml.getBytes("UTF-8"));
		// The WAR bytes are complete only after close, which finishes the last entry and the
		// archive.
		aWarOut.close();

		ByteArrayOutputStream aNewWar = new ByteArrayOutputStream();
		// Rewrites the WAR from stream to stream; the checks below show the entry order and the
		// other entries' contents unchanged.
		TieredAdminHelper.updateWarSecurityRoles(new ByteArrayInputStream(aWar.toByteArray()), aNewWar);

		JarInputStream aWarIn = new JarInputStream(new ByteArrayInputStream(aNewWar.toByteArray()));
		assertEquals("index.html", aWarIn.getNextJarEntry().getName());
		assertEquals("<html/>", new String(aWarIn.readAllBytes()));
		assertEquals("WEB-INF/web.xml", aWarIn.getNextJarEntry().getName());
		// Whitespace is stripped so the comparison ignores any layout the rewrite produces.
		String aNewXml = new String(aWarIn.readAllBytes(), "UTF-8").replaceAll("\\s", "");
		aWarIn.close();
		assertFalse(aNewXml, aNewXml.contains("Old"));
		// Old is dropped and PortalUser is kept, followed by Superuser and the defined roles in
		// priority order; the security-role list adds ManagementUser but gives PortalUser no
		// entry.
		assertTrue(aNewXml, aNewXml.contains("<auth-constraint><role-name>PortalUser</role-name>"
			+ "<role-name>Superuser</role-name><role-name>Reader</role-name><role-name>Nobody</role-name></auth-constraint>"));
		assertTrue(aNewXml, aNewXml.contains("<security-role><role-name>Superuser</role-name></security-role>"
			+ "<security-role><role-name>Reader</role-name></security-role><security-role><role-name>Nobody</role-name></security-role>"
			+ "<security-role><role-name>ManagementUser</role-name></security-role>"));
	}

	@Test
	public void classAndInstanceBitsMergeAndFollowTheSuperclass() throws Exception
	{
		BDRoleTable aTable = new BDRoleTable();
		aTable.setBits(BaseData.class, BDRoleTable.kAccessRead, "R");
		aTable.setBits(TestData.class, BDRoleTable.kAccessWrite << 8, 0x0F0, "R");
		// Class bits of repeated calls are ORed, (Write<<8)|(Read<<4) giving 0x480, and this
		// call's instance bits of 0 leave the earlier 0x0F0.
		aTable.setBits(TestData.class, BDRoleTable.kAccessRead << 4, 0, "R");
		assertEquals(Integer.valueOf(0x480), aTable.getBits(TestData.class, "R", BDRoleTable.CLASS_BITS));
		assertEquals(Integer.valueOf(0x0F0), aTable.getBits(TestData.class, "R", BDRoleTable.INSTANCE_BITS));
		// A role without an entry gets null, not zero.
		assertNull(aTable.getBits(TestData.class, "Other", BDRoleTable.CLASS_BITS));

		// A class without its own entry takes its superclass's; a class with one does not.
		assertEquals(BDRoleTable.kAccessForAll, aTable.readAccess(JarContent.class, "R"));
		// The shift picks the scope: shift 0 means for all, 4 for group, 8 for owner. TestData has
		// its own entry, so BaseData's read for all doesn't apply.
		assertEquals(BDRoleTable.kAccessForGroup, aTable.readAccess(TestData.class, "R"));
		assertEquals(BDRoleTable.kAccessForOwner, aTable.writeAccess(TestData.class, "R"));
		// An unknown role gets access 0 from readAccess.
		assertEquals(0, aTable.readAccess(TestData.class, "Other"));

		// An object's own access bits add to its class bits.
		TestData aData = new TestData();
		aData.setAccessBits(Integer.valueOf(BDRoleTable.kAccessWrite));
		// The object's unshifted write bit adds for all to the class's write for owner.
		assertEquals(BDRoleTable.kAccessForAll | BDRoleTable.kAccessForOwner, aTable.writeAccess(aData, "R"));
	}

	@Test
	public void rolesComeInPriorityOrderAfterSuperuser() throws Exception
	{
		// Auditor exists only during this test and is deleted in finally, so the other tests keep
		// the role list Superuser, Reader, Nobody.
		TieredAdminRole anAuditor = new TieredAdminRole();
		anAuditor.setKeyName("Auditor");
		anAuditor.setPriority(Integer.valueOf(1));
		anAuditor.setIsAdminRole(Boolean.TRUE);
		TieredAdminHelper.setPredefinedRole(anAuditor);
		try
		{
			RolesProvider aProvider = new RolesProvider();
			// Superuser comes first, then the rest by ascending priority number: Auditor 1, Reader
			// 2, Nobody 3.
			assertArrayEquals(new String[] {"Superuser", "Auditor", "Reader", "Nobody"}, aProvider.getRoles("/admin/x"));
			assertTrue(aProvider.isAdminRole("Auditor"));
			assertFalse(aProvider.isAdminRole("Reader"));
			// A lower priority number sorts first: 1 against 2 gives a negative result.
			assertTrue(new RoleComparatorOnPriority().compare(anAuditor, itsReader) < 0);
		}
		finally
		{
			TieredAdminHelper.deleteRole(anAuditor.getKeyID());
		}
	}

	@Test
	public void everyRoleKeepsItsOwnUserPreferences() throws Exception
	{
		IConfigMgr aMgr = (IConfigMgr) APIFactory.standardCreate(IConfigMgr.class);
		// Stored before the factory is installed, so these preferences don't belong to the user
		// nobody.
		BaseData theirPrefs = aMgr.set(data(new UserPreferences(), "TieredAdminTest-admin-prefs"));
		BDAccessControl.setRoleTableFactory(new BDRoleTableFactoryFromConfig());

		IConfigMgr aNobodyMgr = login("nobody", "Nobody");
		UserPreferences aPrefs = data(new UserPreferences(), "TieredAdminTest-nobody-prefs");
		// Nobody has no rights, yet it may create its own UserPreferences but not TestData.
		assertTrue(aNobodyMgr.canCreate(aPrefs, null, -1));
		assertFalse(aNobodyMgr.canCreate(new TestData(), null, -1));
		aNobodyMgr.set(aPrefs);
		aPrefs = (UserPreferences) aNobodyMgr.get("TieredAdminTest-nobody-prefs");
		assertTrue(aNobodyMgr.canWrite(aPrefs, null, -1));
		// Another user's preferences stay unreadable.
		assertFalse(aNobodyMgr.canRead(theirPrefs, null, -1));
	}

	@Test
	public void aClassSetNamingAnUnknownClassStopsTheTable() throws Exception
	{
		// Naming a class that can't be loaded, with rights for Reader on this set, makes building
		// the table from configuration throw APIException.
		TieredAdminHelper.createSet("TieredAdminTest-bad", "Bad", null, 3, null, new VectorOfString(Arrays.asList("no.such.Data")));
		TieredAdminHelper.createRights(itsReader, "TieredAdminTest-bad", Integer.valueOf(1), null);
		try
		{
			new BDRoleTableFactoryFromConfig();
			fail();
		}
		catch (APIException expected)
		{
		}
		finally
		{
			// Removes the rights entry, keyed as role key ID, "-" and set key, and then the set
			// itself, so that tables built in later tests don't hit the same error.
			Shared.designConfigMgr().deleteMany(new VectorOfString(Arrays.asList(
				itsReader.getKeyID() + "-TieredAdminTest-bad", "TieredAdminTest-bad")));
		}
	}
}
