/*
 * Wraps a local configuration manager so that writes, loading and state transfer work across a
 * cluster. Each write becomes a WriteOperation whose constructor decides whether it must be
 * replicated; replicated ones go through broadcastExecute, the rest run directly on the wrapped
 * manager. When loading, the master interns its own data, while a slave pulls the master's state
 * through a ReceiveConfigMgr and then re-adds its own non-replicatable objects. Members asking
 * this one for state are held in send until loading ends. On the master a daemon thread
 * periodically asks all members to hash their configuration and share it, and an out-of-sync
 * member may resynchronize in a background thread.
 */
package com.ixderio.config.cluster;

import com.ixderio.APIException;
import com.ixderio.APIThread;
import com.ixderio.BaseUtil;
import com.ixderio.Clock;
import com.ixderio.ClockProfile;
import com.ixderio.CommonSettings;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.IClusterMessage;
import com.ixderio.cluster.IClusterMessageCtx;
import com.ixderio.cluster.IReceiveStateHandler;
import com.ixderio.cluster.ISendStateHandler;
import com.ixderio.cluster.ISynchronizeCallback;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigMgrImp;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.ConfigTask;
import com.ixderio.config.IConfigMgr;
import com.ixderio.config.IWriteOperations;
import com.ixderio.io.NullOutputStream;
import com.ixderio.settings.event.ChangeEvent;
import com.ixderio.settings.event.IChangeListener;
import com.ixderio.util.Signal;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Cluster implementation for configuration information. This decorates the
 * non-cluster version.
 */
public class ClusterImpl implements IWriteOperations, ISendStateHandler {
	private static final ClockProfile SELF_TEST = new ClockProfile("Cluster.selfTest");
	private static final ClockProfile STRICT_SELF_TEST = new ClockProfile("Cluster.strictSelfTest");

	/**
	 * State name used both to register this object as sender and to request state as receiver, so
	 * all members must agree on whether they run as a Jetty webapp.
	 */
	private static final String CONFIG_MANAGER_STATE =
			ProductInfo.isJettyWebapp()? "CONFIG_MANAGER_JETTY": "CONFIG_MANAGER";

	public ClusterImpl(IWriteOperations configMgr) {
		// Only one instance is expected: the wrapped manager lives in a static that the nested
		// static classes read, and with assertions enabled a second construction fails here.
		assert itsConfigMgr == null;
		itsConfigMgr = configMgr;

		ClusterManager.SINGLETON.register(new SynchronizeCallback());
		ClusterManager.SINGLETON.registerStateHandler(CONFIG_MANAGER_STATE, this);

		SelfTestIntervalChange listener = new SelfTestIntervalChange();
		CommonSettings.CLUSTERING_SELF_TEST_INTERVAL.addListener(listener);
		// The listener reacts only to later changes, so the thread for the current interval is
		// started here directly.
		listener.startOrStopThread(CommonSettings.CLUSTERING_SELF_TEST_INTERVAL._getValue());
	}

	/**
	 * The non-cluster version of configuration manager. Initially null as it
	 * gets set from the constructor.
	 */
	static IWriteOperations itsConfigMgr;

	/**
	 * @see IWriteOperations#deleteMany(VectorOfString)
	 */
	public void deleteMany(VectorOfString keyIDs) throws APIException {
		execute(new DeleteManyWriteOp(keyIDs));
	}

	/**
	 * @see IConfigMgr#load()
	 */
	public IConfigMgr.InitResult load() throws APIException {
		return new ClusterLoader(ConfigTask.getConfigMgrImp()).load();
	}

	/**
	 * Set by ClusterLoader.computeReturn when loading ends; volatile so a thread waiting in send
	 * sees the change.
	 */
	private volatile boolean itIsLoaded;

	/**
	 * @see IConfigMgr#synchronize()
	 */
	public List<BaseData> synchronize() throws APIException {
		if (ClusterManager.SINGLETON.isMaster()) {
			// Synchronization always happens in slave, not in master.
			return null;
		} else {
			// A new receiver per call, since it holds the list, error and signal of a single
			// request.
			return new ReceiveConfigMgr().getState();
		}
	}

	/**
	 * @see IWriteOperations#put(BaseData)
	 */
	public String put(BaseData baseData) throws APIException {
		return (String) execute(new PutWriteOp(baseData));
	}

	/**
	 * @see IWriteOperations#putMany(TypedVector)
	 */
	public void putMany(TypedVector baseData) throws APIException {
		execute(new PutManyWriteOp(baseData));
	}

	/**
	 * @see IWriteOperations#set(BaseData)
	 */
	public BaseData set(BaseData baseData) throws APIException {
		return (BaseData) execute(new SetWriteOp(baseData));
	}

	/**
	 * @see IWriteOperations#setMany(BaseData.VectorOf)
	 */
	public BaseData.VectorOf setMany(BaseData.VectorOf baseData) throws APIException {
		return (BaseData.VectorOf) execute(new SetManyWriteOp(baseData));
	}

	Object execute(WriteOperation op) throws APIException {
		// Set by the operation's constructor; for put and set it is false only when PrepareBDs
		// found IBdNoReplicate data and no replicatable non-leaf data.
		if (op.itNeedsToReplicate)
			return op.broadcastExecute();

		try {
			return op.execute(itsConfigMgr);
		} catch (APIException e) {
			// API errors pass through unchanged; any other failure is wrapped so callers only ever
			// see APIException.
			throw e;
		} catch (Exception e) {
			throw new APIException(e, ApplicationMessages.EXCEPTION);
		}
	}

	public void sendReplicatableObjects(OutputStream out) throws APIException {
		// Not supported by the cluster decorator.
		throw new APIException(ApplicationMessages.RUNTIME_EX);
	}

	public void send(OutputStream out) throws Exception {
		// Wait until our configuration is loaded, logging at most every 20 seconds
		long lastLogged = 0;
		// Blocks a member's state request until this member's own load has finished, so the
		// requester does not get data from before loading.
		while (!itIsLoaded) {
			long now = System.currentTimeMillis();
			// lastLogged starts at 0, so the first pass logs at once; with one-second sleeps,
			// later messages come about every 20 seconds, and Math.abs keeps logging if the clock
			// moves back.
			if (Math.abs(now - lastLogged) >= 20 * 1000) {
				Log.log(ClusteringMessages.INFO_MESSAGE, "Waiting for our configuration to be loaded.");
				lastLogged = now;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {}
		}
		// The stream written here is what the requesting member's ReceiveConfigMgr.accept decodes.
		itsConfigMgr.sendReplicatableObjects(out);
	}

	public byte[] computeHash(Map<String, byte[]> lastUtf8Strings, Map<String, byte[]> newUtf8Strings) throws APIException {
		// Not supported by the cluster decorator.
		throw new APIException(ApplicationMessages.RUNTIME_EX);
	}

	public static void compareHash(boolean strict) throws APIException {
		// Broadcast to the cluster; every member executing it computes and shares its own hash.
		ComputeHashNow now = new ComputeHashNow(strict);
		ClusterManager.SINGLETON.send(now);
	}

	// --------------------------------------------------------
	// Private
	//
	private static void slaveSynchronize() {
		// Runs on its own thread so the message or callback that triggers it returns without
		// waiting for the synchronization; failures are only logged.
		new APIThread("Synchronize " + ProductInfo.getProductName()) {
			public void doRun() {
				try {
					ConfigTask.getConfigMgrImp().synchronize();
				} catch (APIException e) {
					Log.log(e);
				}
			}
		}.start();
	}

	/**
	 * Asks every member to compute a hash of its configuration and to share
	 * it with the other members, so that each member can tell whether it is
	 * in sync with the others.
	 */
	private static final class ComputeHashNow implements IClusterMessage {
		private static final Object itsMonitor = new Object();
		/**
		 * Map filled by the previous normal self test; each run passes it to computeHash and then
		 * replaces it with the map it just filled.
		 */
		private static Map<String, byte[]> itsUtf8Strings = Collections.emptyMap();

		private final boolean itIsStrictTest;

		private ComputeHashNow(boolean strict) {
			itIsStrictTest = strict;
		}

		public void execute(IClusterMessageCtx ctx) throws Exception {
			byte[] hash;
			// The strict test hashes the whole saved configuration; the normal one asks the
			// wrapped manager's computeHash.
			if (itIsStrictTest) {
				STRICT_SELF_TEST.start();
				try {
					hash = strictSelfTest();
				} finally {
					STRICT_SELF_TEST.stop();
				}
			} else {
				//
				// Do only one normal self test at once.
				//
				synchronized (itsMonitor) {
					SELF_TEST.start();
					try {
						// The lock also keeps the read and replacement of itsUtf8Strings in
						// selfTest from interleaving between two runs.
						hash = selfTest();
					} finally {
						SELF_TEST.stop();
					}
				}
			}

			try {
				// Send failures are logged instead of thrown, so execution of this message still
				// completes.
				ShareHash shareHash = new ShareHash(hash, itIsStrictTest);
				ClusterManager.SINGLETON.send(shareHash);
			} catch (APIException e) {
				Log.log(e);
			} catch (Throwable e) {
				Log.log(ApplicationMessages.EXCEPTION, e);
			}
		}

		private byte[] strictSelfTest() throws Exception {
			byte[] hash;
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Bytes go nowhere; only the MD5 digest of what save writes is kept.
			DigestOutputStream out = new DigestOutputStream(new NullOutputStream(), digest);
			try {
				ConfigTask.save(out, "digest-cryptor");
			} finally {
				out.close();
			}
			// Taken after close so anything flushed on close is included.
			hash = digest.digest();
			return hash;
		}

		private byte[] selfTest() throws APIException {
			byte[] hash;
			Map<String, byte[]> newUtf8Strings = new HashMap<String, byte[]>();
			hash = itsConfigMgr.computeHash(itsUtf8Strings, newUtf8Strings);
			itsUtf8Strings = newUtf8Strings;
			return hash;
		}
	}

	private static final class ShareHash implements IClusterMessage {
		/**
		 * Runs on the member that computed the hash and records it in itsLastHash or
		 * itsLastStrictHash, by test type, before the message is sent.
		 */
		ShareHash(byte[] hash, boolean isStrictHash) {
			if (!isStrictHash)
				itsLastHash = hash;
			itsHash = hash;
			itIsStrictHash = isStrictHash;
			itsMemberID = ProductInfo.getMemberID();

			if (isStrictHash) {
				itsLastStrictHash = hash;
			}
		}

		public void execute(IClusterMessageCtx ctx) throws Exception {
			if (ctx.isMine()) {
				assert BaseUtil.equals(itsMemberID, ProductInfo.getMemberID());
				return; // No need to proceed - We just sent this message.
			}

			// Compares the peer's hash with the one this member last recorded for the same test
			// type; a strict hash is checked only against itsLastStrictHash, never a normal one.
			boolean inSync = BaseUtil.equals(itIsStrictHash? itsLastStrictHash: itsLastHash, itsHash);
			ClusterManager.SINGLETON.memberInSync(itsMemberID, inSync);
			if (inSync) {
				Log.log(ClusteringMessages.IN_SYNC_WITH_NODE, new ClusterNodeName(ctx.getOrigin(), itsMemberID));
			} else {
				Log.log(ClusteringMessages.OUT_OF_SYNC_WITH_NODE, new ClusterNodeName(ctx.getOrigin(), itsMemberID));
				// Only with auto-sync on does an out-of-sync member resynchronize itself;
				// otherwise the mismatch is just reported to ClusterManager and logged.
				if (CommonSettings.CLUSTERING_AUTO_SYNC.isTrue()) {
					slaveSynchronize();
				}
			}
		}

		private final byte[] itsHash;
		private final boolean itIsStrictHash;
		private final String itsMemberID;

		/**
		 * Static, so shared by all ShareHash instances on this member; they hold the hash of its
		 * own last test of each kind.
		 */
		private static byte[] itsLastHash;
		private static byte[] itsLastStrictHash;
	}

	private static class ReceiveConfigMgr implements IReceiveStateHandler {
		private List<BaseData> itsMasterBaseDatas;
		private Throwable itsReceiveException;
		private final Signal itsSignal = new Signal();

		/**
		 * Blocks the caller until accept has run for this request; a false return means the
		 * request could not be made at all.
		 */
		private List<BaseData> getState() throws APIException {
			if (!ClusterManager.SINGLETON.getState(CONFIG_MANAGER_STATE, this))
				throw new InternalErrorException("Unable to retrieve the cluster state.");

			itsSignal.block();

			// Errors caught in accept are stored and rethrown here in the caller's thread.
			if (itsReceiveException != null)
				throw new InternalErrorException("Unable to retrieve the cluster state.", itsReceiveException);

			return itsMasterBaseDatas;
		}

		@SuppressWarnings("unchecked")
		public void accept(InputStream inStream) throws Exception {
			try {
				long startTime = System.currentTimeMillis();

				// ----------------------------------------
				// Read options
				//
				int options = inStream.read();
				// End of stream: nothing is read, so getState returns null.
				if (options < 0)
					return;
				// Compression flag
				String compression;
				// Bit 0x40 marks a GZIP body and the low three bits pick the format; for example
				// 0x41 gives GZIP + Java serialization and 0x00 plain XML.
				if ((options & 0x40) != 0) {
					compression = "GZIP + ";
					inStream = new GZIPInputStream(inStream);
				} else {
					compression = "";
				}
				String format;
				switch (options & 7) {
					case 1:
						format = "Java";
						ObjectInputStream in = new ObjectInputStream(inStream);
						itsMasterBaseDatas = (List<BaseData>) in.readObject();
						break;
					case 0:
						format = "XML";
						ConfigReader reader = new ConfigReader(false, false);
						itsMasterBaseDatas = reader.parse(inStream, "ConfigMgr");
						break;
					// Any other format leaves the list null, so getState returns null without an
					// error.
					default:
						format = ">unknown<";
						break;
				}

				if (Log.debugOn()) {
					long now = System.currentTimeMillis();
					Log.debug(ClusteringMessages.CATALOG, "Receving replicatable objects took ",
							Clock.millisToString(now - startTime), " (", compression, format, ")");
				}
			} catch (Throwable e) {
				// Kept instead of thrown so getState can report it; the unblock in finally wakes
				// the waiting caller on every path, the early return included.
				itsReceiveException = e;
			} finally {
				itsSignal.unblock();
			}
		}
	}

	private class ClusterLoader extends ConfigMgrImp.Loader {
		ClusterLoader(ConfigMgrImp localCnfMgr) {
			super(localCnfMgr);
		}

		/* override */ protected IConfigMgr.InitResult computeReturn() {
			// Marks loading complete, which releases members waiting in send.
			itIsLoaded = true;
			return itsInitResult;
		}

		/* override */ protected boolean doIntern(List<BaseData> baseDatas, boolean incremental)
													throws APIException {
			IConfigMgr.InitResult result;
			List<BaseData> internDatas;
			// The master keeps its own data, null giving EMPTY; a slave takes the master's state
			// instead, giving REPLICATABLE_ONLY without local data and FULL otherwise.
			boolean isMaster = ClusterManager.SINGLETON.isMaster();
			if (isMaster) {
				internDatas = baseDatas;
				result = baseDatas == null? IConfigMgr.InitResult.EMPTY: IConfigMgr.InitResult.FULL;
			} else {
				internDatas = new ReceiveConfigMgr().getState();
				// The super class is called to manage the replicatable things
				incremental = false;
				result = baseDatas == null? IConfigMgr.InitResult.REPLICATABLE_ONLY: IConfigMgr.InitResult.FULL;
			}
			itsInitResult = result;

			if (!super.doIntern(internDatas, incremental))
				return false;

			if (isMaster)
				return true;

			// Without local data there are no non-replicatable objects to restore.
			if (baseDatas == null)
				return true;

			// Keep the local non-replicatable objects
			List<BaseData> nonReplicatable = ConfigMgrImp.extractNonReplicatable(baseDatas);
			// Runs after the master's state is interned, so the local non-replicatable objects are
			// added to it.
			writeMany(nonReplicatable);
			return true;
		}

		private IConfigMgr.InitResult itsInitResult;
	}

	private static final class SelfTestThread extends APIThread {
		SelfTestThread(long interval) {
			super("Self-test for " + ProductInfo.getProductName());
			// Daemon, so this thread does not keep the JVM running.
			setDaemon(true);
			itsInterval = interval;
		}

		public void doRun() {
			// Each pass waits the interval, or less if shutdownNotification wakes it, then
			// rechecks shutdown so a stopping thread sends nothing.
			while (!mustShutdown()) {
				try {
					synchronized (itsMonitor) {
						try {
							itsMonitor.wait(itsInterval);
						} catch (InterruptedException e) {
							// Interruption becomes an APIException, which is logged below while
							// the loop goes on.
							throw new APIException(e, ApplicationMessages.INTERRUPTED_EX);
						}
					}

					if (!mustShutdown()) {
						// Only the master starts a round; the strict setting is read on every
						// pass, so a change applies from the next round.
						if (ClusterManager.SINGLETON.isMaster()) {
							boolean strict = CommonSettings.CLUSTERING_SELF_TEST_STRICT.isTrue();
							ClusterManager.SINGLETON.send(new ComputeHashNow(strict));
						}
					}
				} catch (APIException e) {
					Log.log(e);
				} catch (Throwable t) {
					Log.log(ApplicationMessages.EXCEPTION, t);
				}
			}
		}

		protected void shutdownNotification() {
			synchronized (itsMonitor) {
				itsMonitor.notify();
			}
		}

		/**
		 * Private to this thread, so notify wakes only its own wait.
		 */
		private final Object itsMonitor = new Object();
		private final long itsInterval;
	}

	private static final class SelfTestIntervalChange implements IChangeListener {
		public void valueChanged(ChangeEvent event) {
			long newInterval = BaseData.longValue((Long) event.getValue());
			startOrStopThread(newInterval);
		}

		/**
		 * Synchronized so the constructor call and change events cannot interleave stop and start;
		 * any running thread stops first, then a positive interval starts a new one, e.g. 500 is
		 * raised to 1000 ms and 0 or less leaves no thread.
		 */
		private synchronized void startOrStopThread(long newInterval) {
			// If the thread exists, we need to stop it
			if (itsSelfTestThread != null) {
				itsSelfTestThread.shutdown(false);
				itsSelfTestThread = null;
			}

			// If the thread must run, we need to start it
			if (newInterval > 0) {
				if (newInterval < 1000)
					newInterval = 1000; // Minimum 1 second
				itsSelfTestThread = new SelfTestThread(newInterval);
				itsSelfTestThread.start();
			}
		}

		private SelfTestThread itsSelfTestThread;
	}

	private static class SynchronizeCallback implements ISynchronizeCallback {
		public void handle(ISynchronizeCallback.Event e) throws Exception {
			// Every synchronize event starts a background slave synchronization on this member.
			ClusterImpl.slaveSynchronize();
		}
	}
}
