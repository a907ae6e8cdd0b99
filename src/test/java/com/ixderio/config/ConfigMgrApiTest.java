/*
 * The class setup points the configuration directory at a temporary folder, sets the product and
 * loads the design configuration once. Every test then names its objects with key(), whose static
 * counter keeps names distinct, so all tests share one store without colliding. mgr gets an
 * IConfigMgr from APIFactory.remoteCreate by protocol name. Most tests use "standard";
 * crudThroughEveryChain runs the same put/get/set/find/search/delete sequence through "standard",
 * "loglocal" and "cached". Other tests cover callbacks, save and reload, a unique field, mirrored
 * references, refused vector changes and deletes, role-based access, and a Serializer and
 * ConfigReader round trip that bypasses the manager.
 */
package com.ixderio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.AccessControlState;
import com.ixderio.LogLevel;
import com.ixderio.NVPair;
import com.ixderio.OperationDeniedException;
import com.ixderio.ProductInfo;
import com.ixderio.VectorOfString;
import com.ixderio.test.TestData;
import com.ixderio.util.Shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration API through the protocol chains, as the product creates it, and the
 * rules the configuration manager rests on.
 */
public class ConfigMgrApiTest
{
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	/**
	 * Counter behind key(); it also seeds the unique number in
	 * uniqueFieldRefusesASecondObjectWithItsValue.
	 */
	private static int itsNext;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
	}

	private static IConfigMgr mgr(String aProtocol) throws APIException
	{
		// The URL is just the protocol name followed by "://", with nothing after it.
		return (IConfigMgr) APIFactory.remoteCreate(aProtocol + "://", IConfigMgr.class);
	}

	private static String key(String aName)
	{
		// Pre-increments the counter, so when itsNext is 4, key("a") gives "ConfigMgrApiTest-a-5".
		return "ConfigMgrApiTest-" + aName + "-" + (++itsNext);
	}

	private static TestData newData(String aKey, String aText) throws APIException
	{
		TestData aData = new TestData();
		aData.setKeyID(aKey);
		aData.setKeyName(aKey);
		aData.setText(aText);
		return aData;
	}

	private static List<String> keys(List<? extends BaseData> theDatas)
	{
		List<String> theKeys = new ArrayList<String>();
		// A null list yields an empty list, so a missing vector compares equal to an empty one.
		for (int i = 0; theDatas != null && i < theDatas.size(); i++)
			theKeys.add(theDatas.get(i).getKeyID());
		return theKeys;
	}

	@Test
	public void crudThroughEveryChain() throws Exception
	{
		for (String aProtocol : new String[] { "standard", "loglocal", "cached" })
		{
			IConfigMgr aMgr = mgr(aProtocol);
			String aKey = key(aProtocol);
			String aText = "text of " + aKey;

			// put returns the key of the stored object.
			assertEquals(aKey, aMgr.put(newData(aKey, aText)));
			TestData aGot = aMgr.get(aKey);
			assertEquals(aText, aGot.getText());

			// set returns the object as stored; the cast is needed because its declared type is
			// not TestData.
			TestData aChanged = (TestData) aMgr.set(newData(aKey, aText + " changed"));
			assertEquals(aText + " changed", aChanged.getText());
			assertEquals(aText + " changed", ((TestData) aMgr.get(aKey)).getText());

			TestData aPattern = new TestData();
			aPattern.setText(aText + " changed");
			// The pattern sets only the text; that text includes the unique key, so exactly one
			// object matches, both through find and through search.
			assertEquals(aProtocol, Arrays.asList(aKey), keys(aMgr.find(aPattern)));
			assertEquals(aProtocol, Arrays.asList(aKey), keys(aMgr.search(new IConfigMgr.ConfigSearchQuery(aPattern))));

			aMgr.delete(aKey);
			assertNull(aProtocol, aMgr.findByKey(aKey));
			assertFalse(aMgr.keyExists(aKey));
			// For a missing key, get throws while findByKey returns null.
			try
			{
				aMgr.get(aKey);
				fail(aProtocol);
			}
			catch (APIException expected)
			{
			}
		}
	}

	@Test
	public void callbackOfAClassFiresOnItsChanges() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		final List<String> theEvents = new ArrayList<String>();
		// Records each event as a string in arrival order, so the final assertion checks both the
		// kinds of events and their order.
		ICallback aCallback = new ICallback()
		{
			public void isNew(Object anObject) { theEvents.add("new " + ((BaseData) anObject).getKeyID()); }
			public void isChanged(Object anObject) { theEvents.add("changed " + ((BaseData) anObject).getKeyID()); }
			public void isDeleted(String aKeyID, Class<? extends BaseData> aClass) { theEvents.add("deleted " + aKeyID + " " + aClass.getSimpleName()); }
		};
		// This second listener is registered on CallbackDispatcher by class; its latch lets the
		// test wait up to 10 seconds for a queued change before the listeners are removed.
		final CountDownLatch aDispatched = new CountDownLatch(1);
		ICallback aQueued = new ICallback()
		{
			public void isNew(Object anObject) { }
			public void isChanged(Object anObject) { aDispatched.countDown(); }
			public void isDeleted(String aKeyID, Class<? extends BaseData> aClass) { }
		};
		String aKey = key("callback");
		aMgr.register(TestData.class.getName(), aCallback);
		CallbackDispatcher.getDefault().register(TestData.class, aQueued);
		try
		{
			aMgr.set(newData(aKey, "one"));
			aMgr.set(newData(aKey, "two"));
			// A RoundTripData is a different class; the expected list shows that the TestData
			// listener gets no event for it.
			aMgr.put(new RoundTripData());
			aMgr.delete(aKey);
			assertTrue(aDispatched.await(10, TimeUnit.SECONDS));
		}
		finally
		{
			aMgr.unregister(TestData.class.getName(), aCallback);
			CallbackDispatcher.getDefault().unregister(TestData.class, aQueued);
		}
		// The first set on a new key reports "new", the second "changed", and delete reports the
		// key and the simple class name.
		assertEquals(Arrays.asList("new " + aKey, "changed " + aKey, "deleted " + aKey + " TestData"), theEvents);
	}

	@Test
	public void savedConfigurationLoadsBackEqual() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		String aParent = key("parent");
		String aChild = key("child");
		aMgr.set(newData(aChild, "child"));
		TestData aData = newData(aParent, "parent");
		aData.setColors(new VectorOfString(Arrays.asList("red", "blue")));
		aData.setChildren(new TestData.VectorOf());
		aData.getChildren().add((TestData) aMgr.get(aChild));
		aMgr.set(aData);

		// Save writes to ProductInfo.getConfigFilename; the parent is then deleted in memory, and
		// load must bring it back from the file and report FULL.
		aMgr.save();
		File aFile = new File(ProductInfo.getConfigFilename());
		assertTrue(aFile.isFile());
		aMgr.delete(aParent);
		assertEquals(IConfigMgr.InitResult.FULL, aMgr.load());

		TestData aLoaded = aMgr.get(aParent);
		assertEquals("parent", aLoaded.getText());
		assertEquals(Arrays.asList("red", "blue"), aLoaded.getColors());
		assertEquals(Arrays.asList(aChild), keys(aLoaded.getChildren()));
		assertEquals("child", aLoaded.getChildren().typedGet(0).getText());
		// The child's parents, the reverse side of the children reference, are also restored on
		// load.
		assertEquals(Arrays.asList(aParent), keys(((TestData) aMgr.get(aChild)).getParents()));
	}

	@Test
	public void uniqueFieldRefusesASecondObjectWithItsValue() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		String aFirst = key("unique");
		String aSecond = key("unique");
		// Derived from the counter, e.g. 700000 + 14 if key() has just returned 14, so objects
		// from other tests don't share the value.
		Integer aNumber = Integer.valueOf(700000 + itsNext);
		TestData aData = newData(aFirst, "first");
		aData.setNumber(aNumber);
		aMgr.set(aData);

		TestData anOther = newData(aSecond, "second");
		anOther.setNumber(aNumber);
		try
		{
			aMgr.set(anOther);
			fail();
		}
		catch (APIException expected)
		{
		}
		// The refused set stores nothing under the second key.
		assertFalse(aMgr.keyExists(aSecond));

		TestData aPattern = new TestData();
		aPattern.setNumber(aNumber);
		assertEquals(Arrays.asList(aFirst), keys(aMgr.find(aPattern)));
	}

	@Test
	public void mirroredReferencesFollowBothEnds() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		String a = key("a"), b = key("b"), c = key("c");
		aMgr.set(newData(b, "b"));
		aMgr.set(newData(c, "c"));
		TestData anA = newData(a, "a");
		anA.setChildren(new TestData.VectorOf());
		anA.getChildren().add((TestData) aMgr.get(b));
		// b is both a child and the friend of a.
		anA.setFriend((TestData) aMgr.get(b));
		aMgr.set(anA);
		TestData aB = aMgr.get(b);
		// Storing a alone fills in b's side: b's parents list a, and b's friend points back to a.
		assertEquals(Arrays.asList(a), keys(aB.getParents()));
		assertEquals(a, aB.getFriend().getKeyID());

		anA = aMgr.get(a);
		// Moving the friend to c and clearing the children must clear both back references on b
		// and set the one on c.
		anA.setFriend((TestData) aMgr.get(c));
		anA.getChildren().clear();
		aMgr.set(anA);
		aB = aMgr.get(b);
		assertNull(aB.getFriend());
		assertTrue(keys(aB.getParents()).isEmpty());
		assertEquals(a, ((TestData) aMgr.get(c)).getFriend().getKeyID());

		aMgr.delete(a);
		// Deleting a also clears the friend reference held by c.
		assertNull(((TestData) aMgr.get(c)).getFriend());
	}

	@Test
	public void vectorAddTogetherWithVectorRemoveIsRefused() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		String aParent = key("parent"), aChild = key("child");
		aMgr.set(newData(aChild, "child"));
		TestData aData = newData(aParent, "parent");
		aData.setChildren(new TestData.VectorOf());
		aData.getChildren().add((TestData) aMgr.get(aChild));
		aMgr.set(aData);

		TestData aChange = newData(aParent, "parent");
		aChange.setChildren(new TestData.VectorOf());
		aChange.getChildren().add((TestData) aMgr.get(aChild));
		// Both flags set on one change makes set refuse it, and the stored children stay as they
		// were.
		aChange._setVectorAdd(true);
		aChange._setVectorRemove(true);
		try
		{
			aMgr.set(aChange);
			fail();
		}
		catch (APIException expected)
		{
		}
		assertEquals(Arrays.asList(aChild), keys(((TestData) aMgr.get(aParent)).getChildren()));
	}

	@Test
	public void deletingAnObjectStillInUseIsRefused() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		String aTarget = key("target");
		String aHolder = key("holder");
		aMgr.set(newData(aTarget, "target"));
		InUseData anUser = new InUseData();
		anUser.setKeyID(aHolder);
		// The InUseData's reference to the target makes deleting the target on its own fail.
		anUser.setTarget(aMgr.get(aTarget));
		aMgr.set(anUser);
		try
		{
			aMgr.delete(aTarget);
			fail();
		}
		catch (APIException expected)
		{
		}
		assertTrue(aMgr.keyExists(aTarget));
		assertEquals(aTarget, ((InUseData) aMgr.get(aHolder)).getTarget().getKeyID());

		// Deleting the holder and the target in one call succeeds.
		aMgr.deleteMany(new VectorOfString(Arrays.asList(aHolder, aTarget)));
		assertFalse(aMgr.keyExists(aTarget));
	}

	@Test
	public void accessFollowsTheRoleTable() throws Exception
	{
		IConfigMgr aMgr = mgr("standard");
		String aKey = key("access");
		aMgr.set(newData(aKey, "owned by the superuser"));

		// The role table grants the "Reader" role only read access to TestData; the factory is
		// installed globally and reset to null in finally.
		final BDRoleTable aTable = new BDRoleTable();
		aTable.setBits(TestData.class, BDRoleTable.kAccessRead, "Reader");
		BDAccessControl.setRoleTableFactory(new BDRoleTableFactory()
		{
			public BDRoleTable newBDRoleTable() { return aTable; }
		});
		// The impersonation is ended in finally, so later tests don't run as the reader.
		AccessControlState.startImpersonate("reader", "Reader", null);
		try
		{
			TestData aData = aMgr.get(aKey);
			// Read is allowed; write and delete are not.
			assertTrue(aMgr.canRead(aData, null, -1));
			assertFalse(aMgr.canWrite(aData, null, -1));
			assertFalse(aMgr.canDelete(aData, null, -1));
			aData.setText("changed by a reader");
			try
			{
				aMgr.set(aData);
				fail();
			}
			catch (OperationDeniedException expected)
			{
			}
		}
		finally
		{
			AccessControlState.endImpersonate();
			BDAccessControl.setRoleTableFactory(null);
		}
		assertEquals("owned by the superuser", ((TestData) aMgr.get(aKey)).getText());
	}

	@Test
	public void writerAndReaderRoundTripEachKindOfField() throws Exception
	{
		// Fixed instants: the Calendar in GMT with milliseconds, the Date at whole seconds.
		Calendar aWhen = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		aWhen.setTimeInMillis(1234567890123L);
		Date aDay = new Date(1234567890000L);

		RoundTripData anOther = new RoundTripData();
		anOther.setKeyID(key("other"));
		// An EncryptedString with a null clear value, which must come back null.
		anOther.setSecret(new EncryptedString(null));
		// The leaf is never written as a top-level object; it is only referred to.
		TestData aLeaf = newData(key("leaf"), "only referred to");

		RoundTripData aData = new RoundTripData();
		aData.setKeyID(key("all"));
		// Markup, quotes, ampersands, tabs, newlines and leading and trailing spaces in string
		// values, all checked for exact round trip.
		aData.setKeyName("all <kinds> & \"quotes\"");
		aData.setText("  spaced\ttext\nover lines & <markup>  ");
		aData.setCount(Integer.valueOf(-42));
		aData.setSize(7);
		// 1L << 40 is 1099511627776, outside int range.
		aData.setTotal(Long.valueOf(1L << 40));
		aData.setFlag(Boolean.TRUE);
		aData.setRatio(Double.valueOf(0.125));
		// The bytes include 0, -1, 127 and -128, the edges of the signed byte range.
		aData.setData(new byte[] { 0, 1, -1, 127, -128 });
		aData.setSecret(new EncryptedString("the password"));
		aData.setWhen(aWhen);
		aData.setDay(aDay);
		aData.setLevel(LogLevel.WARNING);
		aData.setNames(new VectorOfString(Arrays.asList("x", "y")));
		// A vector mixing types and holding a null entry.
		aData.setMixed(new Vector<Object>(Arrays.<Object>asList(Integer.valueOf(1), "two", null, Long.valueOf(3))));
		aData.setTags(new String[] { "t1", "t2" });
		aData.setPair(new NVPair("name", Integer.valueOf(5)));
		aData.setOther(anOther);
		aData.setOthers(new BaseData.VectorOf(Arrays.<BaseData>asList(anOther, aLeaf)));

		ByteArrayOutputStream anOut = new ByteArrayOutputStream();
		// Only aData and anOther are written as top-level objects.
		new Serializer().writeObjects(ConfigMgrImp.ROOT_ELEMENT, anOut, new ArrayList<BaseData>(Arrays.<BaseData>asList(aData, anOther)));
		List<BaseData> theRead = new ConfigReader(false, false).parse(new ByteArrayInputStream(anOut.toByteArray()), ConfigMgrImp.ROOT_ELEMENT);

		Map<String, BaseData> theByKey = new HashMap<String, BaseData>();
		for (BaseData aRead : theRead)
			theByKey.put(aRead.getKeyID(), aRead);
		// Exactly two objects come back; the leaf is not among the top-level results.
		assertEquals(2, theRead.size());
		RoundTripData aCopy = (RoundTripData) theByKey.get(aData.getKeyID());
		assertEquals(aData.getKeyName(), aCopy.getKeyName());
		assertEquals(aData.getText(), aCopy.getText());
		assertEquals(aData.getCount(), aCopy.getCount());
		assertEquals(7, aCopy.getSize());
		assertEquals(aData.getTotal(), aCopy.getTotal());
		assertEquals(Boolean.TRUE, aCopy.getFlag());
		assertEquals(aData.getRatio(), aCopy.getRatio());
		assertTrue(Arrays.equals(aData.getData(), aCopy.getData()));
		assertEquals("the password", aCopy.getSecret()._getClearValue());
		assertEquals(aWhen.getTimeInMillis(), aCopy.getWhen().getTimeInMillis());
		assertEquals(aDay, aCopy.getDay());
		assertSame(LogLevel.WARNING, aCopy.getLevel());
		assertEquals(aData.getNames(), aCopy.getNames());
		assertEquals(aData.getMixed(), aCopy.getMixed());
		assertEquals(Arrays.asList(aData.getTags()), Arrays.asList(aCopy.getTags()));
		assertEquals("name", aCopy.getPair().getName());
		assertEquals(Integer.valueOf(5), aCopy.getPair().getValue());

		BaseData anOtherCopy = theByKey.get(anOther.getKeyID());
		// The reference resolves to the same instance the reader returned at top level, not a
		// separate copy.
		assertSame(anOtherCopy, aCopy.getOther());
		assertNull(((RoundTripData) anOtherCopy).getSecret()._getClearValue());
		assertSame(anOtherCopy, aCopy.getOthers().get(0));
		BaseData aLeafCopy = aCopy.getOthers().typedGet(1);
		assertTrue(aLeafCopy instanceof TestData);
		// The object that was only referred to comes back marked as a leaf and keeps its key.
		assertTrue(aLeafCopy._getIsLeaf());
		assertEquals(aLeaf.getKeyID(), aLeafCopy.getKeyID());
	}
}
