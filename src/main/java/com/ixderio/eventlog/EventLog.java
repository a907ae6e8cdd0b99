package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.APIInvalidParamException;
import com.ixderio.BaseUtil;
import com.ixderio.CommonSettings;
import com.ixderio.IRWLock;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.RWLock;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.classloader.DynamicClassLoader;
import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.ICallback;
import com.ixderio.io.IOUtil;
import com.ixderio.util.Job;
import com.ixderio.util.PeriodicTask;
import com.ixderio.util.Shared;
import com.ixderio.util.Task;
import com.ixderio.util.ThreadPool;
import com.ixderio.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreRangeQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ParallelMultiSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;

/**
 * <p>
 * Manages the event log files: writing, rolling, archiving, indexing and
 * querying them.
 * </p>
 * 
 * <p>
 * The EventLogField is used in conjunction with the
 * {@link EventLogRecordParser} to do the following:
 * </p>
 * <ul>
 * <li>define the 'index' file/fields</li>
 * <li>do the Lucene querying</li>
 * <li>do the index file items lazy retrieval and field specific parsing of the
 * log file record</li>
 * </ul>
 * 
 */
public class EventLog implements EventlogMessages, EventLogConstants {
	protected static final String COUNTER = "counter";
	private static final String FILE_ID = "fileid";
	protected static final String ENTRY_OFFSET = "offset";
	protected static final String ENTRY_LENGTH = "length";

	private static long itsRunID = System.currentTimeMillis();
	private static EventLog itsInstance;
	private ILogSink itsEventLogSink;
	private ILogSink itsLog4jEventLogSink;
	private QueriesMap itsQueries;
	private Object itsQueriesLock = new Object();
	private EventLogField.VectorOf itsFields;
	// Event log settings
	private EventLogSettings itsEventLogSettings;
	// Log file settings
	private String itsDirectory;
	private EventLogFile itsCurrentFile;
	private List<EventLogFile> itsEventLogFiles;
	private long itsEventLogsDataSize; // size of all eventlog files

	// Rolling the logs
	private IRWLock itsFilesDeletionRWLock;
	private ThreadGroup itsFileIndexingThreadGroup;
	private boolean itsSplitByTime;
	private long itsSplitSizeBytes;
	private long itsSplitTimeMs;

	// Archiving the logs
	private long itsFileOldestTime;
	// Limit for the sum of all eventlog files sizes. If the sum reaches this value
	// the oldest eventlog file is deleted.
	private long itsMaxArchiveSize;
	// Time to recompute the archive boundary - itsFileOldestTime
	private long itsRecomputeArchiveLimitsTime;

	private int itsMaxMessageSizeBytes;

	private Charset itsCharSet;
	private byte[] itsBuffer;

	private int itsCounter;
	private long itsFileIdCounter;
	private boolean isStopped;

	public static EventLog instance() {
		return itsInstance;
	}

	/**
	 * The EventLog run ID - its used for to distinguish all the log entries
	 * from a server run.
	 */
	public static long getRunID() {
		return itsRunID;
	}

	/** Used only for writing index data */
	private static SimpleDateFormat itsIndexDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * The size after which a dump starts a new zip entry.
	 */
	private static int SPLIT_SIZE_BYTES = 50 * 1024 * 1024;

	/**
	 * The naming scheme for dump files, 3 digit numbers.
	 */
	private static String DUMP_LOG_SUFFIX_FORMAT = "%03d";



	private ThreadPool itsThreadPool;

	/**
	 * @return an incremented counter; the counter is reset to 0 when it
	 *         reaches 1000
	 */
	private int getNextCounter() {
		// The counter runs 1, 2, ... 999 and then wraps to 0, so it always fits the three digit
		// zero padded COUNTER field that createDocument writes. Records logged within the same
		// second are ordered by this value.
		if (++itsCounter >= 1000) {
			itsCounter = 0;
		}
		return itsCounter;
	}

	/**
	 * @return the maximum allowed size of a message in bytes
	 */
	public int getMaxMessageSizeBytes() {
		return itsMaxMessageSizeBytes;
	}

	/**
	 * Starts the event log with the EventLogSettings of the configuration manager. Where the
	 * configuration has none, the default settings are stored first.
	 */
	public static void init() throws APIException {
		if (!Shared.designConfigMgr().keyExists(EventLogSettings.KEY_ID))
			Shared.designConfigMgr().put(EventLogSettings.createDefault());
		itsInstance = new EventLog();
	}

	private EventLog() throws APIException {
		// The starting limit is replaced by the configured maximum in init.
		itsQueries = new QueriesMap(EventLogSettings.DEFAULT_MAX_QUERY_SIZE);
		itsFields = new EventLogField.VectorOf();
		// This order is the default column order of records when a fetch names no fields.
		itsFields.add(EventLogField.RUNID);
		itsFields.add(EventLogField.DATE);
		itsFields.add(EventLogField.REQID);
		itsFields.add(EventLogField.SEVERITY);
		itsFields.add(EventLogField.SUBSYS);
		itsFields.add(EventLogField.THREAD);
		itsFields.add(EventLogField.USER);
		itsFields.add(EventLogField.ALL);
		itsFields.add(EventLogField.MSGID);
		itsFields.add(EventLogField.EX);
		if(ProductInfo.isIxderioIntermediary()) {
			itsFields.add(EventLogField.SG);
			itsFields.add(EventLogField.AP);
			itsFields.add(EventLogField.APOP);
			itsFields.add(EventLogField.AP_SEC_CONTRACT);
			itsFields.add(EventLogField.APPL);
			itsFields.add(EventLogField.MS);
			itsFields.add(EventLogField.MSOP);
			itsFields.add(EventLogField.MS_SEC_CONTRACT);
			itsFields.add(EventLogField.WSRM_SEQ_ID);
        }		
		itsFields.add(EventLogField.MSG);

		itsEventLogFiles = new LinkedList<EventLogFile>();
		itsFilesDeletionRWLock = RWLock.create();
		itsFileIndexingThreadGroup = new ThreadGroup("Event Log Files Reindexing Threads");
		itsCharSet = Charset.forName("UTF-8");
		itsBuffer = new byte[EventLogFile.BUFFER_SIZE];

		// The pool starts with at most 2 threads and a queue of 32. init raises the thread limit
		// from the settings, never below 2.
		itsThreadPool = new ThreadPool("EventLogTheadPool", 1, 2);
		itsThreadPool.setMaxQueueSize(32);
		itsThreadPool.start();

		// Settings are loaded before the change callback is registered, so updateSettings never
		// runs before the first init.
		init((EventLogSettings)Shared.designConfigMgr().get(EventLogSettings.KEY_ID));

		// Register for configuration changes
		CallbackDispatcher.getDefault().register(EventLogSettings.class, new ConfigMgrCallback());

		// Schedule a periodic task for closing inactive queries.
		PeriodicTask.maintenance.schedule(new EventLogPeriodicTask(), 15000L, false);
	}

	/**
	 * Closes and removes every query whose last access is at or before now minus the inactivity
	 * timeout. For example, a 300 second timeout means queries untouched for 300000 ms or longer
	 * are dropped.
	 */
	public class EventLogPeriodicTask extends Task {

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void doRun() {
			final int timeoutSec = CommonSettings.EVENTLOG_QUERY_INACTIVITY_TIMEOUT_SEC._getValue();
			final long cutoff = System.currentTimeMillis() - (timeoutSec * 1000);

			synchronized (itsQueriesLock) {
				Iterator i = BaseUtil.iterator(itsQueries.values());

				while (i.hasNext()) {
					QueryResult result = (QueryResult)i.next();

					if (result.getLastAccess() <= cutoff) {
						if (Log.debugOn()) {
							Log.debug(CATALOG, "Query ", result.getID(), " expired. It was last accessed on ",
									new Date(result.getLastAccess()));
						}

						result.close();

						i.remove();
					}
				}
			}
		}
	}

	/**
	 * Only new or changed settings trigger a rebuild. A deletion leaves the current settings in
	 * force.
	 */
	public class ConfigMgrCallback implements ICallback {
		public void isChanged(Object theData) throws APIException {
			updateSettings();
		}

		public void isDeleted(String theId, Class<? extends BaseData> theType) throws APIException {
		}

		public void isNew(Object theData) throws APIException {
			updateSettings();
		}
	};

	/**
	 * Insertion ordered, so the eldest entry is the oldest created query, and get() does not
	 * refresh it. Each put can push the size one past the limit, and that one eviction closes the
	 * dropped result. With a limit of 0, every query is evicted as soon as it is stored, and
	 * fetchRows then reports INVALID_QUERY_ID.
	 */
	private class QueriesMap extends LinkedHashMap<String, QueryResult> {
		private int itsMaxSize;

		QueriesMap(int theMaxSize) {
			itsMaxSize = theMaxSize;
		}

		protected boolean removeEldestEntry(Map.Entry<String, QueryResult> theEntry) {
			if (size() > itsMaxSize) {
				theEntry.getValue().close();
				return true;
			}

			return false;
		}

		/**
		 * Shrinking the limit closes and removes the oldest queries at once. Growing it removes
		 * nothing.
		 */
		public void setMaxSize(int theMaxSize) {
			itsMaxSize = theMaxSize;
			final int numEntriesToRemove = size() - itsMaxSize;

			if (numEntriesToRemove > 0) {
				Iterator<Map.Entry<String, QueryResult>> i = entrySet().iterator();
				for (int j = numEntriesToRemove; i.hasNext() && j > 0; j--) {
					i.next().getValue().close();
					i.remove();
				}
			}
		}
	}

	/**
	 * Takes Log.class before this object's monitor. Any path that needs both locks must take them
	 * in the same order.
	 */
	private void updateSettings() throws APIException {
		// Lock the Log mutex to be guaranteed nothing can get logged
		synchronized (Log.class) {
			// Lock our side so no other request can be interpreted during the swap
			synchronized (this) {
				// doStop removes the sinks, closes the queries and files, and clears the file
				// list. init then rescans the directory and registers a new sink.
				doStop();
				init((EventLogSettings)Shared.designConfigMgr().get(EventLogSettings.KEY_ID));
			}
		}
	}

	private synchronized void init(EventLogSettings theEventLogSettings) throws APIException {
		itsEventLogSettings = theEventLogSettings;
		// Cleared first, so log(), createQuery and fetchRows work again once init returns.
		isStopped = false;

		itsQueries.setMaxSize(itsEventLogSettings.maxQueries());

		// The log4j sink is installed even when event logging itself is disabled.
		if (BaseData.booleanValue(itsEventLogSettings.getLog4jEnabled())) installLog4j(itsEventLogSettings);

		// Get the log file directory
		if (new File(itsEventLogSettings.getDirectory()).isAbsolute()) {
			itsDirectory = itsEventLogSettings.getDirectory();
		} else {
			itsDirectory = ProductInfo.getInstallDir() + File.separator + itsEventLogSettings.getDirectory();
		}
		// If canonicalisation fails, the uncanonical path is used as is.
		try {
			itsDirectory = new File(itsDirectory).getCanonicalPath();
		} catch (IOException e) {
			// Keep this name as it is
		}

		{
			File file = new File(itsDirectory);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		// With logging disabled, no sink is added and no files are scanned. The file list stays
		// empty, so queries find no indexes.
		if (BaseData.booleanValue(itsEventLogSettings.getLoggingEnabled())) {
			// Read all the current files
			try {
				findEventLogFiles();
			} catch (IOException e) {
				throw new APIIOException(e);
			}

			// MB to bytes, e.g. 10 -> 10485760. A value of 0 switches to splitting by time.
			itsSplitSizeBytes = BaseData.longValue(itsEventLogSettings.getSplitSizeMB()) * 1024 * 1024;

			if (itsSplitSizeBytes == 0) {
				itsSplitByTime = true;
				if (itsCurrentFile == null) {
					// With no file yet, a split time of 0 makes the first log() call start a new
					// file.
					itsSplitTimeMs = 0;
				} else {
					// The next split is computed from the existing current file's start, so a
					// restart keeps that file's period.
					itsSplitTimeMs = computeNextSplitTime(itsEventLogSettings.getSplitPeriod(), itsEventLogSettings
							.getSplitPeriodUnit(), itsCurrentFile.getStartTime());
				}
			} else {
				itsSplitByTime = false;
				itsSplitTimeMs = 0;
			}

			initArchiveLimits();

			itsEventLogSink = new EventLogSink();
			// Add ourselves to the log handler (around) chain.
			Log.add(itsEventLogSink);

			// Files already past the archive limits are removed before anything new is logged.
			applyArchivingSettings(System.currentTimeMillis());

			// Adjust MaxThreads if needed
			int maxThreads = BaseData.intValue(itsEventLogSettings.getMaxIndexingThreads());
			// At least 2 threads, the maximum the pool was created with.
			if(maxThreads < 2) maxThreads = 2;
			itsThreadPool.setMaxThreads(maxThreads);
		}

		// maxMessageSizeKB can be null; fall back to the default in that case.
		if (itsEventLogSettings.getMaxMessageSizeKB() == null) {
			// KB to bytes, e.g. 64 -> 65536.
			itsMaxMessageSizeBytes = EventLogSettings.DEFAULT_MAX_MESSAGE_SIZE_KB * 1024;
		} else {
			itsMaxMessageSizeBytes = itsEventLogSettings.getMaxMessageSizeKB().intValue() * 1024;
		}

		// Log file level settings
		Log.setLogLevel(itsEventLogSettings.getLogLevel().severity());
	}

	/**
	 * Loads the log4j sink by class name through the web application class loader, making that
	 * loader current while the sink is constructed. Every failure is only logged, so the event log
	 * still starts, just without that sink.
	 */
	private void installLog4j(final EventLogSettings theSettings) {
		try {
			ClassLoader oldCL = DynamicClassLoader.getWebAppCL();
			// The value returned here is handed back to restoreClassLoader in the finally block.
			ClassLoader newCL = DynamicClassLoader.setAsCurrent(oldCL);

			try {
				Class clazz = oldCL.loadClass("com.ixderio.eventlog.Log4jEventLogSink");
				Class[] types = { String.class };
				Constructor constructor = clazz.getConstructor(types);
				Object[] args = { theSettings.getLog4jSettings() };
				itsLog4jEventLogSink = (ILogSink)constructor.newInstance(args);

				Log.add(itsLog4jEventLogSink);
			} finally {
				DynamicClassLoader.restoreClassLoader(newCL);
			}
		} catch (APIException ex) {
			Log.log(ex);
		} catch (java.lang.ClassNotFoundException e) {
			Log.log(ApplicationMessages.CLASS_NOT_FOUND_EX, null, e);
		} catch (java.lang.NoSuchMethodException e) {
			Log.log(ApplicationMessages.NO_SUCH_METHOD_EX, null, e);
		} catch (java.lang.IllegalAccessException e) {
			Log.log(ApplicationMessages.ILLEGAL_ACCESS_EX, null, e);
		} catch (java.lang.InstantiationException e) {
			Log.log(ApplicationMessages.INSTANTIATION_EX, null, e);
		} catch (InvocationTargetException e) {
			Log.log(ApplicationMessages.INVOCATION_TARGET_EX, null, e);
		} catch (java.lang.Throwable ex) {
			Log.log(ApplicationMessages.INTERNAL_ERROR, null, ex);
		}
	}

	/**
	 * Indexers are shut down first, which also deletes their index directories. doStop then waits
	 * for queued indexing jobs before the pool is stopped. instance() returns null afterwards.
	 */
	public static void stop() {
		if (itsInstance != null) {
			// Stop the indexing threads
			itsInstance.cancelAllFileIndexingThreads();
			itsInstance.doStop();
			try {
				itsInstance.itsThreadPool.stop();
			} catch (InterruptedException e) {
				// Ignored
			}

			itsInstance = null;
		}
	}

	private void doStop() {
		// Set first so log() drops records and queries are rejected while shutdown is in progress.
		isStopped = true;

		// The sinks are removed before files are closed, so no record is written to a closed file.
		if (itsEventLogSink != null) Log.remove(itsEventLogSink);
		itsEventLogSink = null;

		if (itsLog4jEventLogSink != null) Log.remove(itsLog4jEventLogSink);
		itsLog4jEventLogSink = null;

		// First wait for all indexing jobs to finish.
		try {
			itsInstance.itsThreadPool.waitUntilDone(0);
		} catch (InterruptedException e) {
			// Ignored
		}
		try {
			closeQueries();
		} catch (APIException e) {
			// Ignored
		}

		// Close all event log files
		synchronized (this) {
			// The list is emptied here. findEventLogFiles repopulates it on the next init.
			synchronized (itsEventLogFiles) {
				for (EventLogFile file : itsEventLogFiles) {
					file.closeAll();
				}

				itsEventLogFiles.clear();
			}
		}
	}

	/**
	 * This is the method called to actually write the data to the log files.
	 * 
	 * @param theContext
	 *            the source of the information
	 * @param theMessageString
	 *            the message resolved
	 * @throws APIException
	 * @throws IOException
	 */
	public synchronized void log(ILogSink.ILogContext theContext, String theMessageString) throws APIException,
			IOException {
		// Records arriving while stopped are dropped silently.
		if (isStopped) return;
		EventLogFile logFile = getEventLogFile(theMessageString, theContext.getTime());
		// The offset is taken before the write, so the index points at the first byte of this
		// record. Together with the returned byte length it is all readRecord needs to read the
		// record back.
		long recordOffset = logFile.getOffset();
		int recordLength = write(logFile, theMessageString);

		if (logFile.getIndexWriter() != null) {
			indexEvent(logFile, theContext, recordOffset, recordLength);
		}
	}

	/** Takes care of Archiving and Rolling the eventlogs */
	private EventLogFile getEventLogFile(String theMessageString, long theTime) throws APIException, IOException {
		// Archiving is checked on every record, using the record's own time.
		applyArchivingSettings(theTime);

		// Rolling the logs
		if (itsSplitByTime) {
			// The new file starts at midnight of the record's day, and the next split is that
			// midnight plus the period. For example, with a 1 day period, a record at 14:30 opens
			// a file starting at 00:00 with its split at the next 00:00. A record exactly at the
			// split time still goes to the old file, because the test is strictly greater.
			if (itsCurrentFile == null || theTime > itsSplitTimeMs) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(theTime);
				setToStartOfDay(c);
				long startDate = c.getTimeInMillis();
				startNewLogFile(startDate);
				itsSplitTimeMs = computeNextSplitTime(itsEventLogSettings.getSplitPeriod(), itsEventLogSettings
						.getSplitPeriodUnit(), startDate);
			}
		} else {
			// Compares the byte offset with the message's char count. For example, with a 1 MB
			// split (1048576), an offset of 1048000 plus a 600 char message gives 1048600, so a
			// new file is started.
			if (itsCurrentFile == null || itsCurrentFile.getOffset() + theMessageString.length() > itsSplitSizeBytes) {
				startNewLogFile(theTime);
			}
		}

		return itsCurrentFile;
	}

	/**
	 * Repeats until no file qualifies. Each removal runs under the write lock, so no search or
	 * fetch is using the file list meanwhile. If anything was archived, all queries are closed,
	 * because their hits may point at removed files.
	 */
	private void applyArchivingSettings(long theTime) throws APIException {
		boolean isArchived = false;
		for (;;) {
			IRWLockRunable deletionTask = getFileDeletionTask(theTime);
			if (deletionTask != null) {
				isArchived = true;
				forWriting(deletionTask);
			} else {
				// Close the queries if any file was archived
				if (isArchived) closeQueries();
				return;
			}
		}
	}

	/**
	 * A file qualifies when the total size has reached a non-zero archive size, or when its start
	 * time is at or before itsFileOldestTime. An oldest time of 0 never matches, because file
	 * start times are positive.
	 */
	private IRWLockRunable getFileDeletionTask(final long theTime) throws APIException {
		synchronized (itsEventLogFiles) {
			for (int i = 0; i < BaseUtil.size(itsEventLogFiles); i++) {
				final EventLogFile eventLogFile = itsEventLogFiles.get(i);
				// Check if the archive boundary should be recalculated.
				if (itsRecomputeArchiveLimitsTime > 0 && theTime >= itsRecomputeArchiveLimitsTime) {
					initArchiveLimits();
				}

				boolean isFileToBeDeleted = false;
				if (itsMaxArchiveSize > 0 && itsEventLogsDataSize >= itsMaxArchiveSize) {
					isFileToBeDeleted = true;
				} else if (eventLogFile.getStartTime() <= itsFileOldestTime) {
					isFileToBeDeleted = true;
				}

				if (isFileToBeDeleted) {
					itsEventLogsDataSize -= eventLogFile.getFile().length();
					itsEventLogFiles.remove(0);

					// This will happen if the only file in itsEventLogFiles is the current file.
					if (itsEventLogFiles.isEmpty()) itsCurrentFile = null;

					// The returned task only schedules deletion one second later. The file itself
					// is deleted by FileDeletionTask after its pending indexing jobs drain.
					return new IRWLockRunable() {
						public void run() {
							PeriodicTask.maintenance.scheduleOnce(new FileDeletionTask(eventLogFile), 1000L);
						}
					};
				}
			}
		}
		return null;
	}

	private class FileDeletionTask extends Task {
		private EventLogFile itsFileToDelete;

		private FileDeletionTask(EventLogFile theFileToDelete) {
			itsFileToDelete = theFileToDelete;
		}

		/**
		 * {@inheritDoc}
		 */
		protected void doRun() {
			// Polls once a second, logging each wait. Interrupts are ignored, so it keeps waiting
			// until the pending count reaches zero.
			while (itsFileToDelete.hasPendingIndexingRequests()) {
				try {
					Log.log(EventlogMessages.WAITING_FOR_INDEXING_REQUESTS, itsFileToDelete);
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					// Ignored
				}
			}

			// Any indexer still running is cancelled first. Its shutdown also deletes the index
			// directory.
			cancelFileIndexingThread(itsFileToDelete);
			Log.log(EventlogMessages.DELETING_FILE, itsFileToDelete.getFile().getName());

			// Starts as failed, so an exception thrown by delete() is also logged before it
			// propagates.
			boolean isDeleteFailed = true;
			try {
				isDeleteFailed = !itsFileToDelete.delete();
			} finally {
				if (isDeleteFailed) Log.log(EventlogMessages.FAILED_TO_DELETE_EVENTLOG_FILE, itsFileToDelete);
			}
		}
	}

	/**
	 * Encodes the whole message as UTF-8 and copies it out through the shared itsBuffer in chunks
	 * of at most BUFFER_SIZE bytes. The return value is the encoded byte count, for example 3 for
	 * "é\n". That count is the length stored in the index, not the char count. The shared buffer
	 * is only touched from log(), which holds this object's monitor.
	 */
	private int write(EventLogFile theEventLogFile, String theMessageString) throws IOException {
		ByteBuffer buf = itsCharSet.encode(theMessageString);
		int msgLength = buf.remaining();
		OutputStream out = theEventLogFile.getFileOutputStream();
		int n;
		for (int left = msgLength; left > 0; left -= n) {
			n = Math.min(left, itsBuffer.length);
			buf.get(itsBuffer, 0, n);
			out.write(itsBuffer, 0, n);
		}

		// The bytes are flushed before the offset is advanced. A record the index can point to can
		// then be read back through the file's RandomAccessFile.
		out.flush();
		// Adjust the eventlog size for every written string.
		theEventLogFile.adjustOffset(msgLength);
		// This running total drives size-based archiving in getFileDeletionTask.
		itsEventLogsDataSize += msgLength;

		return msgLength;
	}

	/**
	 * Returns the metadata of the event log fields.
	 * 
	 * @throws APIException
	 */
	public IEventLogTask.EventLogFieldMetaData.VectorOf getMetaData() throws APIException {
		IEventLogTask.EventLogFieldMetaData.VectorOf metaData = new IEventLogTask.EventLogFieldMetaData.VectorOf();
		Iterator<EventLogField> it = itsFields.iterator();
		while (it.hasNext()) {
			IEventLogTask.EventLogFieldMetaData cur = new IEventLogTask.EventLogFieldMetaData();
			EventLogField field = it.next();
			cur.setField(field);
			cur.setIsSearchable(field.getIsSearchable());
			cur.setDescription(field.getDescription().text());

			metaData.add(cur);
		}

		return metaData;
	}

	/**
	 * Parses the query, uses the Lucene index to do the search and
	 * returns the info required for lazy retrieval.
	 * 
	 * @param input
	 * @throws APIException
	 */
	public IEventLogTask.RunQueryOutput createQuery(final IEventLogTask.RunQueryInput input) throws APIException {
		if (isStopped) throw new IllegalStateException("The event log is stopped");
		final IEventLogTask.RunQueryOutput output = new IEventLogTask.RunQueryOutput();

		// Runs under the read lock, so archiving or clearLog cannot remove files while searchers
		// are collected.
		forReading(new IRWLockRunable() {
			public void run() throws APIException {
				createQuery(input, output);
			}
		});
		return output;
	}

	/**
	 * This overload does not take the read lock itself. The public single argument form does.
	 */
	public void createQuery(IEventLogTask.RunQueryInput theInput, IEventLogTask.RunQueryOutput theOutput)
			throws APIException {
		try {
			Searcher searcher;

			synchronized (itsEventLogFiles) {
				int numIndexes = BaseUtil.size(itsEventLogFiles);

				// There are no indexes - no Searcher necessary
				if (numIndexes == 0) return;

				// There is just 1 index - no need for ParallelMultiSearcher
				if (numIndexes == 1) {
					searcher = itsEventLogFiles.get(0).getSearcher();
				} else {
					List<Searchable> searchers = new ArrayList<Searchable>(numIndexes);
					for (int i = numIndexes - 1; i >= 0; i--) {
						Searcher s = itsEventLogFiles.get(i).getSearcher();
						if (s != null) searchers.add(s);
					}

					// Files without a searcher are skipped. If none has one, the caller still gets
					// an ID, but no result is registered, so fetching it fails with
					// INVALID_QUERY_ID.
					if (searchers.isEmpty()) {
						searcher = null;
					} else {
						Searchable[] sarr = new Searchable[searchers.size()];
						searchers.toArray(sarr);
						searcher = new ParallelMultiSearcher(sarr);
					}
				}
			}

			// Create the query ID
			theOutput.setQueryID("Query-" + BaseUtil.newGUID());

			if (searcher == null) return;

			Query query;

			// The text query takes precedence. The RPN token list is used only when the text is
			// blank.
			if (BaseUtil.isBlank(theInput.getQuery())) {
				query = buildQuery(theInput.getRPNQuery());
			} else {
				query = buildQuery(EventLogQueryParser.parse(theInput.getQuery()));
			}

			// Newest first. DATE is stored as yyyyMMddHHmmss text, so string order is time order.
			// Records from the same second are then ordered by the padded COUNTER string, also
			// descending.
			Hits hits = searcher.search(query, new Sort(new SortField[] {
					new SortField(EventLogField.DATE.toString(), SortField.STRING, true),
					new SortField(COUNTER, SortField.STRING, true) }));

			theOutput.setCount(hits.length());

			// Keep the hits for the later retrieval of the records
			synchronized (itsQueriesLock) {
				// Storing a query may evict and close the oldest one.
				itsQueries.put(theOutput.getQueryID(), new QueryResult(theOutput.getQueryID(), hits));
			}
		} catch (IOException e) {
			throw new APIIOException(e);
		}
	}

	/**
	 * Given a range and the necessary information, retrieve the data from the
	 * eventlog file.
	 * 
	 * @param input
	 * @throws APIException
	 */
	public IEventLogTask.GetQueryDataOutput getQueryData(final IEventLogTask.GetQueryDataInput input)
			throws APIException {
		// A null input is rejected before the read lock is taken.
		if (input == null) throw new IllegalArgumentException("input");

		final IEventLogTask.GetQueryDataOutput output = new IEventLogTask.GetQueryDataOutput();
		output.setRecords(new IEventLogTask.Record.VectorOf());

		forReading(new IRWLockRunable() {
			public void run() throws APIException {
				fetchRows(input.getQueryID(), input.getPosition(), input.getCount(), input.getFields(),
						output.getRecords());
			}
		});

		return output;
	}

	private void fetchRows(String theQueryID, int thePosition, int theCount, EventLogField.VectorOf theFields,
			IEventLogTask.Record.VectorOf theRecords) throws APIException {
		if (isStopped) throw new IllegalStateException("The event log is stopped");

		try {
			QueryResult queryResult = null;

			if (theQueryID != null) {
				synchronized (itsQueriesLock) {
					queryResult = itsQueries.get(theQueryID);
				}
			}

			if (queryResult == null) {
				// The queryID can be wrong or the query could have been discarded or expired.
				APIException e = new APIException(INVALID_QUERY_ID, theQueryID);
				e.wasLogged(true);
				throw e;
			}

			// Pages of the same query are fetched one at a time, because they share the result's
			// parser.
			synchronized (queryResult) {
				queryResult.touch();

				Hits hits = queryResult.getHits();
				// There is no data.
				if (hits == null) return;
				// A position at or past the end is rejected. With 0 hits, even position 0 throws.
				if (thePosition >= hits.length()) throw new APIInvalidParamException("position", String
						.valueOf(thePosition));

				// At least one row to be returned.
				int last = thePosition + theCount;
				if (last > hits.length()) last = hits.length();
				theRecords.ensureCapacity(last);

				ReadRecordContext readRecordContext = new ReadRecordContext();
				readRecordContext.setParser(queryResult.getParser());

				for (int i = thePosition; i < last; i++) {
					// Without a field list, every field is returned in the order the constructor
					// added them.
					if (theFields == null) theFields = itsFields;
					readRecordContext.initRecordInfo(hits.doc(i));
					IEventLogTask.Record record = readAndParseRecord(theFields, readRecordContext);
					if (record != null) theRecords.add(record);
				}
			}
		} catch (IOException e) {
			// The file can be closed by another thread
			APIException ex = new APIException(e, QUERY_DATA_NO_LONGER_AVAILABLE);
			ex.wasLogged(true);
			throw ex;
		}
	}

	/**
	 * The class contains all information required for reading a record. It is
	 * provided by the lucene {@link Document} of a hit.
	 */
	private static class ReadRecordContext {
		private EventLogFile itsEventLogFile;
		private EventLogRecordParser itsParser;
		private byte[] itsBuffer;
		private String itsFileId;
		private long itsRecordOffset;
		private int itsRecordLength;

		public EventLogFile getEventLogFile() {
			return itsEventLogFile;
		}

		public void setEventLogFile(EventLogFile theEventLogFile) {
			itsEventLogFile = theEventLogFile;
		}

		public EventLogRecordParser getParser() {
			return itsParser;
		}

		public void setParser(EventLogRecordParser theParser) {
			itsParser = theParser;
		}

		public byte[] getBuffer() {
			return itsBuffer;
		}

		public void setBuffer(byte[] theBuffer) {
			itsBuffer = theBuffer;
		}

		public String getFileId() {
			return itsFileId;
		}

		public long getRecordOffset() {
			return itsRecordOffset;
		}

		public int getRecordLength() {
			return itsRecordLength;
		}

		public void initRecordInfo(Document theDocument) {
			itsFileId = theDocument.getField(FILE_ID).stringValue();
			itsRecordOffset = Util.bytesToLong(theDocument.getField(ENTRY_OFFSET).binaryValue());
			itsRecordLength = Util.bytesToInt(theDocument.getField(ENTRY_LENGTH).binaryValue());
		}
	}

	private IEventLogTask.Record readAndParseRecord(EventLogField.VectorOf theFields, ReadRecordContext context)
			throws IOException, APIException {
		// An archived file or a short read yields an empty Record with no columns.
		String logRecord = readRecord(context);

		// Return the default Record in this case
		if (logRecord == null || logRecord.length() == 0) {
			return new IEventLogTask.Record();
		}

		TypedVector fieldsArr = new TypedVector();
		boolean isParsingError = false;

		EventLogRecordParser parser = null;

		// The parser will throw an APIException on errors. Make sure
		// processing continues.
		try {
			parser = context.getParser();
			if (parser == null) {
				parser = new EventLogRecordParser();
				context.setParser(parser);
			}
			parser.parse(logRecord);
		} catch (Exception e) {
			logRecordToConsole(context.getEventLogFile().getFile().toString(), context.getRecordOffset(), logRecord, e);
			// Log the error, but ensure the rest of the data is returned.
			Log.log(
					EventlogMessages.RECORD_PARSING_EX,
					new Object[] { context.getEventLogFile().getFile(), new Long(context.getRecordOffset()),
							new Integer(context.getRecordLength()), }, e);
			isParsingError = true;
		}

		// Loop through the fields we need to parse
		for (int k = 0; k < theFields.size(); k++) {
			// On a parse error, every requested column gets the PARSING_ERROR text, so the column
			// count still matches the requested fields.
			if (isParsingError) {
				fieldsArr.add(EventlogMessages.PARSING_ERROR.textWithId());
			} else {
				fieldsArr.add(parser.getRawField(theFields.typedGet(k)));
			}
		}

		// Create the new Record and fill it with the columns
		IEventLogTask.Record record = new IEventLogTask.Record();
		record.setColumns(fieldsArr);

		return record;
	}

	private String readRecord(ReadRecordContext theRecordInfo) throws IOException {
		EventLogFile eventLogFile = theRecordInfo.getEventLogFile();

		// Look up the file when the context has none yet or the file id has changed
		if (eventLogFile == null || !theRecordInfo.getFileId().equals(eventLogFile.getId())) {
			// Better check if the file is still valid, not yet archived
			eventLogFile = null;
			synchronized (itsEventLogFiles) {
				for (EventLogFile file : itsEventLogFiles) {
					if (theRecordInfo.getFileId().equals(file.getId())) {
						eventLogFile = file;
						break;
					}
				}
			}

			if (eventLogFile == null) return null;

			theRecordInfo.setEventLogFile(eventLogFile);
		}

		byte[] buffer = theRecordInfo.getBuffer();
		int recordLength = theRecordInfo.getRecordLength();

		// Records up to 100K (102400 bytes) keep their buffer for reuse. Larger ones get a one-off
		// buffer.
		if (buffer == null || buffer.length < recordLength) {
			buffer = new byte[recordLength];
			// Only buffers up to 100K are kept for reuse
			if (recordLength <= 100 * 1024) theRecordInfo.setBuffer(buffer);
		}

		// Read the necessary amount of bytes starting at recordOffset from the log file.
		RandomAccessFile raf = eventLogFile.getRandomAccessFile();
		// seek and read share the file pointer with other readers of the same file, so both happen
		// under its monitor.
		synchronized (raf) {
			raf.seek(theRecordInfo.getRecordOffset());
			int n = raf.read(buffer, 0, recordLength);
			// Make sure it's possible to read each byte. Currently
			// we log the error in the error log.
			if (n != recordLength) {
				Log.log(new APIException(ApplicationMessages.FAILED_TO_READ_N_BYTES, eventLogFile.getFile().getName(),
						new Integer(n), new Integer(recordLength)));
				return null;
			}
		}

		// Only recordLength bytes are decoded, because a reused buffer can be larger.
		return itsCharSet.decode(ByteBuffer.wrap(buffer, 0, recordLength)).toString();
	}

	/**
	 * Stop a lucene query and discard any results. You cannot call
	 * <code>getQueryData</code> again!
	 * 
	 * @param queryID
	 *            the ID of the query to discard.
	 */
	public void discard(String queryID) {
		// The result is closed outside the lock once it has been removed from the map.
		QueryResult result;
		synchronized (itsQueriesLock) {
			result = itsQueries.remove(queryID);
		}

		if (result != null) result.close();
	}

	/**
	 * Close all discovered queries
	 */
	public void closeQueries() throws APIException {
		synchronized (itsQueriesLock) {
			for (Iterator i = itsQueries.values().iterator(); i.hasNext();) {
				((QueryResult)i.next()).close();
			}
			itsQueries.clear();
		}
	}

	/**
	 * Clears all the log files that have been recorded, regardless of
	 * their dates.
	 */
	public void clearLog() throws APIException {
		// Queries are closed first, because their hits refer to the files about to be deleted.
		closeQueries();

		// A snapshot of the sink is taken, because doStop can set the field to null.
		ILogSink localLog = itsEventLogSink;
		if (localLog == null) {
			doClearLog();
		} else {
			synchronized (localLog) {
				doClearLog();
			}
		}
	}

	/** Clears all the logs off the disk and cleans up the current files. */
	private void doClearLog() throws APIException {
		// Indexers are stopped before the files they read are deleted.
		cancelAllFileIndexingThreads();

		forWriting(new IRWLockRunable() {
			public void run() {
				synchronized (itsEventLogFiles) {
					for (Iterator it = itsEventLogFiles.iterator(); it.hasNext();) {
						EventLogFile logFile = (EventLogFile)it.next();
						logFile.delete();
					}

					itsEventLogFiles.clear();
				}
			}
		});

		// A null current file makes the next log() call start a new file.
		itsCurrentFile = null;
		itsEventLogsDataSize = 0;
	}

	/**
	 * Will return a list of all the files in the log. This operation will be
	 * thread safe and will state each file only once.
	 */
	public IEventLogTask.EventLogFileMetaData.VectorOf listFiles() throws APIException {
		IEventLogTask.EventLogFileMetaData.VectorOf result = new IEventLogTask.EventLogFileMetaData.VectorOf();

		synchronized (itsEventLogFiles) {
			for (EventLogFile file : itsEventLogFiles) {
				IEventLogTask.EventLogFileMetaData metaData = new IEventLogTask.EventLogFileMetaData();
				try {
					metaData.setAbsolutePath(file.getFile().getCanonicalPath());
				} catch (IOException e) {
					metaData.setAbsolutePath(file.getFile().getAbsolutePath());
				}
				metaData.setStartTime(file.getStartTime());
				metaData.setSize(file.getFile().length());
				metaData.setIndexSize(IOUtil.size(file.getIndexDirectory()));

				result.add(metaData);
			}
		}

		return result;
	}

	/**
	 * Writes the event log records between the given times into zip entries
	 * of the given stream.
	 * 
	 * @param theOutputStream
	 * @param theStartTime
	 * @param theEndTime
	 * @throws APIException
	 * @throws IOException
	 */
	public void dump(ZipOutputStream theOutputStream, long theStartTime, long theEndTime) throws APIException,
			IOException {
		if (itsInstance == null) throw new IllegalStateException("EventLog not initialized");

		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// Tokens are in RPN order: values, then the field, then the operator. With both times 0,
		// the list stays empty and matches everything.
		TypedVector query = new TypedVector();
		if (theStartTime == 0) {
			if (theEndTime != 0) {
				query.add(dateFormatter.format(new Date(theEndTime)));
				query.add(EventLogField.DATE);
				query.add(IEventLogTask.Operator.LTE);
			}
		} else {
			if (theEndTime == 0) {
				query.add(dateFormatter.format(new Date(theStartTime)));
				query.add(EventLogField.DATE);
				query.add(IEventLogTask.Operator.GTE);
			} else {
				query.add(dateFormatter.format(new Date(theStartTime)));
				query.add(dateFormatter.format(new Date(theEndTime)));
				query.add(EventLogField.DATE);
				query.add(IEventLogTask.Operator.BETWEEN);
			}
		}

		OutputStreamWriter outBuf = new OutputStreamWriter(theOutputStream);
		int zipCount = 0;

		IEventLogTask.RunQueryOutput runQueryOutput = null;

		try {
			IEventLogTask.RunQueryInput runQueryInput = new IEventLogTask.RunQueryInput();
			runQueryInput.setRPNQuery(query);
			runQueryOutput = createQuery(runQueryInput);

			QueryResult queryResult;
			synchronized (itsQueriesLock) {
				queryResult = itsQueries.get(runQueryOutput.getQueryID());
			}

			// No query is registered when there is nothing to search
			if (queryResult == null) return;

			SimpleDateFormat fileFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			long zipSize = 0;
			String logFilePrefix = null;
			ReadRecordContext readRecordContext = new ReadRecordContext();

			// Hits are sorted newest first, so walking them backwards writes the oldest record
			// first.
			for (int i = queryResult.getHits().length() - 1; i >= 0; i--) {
				readRecordContext.initRecordInfo(queryResult.getHits().doc(i));
				String logRecord = readRecord(readRecordContext);
				if (logRecord == null) continue;
				zipSize += logRecord.length();
				// The first entry is opened lazily, so no entry is created when there are no hits.
				// Entries are named prefix + 001, 002, and so on.
				if (zipCount == 0) {
					logFilePrefix = new StringBuffer().append(ProductInfo.getProductName()).append('_').append(
							fileFormatter.format(new Date(theStartTime))).append('_').toString();
					String zipEntryName = logFilePrefix + new Formatter().format(DUMP_LOG_SUFFIX_FORMAT, ++zipCount).toString() + ".log";
					ZipEntry zipEntry = new ZipEntry(zipEntryName);
					zipEntry.setTime(System.currentTimeMillis());
					theOutputStream.putNextEntry(zipEntry);
					outBuf.append("<eventlog>\n");
				}

				outBuf.write(logRecord);
				if (!logRecord.endsWith("\n")) {
					outBuf.write('\n');
					zipSize += 1;
				}

				// Start a new zip entry once the split size is reached.
				if (zipCount > 0 && zipSize >= SPLIT_SIZE_BYTES) {
					zipSize = 0;
					outBuf.append("</eventlog>\n");
					outBuf.flush();
					theOutputStream.closeEntry();
					String zipEntryName = logFilePrefix + new Formatter().format(DUMP_LOG_SUFFIX_FORMAT, ++zipCount).toString() + ".log";
					ZipEntry zipEntry = new ZipEntry(zipEntryName);
					zipEntry.setTime(System.currentTimeMillis());
					theOutputStream.putNextEntry(zipEntry);
					outBuf.append("<eventlog>\n");
				}
			}
		} finally {
			// The last open entry gets its closing tag and is closed. The temporary query is
			// always discarded.
			if (zipCount > 0) {
				outBuf.flush();
				theOutputStream.write("</eventlog>\n".getBytes());
				theOutputStream.closeEntry();
			}
			if (runQueryOutput != null) {
				discard(runQueryOutput.getQueryID());
			}
		}
	}

	private void indexEvent(final EventLogFile theEventLogFile, final ILogSink.ILogContext theContext,
			final long theRecordOffset, final int theRecordLength) throws IOException, APIException {
		// Make a copy of the context - it can be reused by the caller.
		class Context implements ILogSink.ILogContext {
			/**
			 * The keyword map is copied because the caller may reuse its context after log()
			 * returns. All other values are read through the wrapped context.
			 */
			private Map<EventLogField, Object> itsKeywords;
			private ILogSink.ILogContext itsContext;

			Context(ILogSink.ILogContext theContext) {
				itsContext = theContext;
				Map<EventLogField, Object> keywords = theContext.getKeywords();
				if (keywords != null) {
					itsKeywords = new HashMap<EventLogField, Object>(keywords);
				}
			}

			public long getRunID() {
				return itsContext.getRunID();
			}

			public String getThreadName() {
				return itsContext.getThreadName();
			}

			public String getUserInfo() {
				return itsContext.getUserInfo();
			}

			public long getTime() {
				return itsContext.getTime();
			}

			public String getSubSystem() {
				return itsContext.getSubSystem();
			}

			public int getLevel() {
				return itsContext.getLevel();
			}

			public String getRequestID() {
				return itsContext.getRequestID();
			}

			public String getMessageID() {
				return itsContext.getMessageID();
			}

			public String getMessage() {
				return itsContext.getMessage();
			}

			public Map<EventLogField, Object> getKeywords() {
				return itsKeywords;
			}
		}

		try {
			Context context =  new Context(theContext);
			
			// The counter is taken here, while log() still holds the monitor, so counter values
			// follow the order in which records were written, even though indexing runs on the
			// pool.
			itsThreadPool
					.run(new IndexingJob(theEventLogFile, context, theRecordOffset, theRecordLength, getNextCounter()));
		} catch (InterruptedException e) {
			throw new APIException(e, ApplicationMessages.INTERRUPTED_EX);
		}
	}

	private class IndexingJob extends Job {
		private EventLogFile itsEventLogFile;
		private ILogSink.ILogContext itsLogContext;
		private long itsRecordOffset;
		private int itsRecordLength;
		private int itsCounter;

		/**
		 * The pending count is raised before the job is queued. FileDeletionTask waits for it to
		 * drop to zero before it deletes the file.
		 */
		public IndexingJob(EventLogFile theEventLogFile, ILogSink.ILogContext theLogContext, long theRecordOffset,
				int theRecordLength, int theCounter) {
			itsEventLogFile = theEventLogFile;
			itsLogContext = theLogContext;
			itsRecordOffset = theRecordOffset;
			itsRecordLength = theRecordLength;
			itsCounter = theCounter;

			// Many indexing requests can be queued before the IndexWriter is closed.
			itsEventLogFile.incPendingIndexingRequestsCount();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			try {
				Document doc = createDocument(itsEventLogFile, itsLogContext, itsRecordOffset, itsRecordLength,
						itsCounter);
				itsEventLogFile.getIndexWriter().addDocument(doc);
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			} finally {
				// Close the idle IndexWriters for the files being previously written to. The current file writer
				// should not be closed.
				if (itsEventLogFile.decPendingIndexingRequestsCount() == 0 && itsEventLogFile != itsCurrentFile
						&& itsCurrentFile != null) itsEventLogFile.closeIndexWriter();
			}
		}
	}

	/**
	 * Only FILE_ID, offset and length are stored. All other fields are indexed for search only,
	 * and record text is always re-read from the log file. The offset (8 bytes) and length (4
	 * bytes) are written with Util.longToBytes/intToBytes and must match the
	 * bytesToLong/bytesToInt calls in ReadRecordContext.initRecordInfo.
	 */
	protected static Document createDocument(final EventLogFile theEventLogFile, final ILogSink.ILogContext theContext,
			final long theRecordOffset, final int theRecordLength, final int theCounter) throws IOException {
		Document doc = new Document();
		StringBuilder _buf = new StringBuilder(256);

		// Ensure SEARCHABLE data is lowercased since the query parser (api) will lowercase the searches
		// Ensure all fields used are in here or QueryParser Field lookup will get an error
		String tmp;
		doc.add(createDocumentField(EventLogField.RUNID, (tmp = String.valueOf(theContext.getRunID()))));
		_buf.append(tmp);
		// The static formatter is shared by all indexing threads, so every use must hold its
		// monitor.
		synchronized (itsIndexDateTimeFormat) {
			doc.add(createDocumentField(EventLogField.DATE, (tmp = itsIndexDateTimeFormat.format(new Date(theContext
					.getTime())))));
		}
		_buf.append(' ').append(tmp);
		if (theContext.getRequestID() != null) {
			doc.add(createDocumentField(EventLogField.REQID, (tmp = theContext.getRequestID())));
			_buf.append(' ').append(tmp);
		}
		doc.add(createDocumentField(EventLogField.SEVERITY, (tmp = Log.getLevelString(theContext.getLevel())
				.toLowerCase())));
		_buf.append(' ').append(tmp);
		doc.add(createDocumentField(EventLogField.THREAD, (tmp = theContext.getThreadName())));
		_buf.append(' ').append(tmp);
		doc.add(createDocumentField(EventLogField.SUBSYS, (tmp = theContext.getSubSystem())));
		_buf.append(' ').append(tmp);
		tmp = theContext.getUserInfo();
		if (!BaseUtil.isBlank(tmp)) {
			doc.add(createDocumentField(EventLogField.USER, tmp));
			_buf.append(' ').append(tmp);
		}
		tmp = theContext.getMessageID();
		if (!BaseUtil.isBlank(tmp)) {
			doc.add(createDocumentField(EventLogField.MSGID, tmp));
			_buf.append(' ').append(tmp);
		}

		// Index the keywords
		Map<EventLogField, Object> keywords = theContext.getKeywords();
		if (keywords != null) {
			Iterator<Map.Entry<EventLogField, Object>> iter = keywords.entrySet().iterator();
			for (Map.Entry<EventLogField, Object> entry; iter.hasNext();) {
				entry = iter.next();
				String value = entry.getValue().toString().toLowerCase();
				doc.add(createDocumentField(entry.getKey(), value));

				// Add all searchable fields to the ALL field.
				_buf.append(' ').append(value);
			}
		}

		tmp = _buf.toString();
		doc.add(createDocumentField(EventLogField.ALL, tmp));

		// The counter is used for sorting, so it is zero padded to 3 digits; it stays below 1000.
		String strCounter;
		// Zero pads to three digits so string sorting matches numeric order, e.g. 7 -> "007", 42
		// -> "042", 999 -> "999".
		if (theCounter < 10)
			strCounter = "00" + theCounter;
		else if (theCounter < 100)
			strCounter = "0" + theCounter;
		else
			strCounter = String.valueOf(theCounter);

		doc.add(createDocumentField(COUNTER, strCounter, false));

		// The following fields will be retrieved, hence the different store type
		byte[] longBytes = new byte[8];
		byte[] intBytes = new byte[4];
		// Id of the event log file, where the record is located.
		doc.add(new Field(FILE_ID, theEventLogFile.getId(), Field.Store.YES, Field.Index.UN_TOKENIZED));
		// The offset of the record in the event log file. Needed for retrieving all
		// the fields for the record
		doc.add(new Field(ENTRY_OFFSET, Util.longToBytes(theRecordOffset, longBytes), Field.Store.YES));
		// The record size is needed to know how many bytes to read from the eventlog file
		doc.add(new Field(ENTRY_LENGTH, Util.intToBytes(theRecordLength, intBytes), Field.Store.YES));
		return doc;
	}

	private static Field createDocumentField(EventLogField theField, String theValue) {
		return createDocumentField(theField.toString(), theValue, theField.getIsTokenized());
	}

	/**
	 * Untokenized values are lowercased here and tokenized ones are left to the analyzer.
	 * FieldAndValues lowercases query values, so both sides compare in lower case. No field built
	 * here is stored.
	 */
	private static Field createDocumentField(String theField, String theValue, boolean bTokenized) {
		return bTokenized ? new Field(theField, theValue, Field.Store.NO, Field.Index.TOKENIZED)
				: new Field(theField, theValue.toLowerCase(), Field.Store.NO, Field.Index.UN_TOKENIZED);
	}

	/**
	 * Builds a Lucene query from tokens given in reverse Polish notation.
	 * 
	 * @param tokens
	 * @throws APIException
	 */
	@SuppressWarnings("unchecked")
	private Query buildQuery(List<?> tokens) throws APIException {
		// A blank token list matches every document, which is what dump() relies on when both
		// times are 0.
		if (BaseUtil.isBlank(tokens)) return new MatchAllDocsQuery();

		// Reverse Polish notation: values and fields are pushed, and each operator pops its
		// operands and pushes one Query. For example ["warn", SEVERITY, EQ] becomes SEVERITY:warn.
		Stack<Object> stack = new Stack<Object>();
		final int n = BaseUtil.size(tokens);
		for (int i = 0; i < n; i++) {
			Object token = tokens.get(i);

			// There should never be something else but a fieldType, an operator or a value.
			if (token instanceof IEventLogTask.Operator) {
				IEventLogTask.Operator operator = (IEventLogTask.Operator)token;
				if (operator == IEventLogTask.Operator.EQ) {
					// At the moment values can be many, but fields can be only one.
					// A phrase query is used for tokenized fields.
					stack.push(constructQuery(new FieldAndValues(stack, 1, operator)));
				} else if (operator == IEventLogTask.Operator.NEQ) {
					FieldAndValues fAndV = new FieldAndValues(stack, 1, operator);
					BooleanQuery bQuery = new BooleanQuery();
					bQuery.add(constructQuery(fAndV), BooleanClause.Occur.MUST_NOT);
					// !SEVERITY:"warn" is supposed to return all docs except SEVERITY:"warn",
					// so all docs are matched as well.
					bQuery.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
					stack.push(bQuery);
				} else if (operator == IEventLogTask.Operator.LT || operator == IEventLogTask.Operator.LTE) {
					// The lower bound is open. The upper bound is inclusive only for LTE.
					FieldAndValues fAndV = new FieldAndValues(stack, 1, operator);
					stack.add(new ConstantScoreRangeQuery(fAndV.getField(), null, fAndV.getValue(0), true,
							operator == IEventLogTask.Operator.LTE));
				} else if (operator == IEventLogTask.Operator.GT || operator == IEventLogTask.Operator.GTE) {
					// The upper bound is open. The lower bound is inclusive only for GTE.
					FieldAndValues fAndV = new FieldAndValues(stack, 1, operator);
					stack.add(new ConstantScoreRangeQuery(fAndV.getField(), fAndV.getValue(0), null,
							operator == IEventLogTask.Operator.GTE, true));
				} else if (operator == IEventLogTask.Operator.BETWEEN) {
					// The values are popped last first, so value 1 is the lower bound.
					FieldAndValues fAndV = new FieldAndValues(stack, 2, operator);
					stack.add(new ConstantScoreRangeQuery(fAndV.getField(), fAndV.getValue(1), fAndV.getValue(0), true,
							true));
				} else if (operator == IEventLogTask.Operator.AND) {
					// This only counts entries. popQuery rejects anything on top of the stack that
					// is not a Query.
					checkAtLeastNValues(stack, 2, operator);
					// Currently, the query is limited to 2 queries only.
					BooleanQuery bQuery = new BooleanQuery();
					bQuery.add(popQuery(stack, operator), BooleanClause.Occur.MUST);
					bQuery.add(popQuery(stack, operator), BooleanClause.Occur.MUST);
					stack.push(bQuery);
				} else if (operator == IEventLogTask.Operator.OR) {
					checkAtLeastNValues(stack, 2, operator);
					// Currently, the query is limited to 2 queries only.
					BooleanQuery bQuery = new BooleanQuery();
					bQuery.add(popQuery(stack, operator), BooleanClause.Occur.SHOULD);
					bQuery.add(popQuery(stack, operator), BooleanClause.Occur.SHOULD);
					stack.push(bQuery);
				}
			} else {
				stack.push(token);
			}
		}

		// A valid expression leaves exactly one entry, and popQuery requires it to be a Query. A
		// bare value or field left alone is rejected as MISSING_OPERANDS.
		if (stack.size() == 1) {
			return popQuery(stack, null);
		}

		throw new APIException(MISSING_OPERATORS);
	}

	private Query constructQuery(FieldAndValues theFieldAndValues) throws APIException {
		// Untokenized fields match the whole first value exactly. Tokenized fields run the value
		// through StandardAnalyzer and match the resulting terms as a phrase, in order.
		if (!EventLogField.fromValue(theFieldAndValues.getField()).getIsTokenized()) {
			return new TermQuery(new Term(theFieldAndValues.getField(), theFieldAndValues.getValue(0)));
		}

		final PhraseQuery phraseQuery = new PhraseQuery();
		try {
			final TokenStream tokens = new StandardAnalyzer().tokenStream(theFieldAndValues.getField(), new StringReader(
					theFieldAndValues.getValue(0)));
			org.apache.lucene.analysis.Token tok;
			while ((tok = tokens.next()) != null)
				phraseQuery.add(new Term(theFieldAndValues.getField(), tok.termText()));
			return phraseQuery;
		} catch (IOException e) {
			throw new APIIOException(e);
		}
	}

	/**
	 * Pops up to theValuesToPop + 1 entries, which should be one field plus the values, in any
	 * order. Values are lowercased to match the lowercased index terms.
	 */
	private class FieldAndValues {
		private String itsField;
		private List<String> itsValues;

		public String getField() {
			return itsField;
		}

		public String getValue(int i) {
			return itsValues.get(i);
		}

		/**
		 * Pops the field and the values from the stack
		 */
		public FieldAndValues(Stack<?> theStack, int theValuesToPop, IEventLogTask.Operator theOperator)
				throws APIException {
			itsValues = new ArrayList<String>();
			int j = 0;

			while (!theStack.isEmpty() && j < theValuesToPop + 1) {
				Object tmp = theStack.pop();

				if (tmp instanceof EventLogField) {
					itsField = tmp.toString();
				} else if (tmp instanceof Query) {
					// A built Query where a field or value is expected means an operator was given
					// too few operands.
					throw new APIException(EventlogMessages.MISSING_OPERANDS, theOperator);
				} else {
					itsValues.add(tmp.toString().toLowerCase());
				}

				j++;
			}

			// Reports how many values are missing. For example, EQ with only a field on the stack
			// gives MISSING_VALUES "1".
			if (itsValues.size() != theValuesToPop) {
				throw new APIException(MISSING_VALUES, String.valueOf(theValuesToPop - itsValues.size()));
			}

			// No field was found on the stack
			if (itsField == null) throw new APIException(MISSING_FIELD);
		}
	}

	/**
	 * Pops the stack and throws an exception if it reaches the bottom of the
	 * stack
	 */
	private Query popQuery(Stack<?> theStack, IEventLogTask.Operator theOperator) throws APIException {
		// Throws MISSING_OPERANDS if the stack is empty or its top entry is not a Query.
		if (theStack.isEmpty())
			throw new APIException(MISSING_OPERANDS, theOperator);
		else {
			Object tmp = theStack.pop();
			if (!(tmp instanceof Query)) {
				throw new APIException(MISSING_OPERANDS, theOperator);
			}

			return (Query)tmp;
		}
	}

	/**
	 * Checks that the stack has n values or more
	 * 
	 */
	private void checkAtLeastNValues(Stack<?> theStack, int theN, IEventLogTask.Operator theOperator)
			throws APIException {
		if (theStack.size() < theN) throw new APIException(MISSING_OPERANDS, theOperator);
	}

	/**
	 * Returns the time at which the current log file is split
	 * 
	 * @param theSplitPeriod
	 *            value on the configuration window
	 * @param theSplitPeriodUnit
	 *            value on the configuration window
	 * @param theStartTime
	 *            the start time of the split period; the amount of days or
	 *            months from the configuration is added to it
	 * @throws APIException
	 */
	private static long computeNextSplitTime(Integer theSplitPeriod, EventLogTimeUnit theSplitPeriodUnit, long theStartTime)
			throws APIException {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(theStartTime);

		if (theSplitPeriodUnit == EventLogTimeUnit.DAY) {
			c.add(Calendar.DAY_OF_MONTH, BaseData.intValue(theSplitPeriod));
		} else {
			c.add(Calendar.MONTH, BaseData.intValue(theSplitPeriod));
		}

		// Ensure split time is the start of a day
		setToStartOfDay(c);

		return c.getTimeInMillis();
	}

	/**
	 * Midnight in the default time zone, because the Calendar comes from getInstance().
	 */
	private static void setToStartOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Updates the archive limits based on the configuration and sets up the
	 * oldest file time relative to the current date.
	 * 
	 * @throws APIException
	 */
	private synchronized void initArchiveLimits() throws APIException {
		final EventLogSettings cfg = itsEventLogSettings;
		// MB to bytes. A value of 0 disables size-based archiving.
		itsMaxArchiveSize = BaseData.longValue(cfg.getArchiveSizeMB()) * 1024 * 1024;

		final int archivePeriod = BaseData.intValue(cfg.getArchivePeriod());
		// A period of 0 disables time-based archiving.
		if (archivePeriod == 0) {
			itsFileOldestTime = 0L;
			itsRecomputeArchiveLimitsTime = 0L;
		} else {
			// Get the oldest file date relative to the current date
			Calendar c = Calendar.getInstance();
			if (cfg.getArchivePeriodUnit() == EventLogTimeUnit.DAY) {
				c.add(Calendar.DAY_OF_MONTH, -archivePeriod);
			} else {
				c.add(Calendar.MONTH, -archivePeriod);
			}
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Midnight, the given number of days or months back. For example, 7 DAY gives midnight
			// seven days ago, and files that started at or before it are archived.
			itsFileOldestTime = c.getTimeInMillis();

			// Set the recompute boundary to the next period boundary - 00:00,
			// so that Calendar.add() is not called for every eventlog file
			// in applyArchivingSettings().
			if (cfg.getArchivePeriodUnit() == EventLogTimeUnit.DAY) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				c.add(Calendar.MONTH, 1);
			}
			itsRecomputeArchiveLimitsTime = c.getTimeInMillis();
		}
	}

	/**
	 * A new formatter on every call, so callers need no lock around it.
	 */
	private SimpleDateFormat getFileDateFormat() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss");
	}

	/**
	 * Starts a new EventLogFile and makes it the current file.
	 * 
	 * @param theStartTime
	 *            the start time of the new file
	 * @throws APIException
	 * @throws IOException
	 */
	private void startNewLogFile(long theStartTime) throws APIException, IOException {
		// The ID is the start time plus a three digit counter that wraps after 999. For example, a
		// file started at midnight with counter 5 gets "yyyyMMdd_000000_005".
		if (itsFileIdCounter > 999) itsFileIdCounter = 0;

		String id = getFileDateFormat().format(new Date(theStartTime));
		if (itsFileIdCounter < 10)
			id = id + "_00" + itsFileIdCounter;
		else if (itsFileIdCounter < 100)
			id = id + "_0" + itsFileIdCounter;
		else
			id = id + '_' + itsFileIdCounter;
		itsFileIdCounter++;

		String newFileName = ProductInfo.getProductName() + "_" + id + ".log";
		String newFilePath = itsDirectory + File.separator + newFileName;

		// Set the file start date
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(theStartTime));
		c.set(Calendar.MILLISECOND, 0);

		EventLogFile newCurrentFile = new EventLogFile(new File(newFilePath), id, theStartTime);
		// The file is opened for writing before it is listed or made current.
		newCurrentFile.openForWrite();

		synchronized (itsEventLogFiles) {
			// Add the new file to the cached files
			itsEventLogFiles.add(newCurrentFile);
		}

		// Switch to the new file
		EventLogFile oldCurrentFile = itsCurrentFile;
		// The previous file's writers are closed only after the switch, so log() never sees a
		// closed current file.
		itsCurrentFile = newCurrentFile;
		// Close the previous file, if any
		if (oldCurrentFile != null) {
			oldCurrentFile.closeIndexWriter();
			oldCurrentFile.closeFileWriter();
		}
	}

	/**
	 * Gathers up all the event log files, sorts them and makes the most
	 * recent file current
	 * 
	 * @throws IOException
	 */
	private void findEventLogFiles() throws IOException {
		itsCurrentFile = null;
		itsEventLogsDataSize = 0;

		File dir = new File(itsDirectory);
		if (!dir.exists()) dir.mkdirs();
		File[] files = dir.listFiles();
		String prefix = ProductInfo.getProductName() + "_";
		SimpleDateFormat df = getFileDateFormat();

		// First get all current files from the log directory, sort them, and make the
		// latest file the current file
		List<EventLogFile> logFiles = new LinkedList<EventLogFile>();

		EventLogFile tmpCurrentEventLogFile = null;

		for (int i = 0; files != null && i < files.length; i++) {
			File file = files[i];

			if (file.isFile()) {
				String name = file.getName();

				if (name.startsWith(prefix) && name.endsWith(".log")) {
					try {
						/*
						 * Event log files have the following format:
						 * <product_name>_yyyymmdd_hhmmss_XXX.log
						 */
						String tmpName = name.substring(prefix.length());
						String dateString = tmpName.substring(0, "yyyyMMdd_HHmmss".length());
						String rest = tmpName.substring("yyyyMMdd_HHmmss".length());
						Date startDate = df.parse(dateString, new ParsePosition(0));
						Calendar c = Calendar.getInstance();
						c.setTime(startDate);
						c.set(Calendar.MILLISECOND, 0);

						String renamedFilePath = null;
						String id;
						if (rest.startsWith(".")) { // Old format without the numeric extension
							id = dateString + "_000";
							renamedFilePath = file.getParent() + File.separatorChar + prefix + id + ".log";
							File newFile = new File(renamedFilePath);
							if (!file.renameTo(newFile)) {
								continue;
							}
							file = newFile;
						} else {
							// The id is the date followed by '_' and a 3 digit counter
							id = dateString + rest.substring(0, 4);
						}

						EventLogFile eventLogFile = new EventLogFile(file, id, c.getTime().getTime());

						// The indexes of a renamed file are deleted so they get recreated.
						File indexFile = new File(file.getAbsolutePath()
								.substring(0, file.getAbsolutePath().length() - 4)
								+ ".ndx");
						if (renamedFilePath != null && !IOUtil.deleteDirectory(indexFile))
							Log.log(EventlogMessages.FAILED_TO_DELETE_EVENTLOG_FILE_NDX, file);

						// Create or reuse indexers
						if (indexFile.exists()) {

							// A leftover write.lock means the indexes may be corrupted.
							String filePath = indexFile.getAbsolutePath() + File.separator + "write.lock";
							FileIndexingThread runningThread = findFileIndexingThread(id);
							if (runningThread != null) {
								// The indexer's own EventLogFile is reused, so the list and the
								// indexer share one instance.
								eventLogFile = runningThread.itsEventLogFile;
							} else if (new File(filePath).exists()) {
								if (IOUtil.deleteDirectory(indexFile)) {
									Log.log(EventlogMessages.INDEXES_CORRUPTED, file);
									createFileIndexingThread(eventLogFile);
								} else
									Log.log(EventlogMessages.FAILED_TO_DELETE_EVENTLOG_FILE_NDX, file);
							}
						} else {
							// Create the a new Index
							createFileIndexingThread(eventLogFile);
						}

						logFiles.add(eventLogFile);
						// IDs sort chronologically as text, so the largest ID becomes the current
						// file.
						if (tmpCurrentEventLogFile == null
								|| id.compareTo(tmpCurrentEventLogFile.getId()) > 0) {
							tmpCurrentEventLogFile = eventLogFile;
						}

						itsEventLogsDataSize += file.length();
					} catch (Exception e) {
						/*
						 * Logging an exception while calling the logging
						 * framework will fail, so print the stack trace
						 * directly to System.err
						 */
						e.printStackTrace(System.err);
					}
				}
			}
		}

		if (tmpCurrentEventLogFile != null) tmpCurrentEventLogFile.openForWrite();

		// Sort the log files
		Collections.sort(logFiles, new EventLogFile.EventLogFileComparator());
		// There should be no thread changing this at the same time
		itsEventLogFiles = logFiles;
		itsCurrentFile = tmpCurrentEventLogFile;
	}

	/**
	 * Starts a FileIndexingThread for the specified event log file unless one
	 * is already running for it.
	 * 
	 * @param theEventLogFile
	 *            the event log file to index
	 */
	private void createFileIndexingThread(EventLogFile theEventLogFile) {
		// Indexers are identified by thread name, which is the file ID, so a file is never indexed
		// twice at once.
		if (findFileIndexingThread(theEventLogFile.getId()) == null) {
			FileIndexingThread t = new FileIndexingThread(theEventLogFile);
			t.start();
		}
	}

	/**
	 * Reindexes an event log file in the background.
	 */
	private class FileIndexingThread extends Thread {
		private EventLogFile itsEventLogFile;
		private boolean isCancelled;
		private EventLogFileIndexer itsEventLogFileIndexer;

		private FileIndexingThread(EventLogFile theEventLogFile) {
			super(EventLog.this.itsFileIndexingThreadGroup, theEventLogFile.getId());
			// Low priority
			this.setPriority(Thread.MIN_PRIORITY);
			itsEventLogFile = theEventLogFile;
		}

		public void run() {
			if (isCancelled) return;

			try {
				itsEventLogFileIndexer = new EventLogFileIndexer();
				itsEventLogFileIndexer.parse(itsEventLogFile);
			} catch (APIException e) {
				Log.log(e);
			} catch (IOException e) {
				Log.log(new APIIOException(e));
			} finally {
				itsEventLogFile.closeIndexWriter();
				itsEventLogFile.closeIndexReaderAndSearcher();
			}
		}

		/**
		 * Cancels, waits for the thread to end, then deletes the partial index. findEventLogFiles
		 * will find no index and reindex the file on the next scan.
		 */
		public void shutdown() {
			Log.log(EventlogMessages.CANCELLING_FILE_INDEXING, itsEventLogFile.getFile().getName());
			isCancelled = true;
			if (itsEventLogFileIndexer != null) itsEventLogFileIndexer.cancel();
			try {
				join();
			} catch (Exception e) {
				// Ignored
			}

			if (!IOUtil.deleteDirectory(itsEventLogFile.getIndexDirectory()))
				Log.log(EventlogMessages.FAILED_TO_DELETE_EVENTLOG_FILE_NDX, itsEventLogFile.getFile().getName());
		}
	}

	/**
	 * Find the file-indexer that is indexing a given file. The file is
	 * identified by its internal id.
	 * 
	 * @param theFileId
	 *            the file id
	 * @return the indexer
	 */
	private FileIndexingThread findFileIndexingThread(String theFileId) {
		Thread[] threads = new Thread[itsFileIndexingThreadGroup.activeCount()];
		int count = itsFileIndexingThreadGroup.enumerate(threads);

		for (int i = 0; i < count; i++) {
			if (threads[i].getName().equals(theFileId))
				return (FileIndexingThread)threads[i];
		}

		return null;
	}

	/**
	 * This is used only by archiving to cancel and delete the indexer files
	 * opened for writing.
	 * 
	 * @param theEventLogFile
	 *            the file for which to find and shutdown an indexer
	 */
	private void cancelFileIndexingThread(EventLogFile theEventLogFile) {
		FileIndexingThread fit = findFileIndexingThread(theEventLogFile.getId());
		if (fit != null) fit.shutdown();
	}

	/**
	 * Stops all currently running indexers.
	 */
	private void cancelAllFileIndexingThreads() {
		Thread[] threads = new Thread[itsFileIndexingThreadGroup.activeCount()];
		int count = itsFileIndexingThreadGroup.enumerate(threads);
		// Shutdown each indexer
		for (int i = 0; i < count; i++) {
			((FileIndexingThread)threads[i]).shutdown();
		}
	}

	/**
	 * An encapsulation of a QueryResult.
	 */
	public static class QueryResult {
		// The id of the query.
		private String itsID;
		private Hits itsHits;
		private long itsLastAccess;
		private EventLogRecordParser itsParser;

		public String getID() {
			return itsID;
		}

		public Hits getHits() {
			return itsHits;
		}

		public long getLastAccess() {
			return itsLastAccess;
		}

		/**
		 * This parser is used to obtain raw record data 
		 */
		public EventLogRecordParser getParser() {
			return itsParser;
		}

		/**
		 * Create a query result.
		 * 
		 * @param theID
		 * @param theHits
		 * @throws APIException
		 */
		public QueryResult(String theID, Hits theHits) throws APIException {
			itsID = theID;
			itsHits = theHits;

			itsParser = new EventLogRecordParser();
			touch();
		}

		/**
		 * Called on creation and on each fetch. EventLogPeriodicTask expires results by this time.
		 */
		public void touch() {
			itsLastAccess = System.currentTimeMillis();
		}

		public void close() {
		}
	}

	public static interface IRWLockRunable {
		void run() throws APIException;
	};

	/**
	 * Readers are queries and fetches. Writers are archiving and clearLog. Files are therefore
	 * never removed from the list while a search or read is using them.
	 */
	private void forReading(IRWLockRunable runable) throws APIException {
		itsFilesDeletionRWLock.forReading();
		try {
			runable.run();
		} finally {
			itsFilesDeletionRWLock.release();
		}
	}

	private void forWriting(IRWLockRunable runable) throws APIException {
		itsFilesDeletionRWLock.forWriting();
		try {
			runable.run();
		} finally {
			itsFilesDeletionRWLock.release();
		}
	}

	protected static void logRecordToConsole(final String theFile, final Long theOffset, final String theRecord, final Exception theException) {
		// Print the actual exception so the administrator will know what the issue is.
		if(Boolean.getBoolean("com.ixderio.LogToConsole")) {
			System.out
					.println("================================================================================");
			System.out.println("Failed to parse the following eventlog record:\n" + theRecord);
			System.out.println("File         : " + theFile);
			System.out.println("Record offset: " + (theOffset == null ? "<unknown>" : theOffset));
			if (theRecord != null) {
				System.out.println("Record length: " + theRecord.length());
			}
			System.out.println("Exception is:\n");
			theException.printStackTrace();
			System.out.println("--------------------------------------------------------------------------------");
		}
	}
}
