package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.CommonSettings;
import com.ixderio.IRWLock;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.IBdNoReplicate;
import com.ixderio.config.cluster.ClusterImpl;
import com.ixderio.util.Reflection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * The configuration manager: the one store that every ConfigTask and ConfigMgr forwards to.
 * <p>
 * The objects live in the InternMap of {@link #myData}; callers only ever get copies (see
 * {@link Util#stripPrep}), whose references are leaves that load themselves on first use.
 * Every change is one InternMap transaction. The new, changed and deleted objects it reports
 * keep the class partition of the root up to date and, once the change is committed and the
 * lock released, go to the callbacks registered for their class, and as one map of
 * CallbackRecords to the callbacks registered for all classes (a null class name).
 * <p>
 * Objects written at the top level whose code bits were never set are published, so they are
 * kept; objects that are only reached through references stay unpublished and go away with the
 * last reference.
 * <p>
 * The configuration is read from and saved to {@link ProductInfo#getConfigFilename()} with
 * {@link ConfigReader} and {@link Serializer}.
 */
public class ConfigMgrImp implements IWriteOperations
{
	/** The root element of a saved configuration. */
	public static final String ROOT_ELEMENT = "ConfigMgr";

	/** The cryptor key used for output that must be the same on every member. */
	static final String DIGEST_KEY = "digest-cryptor";

	/** Guards the configuration; the InternMap takes it too, it is reentrant. */
	private static final IRWLock itsLock = IRWLock.create();

	/** -Dcom.ixderio.ConfigMgr.debug=true turns on the consistency checks of the InternMap. */
	private static final boolean itIsInDebug = Boolean.getBoolean("com.ixderio.ConfigMgr.debug");

	/** The root state: the InternMap, the class partition and the callbacks by class. */
	ConfigDBRoot myData;

	/** Callbacks registered for every class, with a null class name. */
	private final List<ICallback> itsGlobalCallbacks = new CopyOnWriteArrayList<ICallback>();

	/** Receives the notifications of the InternMap. */
	private final InternCallback itsInternCallback = new InternCallback();

	/** Notifications of the current transaction: Object[] { Integer type, BaseData }. */
	private List<Object[]> itsPending = new ArrayList<Object[]>();

	/** Writes done here, in this JVM. */
	private final IWriteOperations itsLocalOperations = new LocalOperations();

	/**
	 * Every write goes through this: the local operations, or the cluster decorating them
	 * (new ClusterImpl(itsLocalOperations)) when the product runs in a cluster.
	 */
	private volatile IWriteOperations itsWriteOperations = itsLocalOperations;

	private long itsLastSaved;

	private Timer itsAutosaveTimer;

	public ConfigMgrImp() throws APIException
	{
		myData = new ConfigDBRoot(itsInternCallback, itsLock);
		itsLastSaved = myData.globIntern.lastChanged();
	}

	// -------------------------------------
	// Statics
	// -------------------------------------

	public static boolean getInDebug()
	{
		return itIsInDebug;
	}

	public static IRWLock getLock()
	{
		return itsLock;
	}

	/**
	 * Removes the objects that are not replicated in a cluster from the list and returns them.
	 */
	public static List<BaseData> extractNonReplicatable(List<BaseData> aBaseDatas)
	{
		List<BaseData> aResult = new ArrayList<BaseData>();
		if (aBaseDatas == null)
			return aResult;
		for (Iterator<BaseData> it = aBaseDatas.iterator(); it.hasNext();)
		{
			BaseData aData = it.next();
			if (aData instanceof IBdNoReplicate)
			{
				aResult.add(aData);
				it.remove();
			}
		}
		return aResult;
	}

	// -------------------------------------
	// Reads
	// -------------------------------------

	/**
	 * @throws APIException KEYID_NOT_FOUND when no object has the key
	 */
	public BaseData get(String aKeyID) throws APIException
	{
		BaseData aData = findByKey(aKeyID);
		if (aData == null)
			throw new APIException(CfgmgrMessages.KEYID_NOT_FOUND, aKeyID);
		return aData;
	}

	/**
	 * @return a copy, or null when no object has the key
	 */
	public BaseData findByKey(String aKeyID) throws APIException
	{
		return findByKeyEx(aKeyID, true);
	}

	/**
	 * @param aFull false leaves out the fields flagged for access control (stock acervation)
	 */
	public BaseData findByKeyEx(String aKeyID, boolean aFull) throws APIException
	{
		if (aKeyID == null)
			return null;
		itsLock.forReading();
		try
		{
			BaseData aData = myData.globIntern.read(aKeyID);
			if (aData == null)
				return null;
			return Util.stripPrep(aData, 1, new HashMap<String, BaseData>(), !aFull);
		}
		finally
		{
			itsLock.release();
		}
	}

	public boolean keyExists(String aKeyID) throws APIException
	{
		return aKeyID != null && myData.globIntern.exists(aKeyID);
	}

	/**
	 * Keys that no object has are skipped.
	 */
	public BaseData.VectorOf findManyByKey(VectorOfString aKeyIDs) throws APIException
	{
		BaseData.VectorOf aResult = new BaseData.VectorOf(BaseUtil.size(aKeyIDs));
		itsLock.forReading();
		try
		{
			Map<String, BaseData> aCopies = new HashMap<String, BaseData>();
			for (int i = 0, n = BaseUtil.size(aKeyIDs); i < n; i++)
			{
				BaseData aData = myData.globIntern.read(aKeyIDs.typedGet(i));
				if (aData != null)
					aResult.add(Util.stripPrep(aData, 1, aCopies, false));
			}
			return aResult;
		}
		finally
		{
			itsLock.release();
		}
	}

	public BaseData.VectorOf find(BaseData aPattern) throws APIException
	{
		BaseData.VectorOf aResult = new BaseData.VectorOf();
		find(aPattern, aResult);
		return aResult;
	}

	public <T extends BaseData> void find(T aPattern, List<? super T> aResults) throws APIException
	{
		findCopies(aPattern, 0, aResults);
	}

	public BaseData.VectorOf search(IConfigMgr.ConfigSearchQuery aQuery) throws APIException
	{
		BaseData.VectorOf aResult = new BaseData.VectorOf();
		findCopies(aQuery.getQBE(), aQuery.getMaxResults(), aResult);
		return aResult;
	}

	public int findCount(BaseData aPattern, int aHardLimit) throws APIException
	{
		itsLock.forReading();
		try
		{
			return BaseUtil.size(match(aPattern, aHardLimit));
		}
		finally
		{
			itsLock.release();
		}
	}

	public VectorOfString findAllKeys(BaseData aPattern) throws APIException
	{
		VectorOfString aKeys = new VectorOfString();
		itsLock.forReading();
		try
		{
			List<? extends BaseData> aMatches = match(aPattern, 0);
			for (int i = 0, n = BaseUtil.size(aMatches); i < n; i++)
				aKeys.add(aMatches.get(i).getKeyID());
			return aKeys;
		}
		finally
		{
			itsLock.release();
		}
	}

	/**
	 * The matcher finds its objects itself (it gets no pattern); what it returns is copied into
	 * the results when a list is given.
	 */
	@SuppressWarnings("unchecked")
	public <T extends BaseData> void executeMatcher(IBaseDataMatcher aMatcher, List<? super T> aResults) throws APIException
	{
		itsLock.forReading();
		try
		{
			List<? extends BaseData> aMatches = aMatcher.findMatches(null, newMatcherContext(0));
			if (aResults != null)
				copyInto(aMatches, (List<BaseData>) aResults);
		}
		finally
		{
			itsLock.release();
		}
	}

	public int getCount(String aClassName) throws APIException
	{
		itsLock.forReading();
		try
		{
			return BaseUtil.size(myData.rootPartition.get(aClassName));
		}
		finally
		{
			itsLock.release();
		}
	}

	/**
	 * The objects that the given one refers to through mirrored fields, which refer back to it.
	 */
	public BaseData.VectorOf findBidirUsers(String aKeyID) throws APIException
	{
		itsLock.forReading();
		try
		{
			BaseData aData = myData.globIntern.readWithThrow(aKeyID);
			return copies(aData._getBidirEntries());
		}
		finally
		{
			itsLock.release();
		}
	}

	/**
	 * The objects that refer to the given one through fields without a mirror.
	 */
	public BaseData.VectorOf findHiddenUsers(String aKeyID) throws APIException
	{
		itsLock.forReading();
		try
		{
			// an object not in the store (the explorer's new or unpublished objects) has no users
			BaseData aData = myData.globIntern.read(aKeyID);
			return aData == null ? new BaseData.VectorOf() : copies(aData._getUniRefEntries());
		}
		finally
		{
			itsLock.release();
		}
	}

	/**
	 * The objects reachable from the given keys through the fields selected by the graph code
	 * (-1 for all fields).
	 */
	public BaseData.VectorOf getGroup(VectorOfString aKeyIDs, int aGraphCode) throws APIException
	{
		BaseDataGroup aGroup = new BaseDataGroup(aGraphCode);
		for (int i = 0, n = BaseUtil.size(aKeyIDs); i < n; i++)
			aGroup.traverse(aKeyIDs.typedGet(i));
		itsLock.forReading();
		try
		{
			return new BaseData.VectorOf(aGroup.getObjects());
		}
		finally
		{
			itsLock.release();
		}
	}

	public void ping() throws APIException
	{
	}

	public long lastChanged() throws APIException
	{
		return myData.globIntern.lastChanged();
	}

	public RDBBase[] getRecSetTimeRange(RecordSetID aRecSetID, long aStart, long aEnd, int aMaxResults) throws APIException
	{
		return PersistenceMapperFactory.current().getVecByTime(aRecSetID, aStart, aEnd, aMaxResults);
	}

	// -------------------------------------
	// Access checks: on the stored object when there is one
	// -------------------------------------

	public boolean canRead(BaseData aData, String aFieldName, int anIndex) throws APIException
	{
		BaseData aStored = stored(aData);
		return BDAccessControl.readPermission(aStored, field(aStored, aFieldName), anIndex);
	}

	public boolean canWrite(BaseData aData, String aFieldName, int anIndex) throws APIException
	{
		BaseData aStored = stored(aData);
		return BDAccessControl.writePermission(aStored, field(aStored, aFieldName), anIndex);
	}

	public boolean canCreate(BaseData aData, String aFieldName, int anIndex) throws APIException
	{
		return BDAccessControl.createPermission(aData.getClass());
	}

	public boolean canDelete(BaseData aData, String aFieldName, int anIndex) throws APIException
	{
		BaseData aStored = stored(aData);
		return BDAccessControl.deletePermission(aStored, field(aStored, aFieldName), anIndex);
	}

	// -------------------------------------
	// Writes: through the cluster when there is one
	// -------------------------------------

	public String put(BaseData aData) throws APIException
	{
		publishRoot(aData);
		return itsWriteOperations.put(aData);
	}

	public void putMany(TypedVector<? extends BaseData> theDatas) throws APIException
	{
		for (int i = 0, n = BaseUtil.size(theDatas); i < n; i++)
			publishRoot(theDatas.get(i));
		itsWriteOperations.putMany(theDatas);
	}

	public BaseData set(BaseData aData) throws APIException
	{
		publishRoot(aData);
		return itsWriteOperations.set(aData);
	}

	public BaseData.VectorOf setMany(BaseData.VectorOf theDatas) throws APIException
	{
		for (int i = 0, n = BaseUtil.size(theDatas); i < n; i++)
			publishRoot(theDatas.typedGet(i));
		return itsWriteOperations.setMany(theDatas);
	}

	public void delete(String aKeyID) throws APIException
	{
		VectorOfString aKeys = new VectorOfString(1);
		aKeys.add(aKeyID);
		deleteMany(aKeys);
	}

	/**
	 * Each object first gets its own say ({@link BaseData#canDelete()}).
	 */
	public void deleteMany(VectorOfString aKeyIDs) throws APIException
	{
		for (int i = 0, n = BaseUtil.size(aKeyIDs); i < n; i++)
		{
			BaseData aData = findByKey(aKeyIDs.typedGet(i));
			if (aData != null)
				aData.canDelete();
		}
		itsWriteOperations.deleteMany(aKeyIDs);
	}

	/**
	 * Once this machine has joined a cluster, the writes and the loading go through it.
	 */
	public IConfigMgr.InitResult load() throws APIException
	{
		synchronized (this)
		{
			if (itsWriteOperations == itsLocalOperations && ClusterManager.SINGLETON != null && ClusterManager.SINGLETON.isClustered())
				itsWriteOperations = new ClusterImpl(itsLocalOperations);
		}
		return itsWriteOperations.load();
	}

	/**
	 * Takes over the objects of the cluster's master, keeping the local ones that are not
	 * replicated; without a cluster there is nothing to take.
	 */
	public List<BaseData> synchronize() throws APIException
	{
		List<BaseData> aMasters = itsWriteOperations.synchronize();
		if (aMasters != null)
		{
			List<BaseData> aLocals = extractNonReplicatable(new ArrayList<BaseData>(myData.globIntern.getValues()));
			Loader aLoader = new Loader(this);
			if (aLoader.doIntern(aMasters, false))
				aLoader.writeMany(aLocals);
		}
		return aMasters;
	}

	public void sendReplicatableObjects(OutputStream anOut) throws APIException
	{
		itsWriteOperations.sendReplicatableObjects(anOut);
	}

	public byte[] computeHash(Map<String, byte[]> theLastStrings, Map<String, byte[]> theNewStrings) throws APIException
	{
		return itsWriteOperations.computeHash(theLastStrings, theNewStrings);
	}

	/**
	 * Asks every member of the cluster to compare its configuration with the others.
	 */
	public void compareHash(boolean isStrict) throws APIException
	{
		ClusterImpl.compareHash(isStrict);
	}

	/**
	 * Drops the unpublished objects that the VM collected since the last time.
	 */
	public void garbageCollect() throws APIException
	{
		Dispatch aDispatch;
		itsLock.forWriting();
		try
		{
			itsPending.clear();
			if (drainCollected())
				((InternMap) myData.globIntern).gcTerminated();
			aDispatch = commitPending();
		}
		finally
		{
			itsLock.release();
		}
		aDispatch.fire();
	}

	// -------------------------------------
	// Callbacks
	// -------------------------------------

	/**
	 * @param aClassName the class (and its subclasses) to be told about, or null for every class
	 */
	public void register(String aClassName, ICallback aCallback) throws APIException
	{
		if (aClassName == null)
			itsGlobalCallbacks.add(aCallback);
		else
			myData.itsCallbackMgr.register(aClassName, aCallback);
	}

	public void unregister(String aClassName, ICallback aCallback) throws APIException
	{
		if (aClassName == null)
			itsGlobalCallbacks.remove(aCallback);
		else
			myData.itsCallbackMgr.unregister(aClassName, aCallback);
	}

	// -------------------------------------
	// Persistence
	// -------------------------------------

	public void save() throws APIException
	{
		saveAs(ProductInfo.getConfigFilename());
	}

	/**
	 * Writes a temporary file next to the target and moves it over the target, so a failed save
	 * leaves the previous file as it was.
	 */
	public void saveAs(String aFileName) throws APIException
	{
		File aFile = new File(aFileName).getAbsoluteFile();
		File aDir = aFile.getParentFile();
		if (aDir != null && !aDir.isDirectory() && !aDir.mkdirs())
			throw new APIException(ApplicationMessages.UNABLE_TO_CREATE_DIRECTORY, aDir.getPath());
		File aTemp = new File(aDir, aFile.getName() + ".tmp");
		long aChangeStamp = lastChanged();
		try
		{
			OutputStream anOut = new BufferedOutputStream(new FileOutputStream(aTemp));
			try
			{
				save(anOut, null);
			}
			finally
			{
				anOut.close();
			}
			Files.move(aTemp.toPath(), aFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
		itsLastSaved = aChangeStamp;
	}

	/**
	 * @param aKey null for a normal save; otherwise the cryptor key of the output, which is then
	 *             sorted, so two configurations saved with the same key can be compared
	 */
	public void save(OutputStream anOut, String aKey) throws APIException
	{
		itsLock.forReading();
		try
		{
			Collection<BaseData> theValues = myData.globIntern.getValues();
			if (aKey == null)
				new Serializer().writeObjects(ROOT_ELEMENT, anOut, theValues);
			else
				new Serializer().writeObjects(ROOT_ELEMENT, anOut, theValues, aKey);
		}
		finally
		{
			itsLock.release();
		}
	}

	/**
	 * Dumps the whole state (InternMap, class partition, indexes) next to the configuration file.
	 *
	 * @return the path of the dump
	 */
	public String saveDebug(String anID) throws APIException
	{
		if (BaseUtil.isBlank(anID))
			anID = Long.toString(System.currentTimeMillis());
		File aFile = new File(ProductInfo.getConfigDir(), "ConfigMgrDebug-" + anID + ".xml");
		if (!aFile.getParentFile().isDirectory() && !aFile.getParentFile().mkdirs())
			throw new APIException(ApplicationMessages.UNABLE_TO_CREATE_DIRECTORY, aFile.getParent());
		try
		{
			OutputStream anOut = new BufferedOutputStream(new FileOutputStream(aFile));
			itsLock.forReading();
			try
			{
				new Serializer().writeObjects(ROOT_ELEMENT, anOut, myData);
			}
			finally
			{
				itsLock.release();
				anOut.close();
			}
		}
		catch (IOException e)
		{
			throw new APIIOException(e);
		}
		return aFile.getPath();
	}

	/**
	 * Writes the record sets of every object, loaded for the given time range.
	 */
	public void saveHistory(OutputStream anOut, long aStart, long anEnd) throws APIException
	{
		Serializer aSerializer = new Serializer();
		aSerializer.startWriteHistory(anOut);
		try
		{
			List<BaseData> theCopies = new ArrayList<BaseData>();
			itsLock.forReading();
			try
			{
				for (BaseData aData : myData.globIntern.getValues())
				{
					if (!Util.getAllRecordSetFields(aData.getClass()).isEmpty())
						theCopies.add(Util.stripPrep(aData, 1, new HashMap<String, BaseData>(), false));
				}
			}
			finally
			{
				itsLock.release();
			}
			for (BaseData aCopy : theCopies)
			{
				for (Field aField : Util.getAllRecordSetFields(aCopy.getClass()))
				{
					RecordSet<?> aSet = (RecordSet<?>) Reflection.getField(aField, aCopy);
					if (aSet != null && aSet.getID() != null)
						aSet.loadRecords(aStart, anEnd, Integer.MAX_VALUE);
				}
				aSerializer.writeHistoryObjects(aCopy);
			}
		}
		finally
		{
			aSerializer.completeWriteHistory();
		}
	}

	/**
	 * Saves the configuration every given number of seconds when it changed; 0 stops it.
	 */
	public synchronized void setAutosave(int aSeconds) throws APIException
	{
		if (itsAutosaveTimer != null)
		{
			itsAutosaveTimer.cancel();
			itsAutosaveTimer = null;
		}
		if (aSeconds <= 0)
			return;
		itsAutosaveTimer = new Timer("ConfigMgr autosave", true);
		long aPeriod = aSeconds * 1000L;
		itsAutosaveTimer.schedule(new TimerTask()
		{
			public void run()
			{
				try
				{
					if (lastChanged() != itsLastSaved)
						save();
				}
				catch (Throwable e)
				{
					Log.log(ApplicationMessages.EXCEPTION, e);
				}
			}
		}, aPeriod, aPeriod);
	}

	// -------------------------------------
	// Loading
	// -------------------------------------

	/**
	 * Loads the configuration file into a configuration manager. The cluster extends it to take
	 * the objects of its master.
	 */
	public static class Loader
	{
		protected final ConfigMgrImp itsConfigMgr;
		private IConfigMgr.InitResult itsResult = IConfigMgr.InitResult.EMPTY;

		public Loader(ConfigMgrImp aConfigMgr)
		{
			itsConfigMgr = aConfigMgr;
		}

		public IConfigMgr.InitResult load() throws APIException
		{
			List<BaseData> theDatas = read();
			itsResult = theDatas == null ? IConfigMgr.InitResult.EMPTY : IConfigMgr.InitResult.FULL;
			doIntern(theDatas, false);
			itsConfigMgr.itsLastSaved = itsConfigMgr.lastChanged();
			return computeReturn();
		}

		/**
		 * @return the objects of the configuration file, or null when there is none
		 */
		protected List<BaseData> read() throws APIException
		{
			File aFile = new File(ProductInfo.getConfigFilename());
			if (!aFile.isFile())
				return null;
			try
			{
				InputStream anIn = new BufferedInputStream(new FileInputStream(aFile));
				try
				{
					return new ConfigReader(true, false).parse(anIn, ROOT_ELEMENT);
				}
				finally
				{
					anIn.close();
				}
			}
			catch (IOException e)
			{
				throw new APIIOException(e);
			}
		}

		protected IConfigMgr.InitResult computeReturn()
		{
			return itsResult;
		}

		/**
		 * @param incremental true adds the objects to the ones held; false replaces them all
		 * @return false when there was nothing to intern
		 */
		protected boolean doIntern(List<BaseData> theDatas, boolean incremental) throws APIException
		{
			if (theDatas == null)
				return false;
			if (incremental)
			{
				writeMany(theDatas);
				return true;
			}
			itsConfigMgr.replaceAll(theDatas);
			return true;
		}

		/**
		 * Stores the objects as they are, keeping their versions.
		 */
		protected void writeMany(List<BaseData> theDatas) throws APIException
		{
			if (!BaseUtil.isBlank(theDatas))
				itsConfigMgr.write(theDatas, true);
		}
	}

	// -------------------------------------
	// Implementation
	// -------------------------------------

	/**
	 * The writes of this JVM.
	 */
	private final class LocalOperations implements IWriteOperations
	{
		public String put(BaseData aData) throws APIException
		{
			return write(Collections.singletonList(aData), false).typedGet(0).getKeyID();
		}

		public void putMany(TypedVector<? extends BaseData> theDatas) throws APIException
		{
			write(theDatas, false);
		}

		public BaseData set(BaseData aData) throws APIException
		{
			return copy(write(Collections.singletonList(aData), false)).typedGet(0);
		}

		public BaseData.VectorOf setMany(BaseData.VectorOf theDatas) throws APIException
		{
			return copy(write(theDatas, false));
		}

		public void deleteMany(VectorOfString aKeyIDs) throws APIException
		{
			Dispatch aDispatch = null;
			APIException aFailure = null;
			itsLock.forWriting();
			try
			{
				itsPending.clear();
				drainCollected();
				int aCollected = itsPending.size();
				try
				{
					myData.globIntern.deleteMany(aKeyIDs);
				}
				catch (APIException e)
				{
					aDispatch = forgetPending(aCollected);
					aFailure = e;
				}
				if (aFailure == null)
					aDispatch = commitPending();
			}
			finally
			{
				itsLock.release();
			}
			if (aDispatch != null)
				aDispatch.fire();
			if (aFailure != null)
				throw aFailure;
		}

		public IConfigMgr.InitResult load() throws APIException
		{
			return new Loader(ConfigMgrImp.this).load();
		}

		public List<BaseData> synchronize() throws APIException
		{
			return null;
		}

		/**
		 * The first byte tells the receiver the format: XML (0) or Java serialization (1), compressed
		 * (0x40) or not, as the clustering settings say.
		 */
		public void sendReplicatableObjects(OutputStream anOut) throws APIException
		{
			try
			{
				boolean isZipped = CommonSettings.CLUSTERING_GZIP.isTrue();
				boolean isJava = CommonSettings.CLUSTERING_JAVA.isTrue();
				anOut.write((isZipped ? 0x40 : 0) | (isJava ? 1 : 0));
				GZIPOutputStream aZip = isZipped ? new GZIPOutputStream(anOut) : null;
				OutputStream aDataOut = isZipped ? aZip : anOut;
				itsLock.forReading();
				try
				{
					if (isJava)
					{
						ObjectOutputStream anObjectOut = new ObjectOutputStream(aDataOut);
						anObjectOut.writeObject(replicatable());
						anObjectOut.flush();
					}
					else
						new Serializer().writeObjects(ROOT_ELEMENT, aDataOut, replicatable());
				}
				finally
				{
					itsLock.release();
				}
				if (aZip != null)
					aZip.finish();
				anOut.flush();
			}
			catch (IOException e)
			{
				throw new APIIOException(e);
			}
		}

		/**
		 * MD5 over the replicated objects, each written alone with the same cryptor key, in key
		 * order. The text of an object is taken from the last run while its version is the same.
		 */
		public byte[] computeHash(Map<String, byte[]> theLastStrings, Map<String, byte[]> theNewStrings) throws APIException
		{
			MessageDigest aDigest;
			try
			{
				aDigest = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new APIException(e, ApplicationMessages.NO_SUCH_ALGORITHM_EX);
			}
			itsLock.forReading();
			try
			{
				List<BaseData> theDatas = replicatable();
				Collections.sort(theDatas, BaseData.COMPARATOR_KEYID);
				for (BaseData aData : theDatas)
				{
					String aKey = aData.getKeyID() + '#' + aData.getVersion();
					byte[] theBytes = theLastStrings == null ? null : theLastStrings.get(aKey);
					if (theBytes == null)
					{
						ByteArrayOutputStream anOut = new ByteArrayOutputStream();
						new Serializer(false, false).writeObjects(ROOT_ELEMENT, anOut, Collections.singletonList(aData), DIGEST_KEY);
						theBytes = anOut.toByteArray();
					}
					if (theNewStrings != null)
						theNewStrings.put(aKey, theBytes);
					aDigest.update(theBytes);
				}
				return aDigest.digest();
			}
			finally
			{
				itsLock.release();
			}
		}

		private List<BaseData> replicatable() throws APIException
		{
			List<BaseData> theDatas = new ArrayList<BaseData>(myData.globIntern.getValues());
			extractNonReplicatable(theDatas);
			return theDatas;
		}
	}

	/**
	 * One transaction of the InternMap.
	 *
	 * @param keepVersions true stores the objects with the versions they have
	 * @return the stored objects, in the order given
	 */
	BaseData.VectorOf write(List<? extends BaseData> theDatas, boolean keepVersions) throws APIException
	{
		BaseData.VectorOf aResult = null;
		Dispatch aDispatch = null;
		APIException aFailure = null;
		itsLock.forWriting();
		try
		{
			itsPending.clear();
			drainCollected();
			int aCollected = itsPending.size();
			try
			{
				if (keepVersions)
					aResult = myData.globIntern.storeMany(theDatas);
				else
					aResult = myData.globIntern.writeMany(theDatas);
			}
			catch (APIException e)
			{
				// the InternMap rolled back: what it reported did not happen
				aDispatch = forgetPending(aCollected);
				aFailure = e;
			}
			if (aFailure == null)
				aDispatch = commitPending();
		}
		finally
		{
			itsLock.release();
		}
		if (aDispatch != null)
			aDispatch.fire();
		if (aFailure != null)
			throw aFailure;
		return aResult;
	}

	/**
	 * Replaces every object held by the given ones (loading); the callbacks stay registered.
	 */
	void replaceAll(List<BaseData> theDatas) throws APIException
	{
		Dispatch aDispatch;
		itsLock.forWriting();
		try
		{
			itsPending.clear();
			ConfigDBRoot anOld = myData;
			ConfigDBRoot aRoot = new ConfigDBRoot(itsInternCallback, itsLock);
			aRoot.itsCallbackMgr = anOld.itsCallbackMgr;
			anOld.clear();
			myData = aRoot;
			aRoot.globIntern.init(theDatas);
			aDispatch = commitPending();
		}
		finally
		{
			itsLock.release();
		}
		aDispatch.fire();
	}

	/**
	 * Published, so it is kept, unless its code bits were set by the caller.
	 */
	private static void publishRoot(BaseData aData)
	{
		if (aData != null && !aData._getSetBits() && !aData._getIsLeaf() && !aData._getIsNull())
			aData._setIsPublished(true);
	}

	private IBaseDataMatcher.MatcherContext newMatcherContext(int aMaxResults)
	{
		return new IBaseDataMatcher.MatcherContext(myData.rootPartition, aMaxResults);
	}

	/** Under the read lock. */
	private List<? extends BaseData> match(BaseData aPattern, int aMaxResults) throws APIException
	{
		if (aPattern == null)
			return Collections.emptyList();
		// The matchers switch the pattern objects that set no field to match anything; the
		// caller's pattern is given back as it came, as if it had been passed by value.
		final Map<BaseData, IBaseDataMatcher> theMatchers = new IdentityHashMap<BaseData, IBaseDataMatcher>();
		new BaseDataTraversal()
		{
			protected void processBaseData(BaseData aData) throws APIException
			{
				theMatchers.put(aData, aData.fetchBaseDataMatcher());
				super.processBaseData(aData);
			}
		}.traverse(aPattern);
		try
		{
			List<? extends BaseData> aMatches = aPattern.fetchBaseDataMatcher().findMatches(aPattern, newMatcherContext(aMaxResults));
			return aMatches == null ? Collections.<BaseData>emptyList() : aMatches;
		}
		finally
		{
			for (Map.Entry<BaseData, IBaseDataMatcher> anEntry : theMatchers.entrySet())
				anEntry.getKey().updateBaseDataMatcher(anEntry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void findCopies(BaseData aPattern, int aMaxResults, List<?> aResults) throws APIException
	{
		itsLock.forReading();
		try
		{
			copyInto(match(aPattern, aMaxResults), (List<BaseData>) aResults);
		}
		finally
		{
			itsLock.release();
		}
	}

	/** Under the read lock. */
	private static void copyInto(List<? extends BaseData> theDatas, List<BaseData> aResults) throws APIException
	{
		Map<String, BaseData> aCopies = new HashMap<String, BaseData>();
		for (int i = 0, n = BaseUtil.size(theDatas); i < n; i++)
		{
			BaseData aCopy = Util.stripPrep(theDatas.get(i), 1, aCopies, false);
			if (aCopy != null)
				aResults.add(aCopy);
		}
	}

	/** Under the read lock. */
	private static BaseData.VectorOf copies(Iterator<BaseData> theDatas) throws APIException
	{
		List<BaseData> aList = new ArrayList<BaseData>();
		while (theDatas != null && theDatas.hasNext())
			aList.add(theDatas.next());
		BaseData.VectorOf aResult = new BaseData.VectorOf(aList.size());
		copyInto(aList, aResult);
		return aResult;
	}

	private BaseData.VectorOf copy(List<BaseData> theDatas) throws APIException
	{
		itsLock.forReading();
		try
		{
			BaseData.VectorOf aResult = new BaseData.VectorOf(theDatas.size());
			copyInto(theDatas, aResult);
			return aResult;
		}
		finally
		{
			itsLock.release();
		}
	}

	private BaseData stored(BaseData aData) throws APIException
	{
		if (aData == null || aData.getKeyID() == null)
			return aData;
		BaseData aStored = myData.globIntern.read(aData.getKeyID());
		return aStored == null ? aData : aStored;
	}

	private static Field field(BaseData aData, String aFieldName) throws APIException
	{
		return aFieldName == null ? null : Util.getField(aData.getClass(), aFieldName);
	}

	/**
	 * Clears the references whose objects the VM collected; each reports its own deletion.
	 * Under the write lock.
	 *
	 * @return true when there was any
	 */
	private static boolean drainCollected()
	{
		boolean anyCleared = false;
		Reference<? extends IBaseDataRef> aRef;
		while ((aRef = BaseData.GC.poll()) != null)
		{
			((IBaseDataRef) aRef).clear();
			anyCleared = true;
		}
		return anyCleared;
	}

	/**
	 * Drops what a transaction that rolled back reported, keeping the first notifications (the
	 * collected objects, which are gone anyway). Under the write lock.
	 *
	 * @return the callbacks of the collected objects, to fire once the lock is released, or null
	 */
	private Dispatch forgetPending(int aKeep)
	{
		try
		{
			itsPending.subList(aKeep, itsPending.size()).clear();
			return commitPending();
		}
		catch (APIException e)
		{
			Log.log(e);
			return null;
		}
	}

	/** Adds or drops one object in the partition of the given class name. Under the write lock. */
	private void updatePartition(String aClassName, int aType, BaseData aData, IBaseDataRef aRef)
	{
		Set<IBaseDataRef> aPartition = myData.rootPartition.get(aClassName);
		if (aType == CallbackRecord.kTypeDelete)
		{
			if (aPartition != null)
			{
				aPartition.remove(aData);
				if (aPartition.isEmpty())
					myData.rootPartition.remove(aClassName);
			}
		}
		else if (aRef != null)
		{
			if (aPartition == null)
			{
				aPartition = new HashSet<IBaseDataRef>();
				myData.rootPartition.put(aClassName, aPartition);
			}
			// the reference may have changed between weak and strong
			aPartition.remove(aData);
			aPartition.add(aRef);
		}
	}

	/**
	 * Brings the class partition up to date with what the committed transaction reported and
	 * prepares the callbacks. Under the write lock.
	 */
	private Dispatch commitPending() throws APIException
	{
		Map<String, CallbackRecord> theRecords = new LinkedHashMap<String, CallbackRecord>();
		Map<String, IBaseDataRef> anInternMap = ((InternMap) myData.globIntern)._getMap();
		for (Object[] anEvent : itsPending)
		{
			int aType = ((Integer) anEvent[0]).intValue();
			BaseData aData = (BaseData) anEvent[1];
			String aKey = aData.getKeyID();
			if (aKey == null)
				continue;

			updatePartition(aData.getClass().getName(), aType, aData, anInternMap.get(aKey));
			// a template of the base class itself (the query by key name) looks in the BaseData
			// partition, so that one holds every object
			if (aData.getClass() != BaseData.class)
				updatePartition(BaseData.class.getName(), aType, aData, anInternMap.get(aKey));

			CallbackRecord aRecord = theRecords.get(aKey);
			if (aRecord == null)
			{
				aRecord = new CallbackRecord();
				aRecord.cbType = aType;
				theRecords.put(aKey, aRecord);
			}
			else if (aType == CallbackRecord.kTypeDelete)
			{
				if (aRecord.cbType == CallbackRecord.kTypeNew)
				{
					// created and dropped in the same change: nobody saw it
					theRecords.remove(aKey);
					continue;
				}
				aRecord.cbType = aType;
			}
			else if (aRecord.cbType == CallbackRecord.kTypeDelete)
			{
				aRecord.cbType = CallbackRecord.kTypeChange;
			}
			aRecord.cbObject = aData;
		}
		itsPending.clear();

		// What the callbacks get: copies, taken while the objects cannot change
		for (CallbackRecord aRecord : theRecords.values())
		{
			BaseData aData = (BaseData) aRecord.cbObject;
			aRecord.cbList = myData.itsCallbackMgr.getCallbacksToFire(aData.getClass());
			if (aRecord.cbType != CallbackRecord.kTypeDelete && (!aRecord.cbList.isEmpty() || !itsGlobalCallbacks.isEmpty()))
			{
				BaseData aCopy = Util.stripPrep(aData, 1, new HashMap<String, BaseData>(), false);
				if (aCopy != null)
					aRecord.cbObject = aCopy;
			}
		}
		return new Dispatch(theRecords);
	}

	/**
	 * The callbacks of one committed change, fired once the lock is released.
	 */
	private final class Dispatch
	{
		private final Map<String, CallbackRecord> itsRecords;

		Dispatch(Map<String, CallbackRecord> theRecords)
		{
			itsRecords = theRecords;
		}

		void fire() throws APIException
		{
			if (itsRecords.isEmpty())
				return;
			for (Map.Entry<String, CallbackRecord> anEntry : itsRecords.entrySet())
			{
				CallbackRecord aRecord = anEntry.getValue();
				if (BaseUtil.isBlank(aRecord.cbList))
					continue;
				if (aRecord.cbType == CallbackRecord.kTypeDelete)
					LocalCallbackReceiver.doDeleteCallbacks(aRecord.cbList, anEntry.getKey(), aRecord.cbObject.getClass());
				else
					LocalCallbackReceiver.doCallbacks(aRecord.cbList, aRecord.cbObject, aRecord.cbType);
			}
			LocalCallbackReceiver.doCallbacks(itsGlobalCallbacks, Collections.unmodifiableMap(itsRecords), CallbackRecord.kTypeChange);
		}
	}

	/**
	 * Collects what the InternMap reports; it only reports under the write lock.
	 */
	private final class InternCallback implements IInternMapCallback
	{
		public void isNew(Object anObject) throws APIException
		{
			itsPending.add(new Object[] { Integer.valueOf(CallbackRecord.kTypeNew), anObject });
		}

		public void isChanged(Object anObject) throws APIException
		{
			itsPending.add(new Object[] { Integer.valueOf(CallbackRecord.kTypeChange), anObject });
		}

		public void isDeleted(Object anObject) throws APIException
		{
			itsPending.add(new Object[] { Integer.valueOf(CallbackRecord.kTypeDelete), anObject });
		}
	}
}
