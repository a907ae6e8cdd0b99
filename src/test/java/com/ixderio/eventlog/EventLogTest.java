/*
 * Starts the event log with its install and config directories in a temporary folder, writes
 * entries through Log and through the task, then queries, pages and discards them through
 * IEventLogTask. Indexing and settings changes take effect asynchronously, so awaitCount and
 * awaitLevel poll up to 100 times at 100 ms before they assert. The task, the system properties
 * and the running log are static state shared by all three tests, so the tests that count entries
 * clear the log first. The index checker runs in a separate JVM so that its command-line output
 * can be matched.
 */
package com.ixderio.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.Log;
import com.ixderio.LogLevel;
import com.ixderio.ProductInfo;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.catalog.Message;
import com.ixderio.config.IConfigMgr;
import com.ixderio.eventlog.IEventLogTask.GetQueryDataInput;
import com.ixderio.eventlog.IEventLogTask.Operator;
import com.ixderio.eventlog.IEventLogTask.Record;
import com.ixderio.eventlog.IEventLogTask.RunQueryInput;
import com.ixderio.eventlog.IEventLogTask.RunQueryOutput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The event log started as the web application starts it, written through Log,
 * queried through IEventLogTask, and its indexes checked by EventLogIndexChecker.
 */
public class EventLogTest {
	/**
	 * Created once for the class; its root becomes the install directory, so the checker test
	 * finds the log files under root/logs.
	 */
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	/**
	 * Created only after the configuration is loaded and EventLog.init has run; every helper goes
	 * through it.
	 */
	private static IEventLogTask itsTask;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the first factory call, so the install and config directories point into the
		// temporary folder.
		System.setProperty("com.ixderio.InstallDir", itsDir.getRoot().getPath());
		System.setProperty("com.ixderio.ConfigDir", itsDir.newFolder("config").getPath());
		// Sets the product name only when none is set yet, so a name chosen earlier in the same
		// JVM is kept; the log file names checked later start with this name.
		if (ProductInfo.getProductName() == null) ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		APIFactory.server();
		((IConfigMgr) APIFactory.standardCreate(IConfigMgr.class)).load();
		// The log starts after the configuration load, and stop() shuts it down before it clears
		// the properties.
		EventLog.init();
		itsTask = (IEventLogTask) APIFactory.standardCreate(IEventLogTask.class);
	}

	@AfterClass
	public static void stop() {
		// Reverses start(): the log stops before the directory properties are removed.
		EventLog.stop();
		System.clearProperty("com.ixderio.InstallDir");
		System.clearProperty("com.ixderio.ConfigDir");
	}

	/**
	 * Returns the whole output, because page() and discardQuery need its query ID as well as the
	 * count.
	 */
	private static RunQueryOutput run(String query) throws APIException {
		RunQueryInput input = new RunQueryInput();
		input.setQuery(query);
		return itsTask.runQuery(input);
	}

	private static int count(String query) throws APIException {
		return run(query).getCount();
	}

	/** Indexing runs on a pool: waits until the query finds the expected number of entries. */
	private static void awaitCount(String query, int expected) throws Exception {
		// At most 100 polls at 100 ms, about ten seconds; if the count never matches, the final
		// assert reports the query text with the count.
		for (int i = 0; i < 100 && count(query) != expected; i++)
			Thread.sleep(100);
		assertEquals(query, expected, count(query));
	}

	/**
	 * Fetches up to count records starting at position; each row is the toString of its column
	 * list in the order of fields, e.g. "[ERROR, ...]" for SEVERITY then MSG.
	 */
	private static List<String> page(String queryID, int position, int count, EventLogField... fields)
			throws APIException {
		GetQueryDataInput input = new GetQueryDataInput();
		input.setQueryID(queryID);
		input.setPosition(position);
		input.setCount(count);
		input.setFields(new EventLogField.VectorOf(Arrays.asList(fields)));
		List<String> rows = new ArrayList<String>();
		for (Record record : itsTask.getQueryData(input).getRecords())
			rows.add(record.getColumns().toString());
		return rows;
	}

	private interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only when the call throws an APIException with the same qualified message id; a
	 * normal return fails, and any other exception propagates out of the test.
	 */
	private static void assertFails(Message message, Call call) throws Exception {
		try {
			call.run();
			fail("no " + message.getQualifiedId());
		} catch (APIException e) {
			assertEquals(message.getQualifiedId(), e.message().getQualifiedId());
		}
	}

	/** Logs one entry of each severity that passes, with keywords, and one from another thread. */
	private static void logEntries() throws Exception {
		// Clearing first makes the counts exact: four entries, two of them errors, one warning,
		// and one info entry from a thread other than main.
		itsTask.clearLog();
		// Each keyword is set before its log call and cleared after it, so bob tags only the error
		// entry and alice only the warning.
		Log.addKeyword(EventLogField.USER, "bob");
		Log.log(ApplicationMessages.ERROR_MESSAGE, "disk full");
		Log.clearKeywords();
		Log.addKeyword(EventLogField.USER, "alice");
		Log.log(ApplicationMessages.WARNING_MESSAGE, "disk almost full");
		Log.clearKeywords();
		Thread worker = new Thread("worker") {
			public void run() {
				Log.log(ApplicationMessages.INFO_MESSAGE, "started");
			}
		};
		worker.start();
		// join makes the worker's entry land before the task's entry, which fixes the newest-first
		// order checked when paging.
		worker.join();
		IEventLogTask.NewEventLogEntry entry = new IEventLogTask.NewEventLogEntry();
		entry.setLogLevel(LogLevel.ERROR);
		entry.setMessage("sent through the task");
		itsTask.log(entry);
		// Waits until all four entries are indexed; the relative date covers the last day.
		awaitCount("date:>-1d", 4);
	}

	@Test
	public void entriesAreQueriedPagedAndDiscarded() throws Exception {
		logEntries();

		// Two errors: the one logged through Log and the one sent through the task with
		// LogLevel.ERROR.
		assertEquals(2, count("severity:error"));
		assertEquals(1, count("msgid:APP-WARNING_MESSAGE"));
		// The or joins two values of one field, so both tagged entries match.
		assertEquals(2, count("user:bob or alice"));
		// The negated value excludes main, leaving only the worker's entry.
		assertEquals(1, count("thread:!main"));
		// A bare term with no field name still finds the one entry tagged bob.
		assertEquals(1, count("bob"));
		// All four entries share the current run ID, which a bare term also finds.
		assertEquals(4, count(String.valueOf(EventLog.getRunID())));
		assertEquals(0, count("date:<-1d"));

		// BETWEEN, given in reverse polish notation as a client builds it
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// The operands come first, then the field, then the operator: a range from one hour before
		// now to one hour after, then DATE, then BETWEEN.
		TypedVector<Object> between = new TypedVector<Object>();
		between.add(format.format(new Date(System.currentTimeMillis() - 3600000L)));
		between.add(format.format(new Date(System.currentTimeMillis() + 3600000L)));
		between.add(EventLogField.DATE);
		between.add(Operator.BETWEEN);
		RunQueryInput input = new RunQueryInput();
		input.setRPNQuery(between);
		assertEquals(4, itsTask.runQuery(input).getCount());

		// newest first, with the fields asked for
		RunQueryOutput all = run("date:>-1d");
		// Positions 0 and 1, newest first: the task's entry, then the worker's. The message column
		// is prefixed with the message id in brackets.
		assertEquals(Arrays.asList("[ERROR, [APP-ERROR_MESSAGE] sent through the task]", "[INFO, [APP-INFO_MESSAGE] started]"),
				page(all.getQueryID(), 0, 2, EventLogField.SEVERITY, EventLogField.MSG));
		// Asking for 5 entries from position 2 returns only the two that remain.
		assertEquals(Arrays.asList("[APP-WARNING_MESSAGE]", "[APP-ERROR_MESSAGE]"),
				page(all.getQueryID(), 2, 5, EventLogField.MSGID));

		final String queryID = all.getQueryID();
		// Once discarded, the same ID is refused with INVALID_QUERY_ID.
		itsTask.discardQuery(queryID);
		assertFails(EventlogMessages.INVALID_QUERY_ID, () -> page(queryID, 0, 1, EventLogField.MSG));
		// An unknown field name is refused when the query is run, not later.
		assertFails(EventlogMessages.BAD_FIELD_NAME_IN_EXPRESSION, () -> run("colour:red"));
	}

	/**
	 * Settings updates apply asynchronously, so the level is polled the same way awaitCount polls.
	 */
	private static void awaitLevel(LogLevel level) throws Exception {
		for (int i = 0; i < 100 && itsTask.getLogLevel() != level; i++)
			Thread.sleep(100);
		assertEquals(level, itsTask.getLogLevel());
	}

	@Test
	public void settingsUpdateRestartsTheLogThatRollsBySize() throws Exception {
		// INFO is the starting level here; the finally block below restores it for the other
		// tests.
		assertEquals(LogLevel.INFO, itsTask.getLogLevel());
		IEventLogTask.EventLogFieldMetaData.VectorOf fields = itsTask.getMetaData();
		// The metadata lists RUNID first and MSG last, and MSG is not searchable.
		assertEquals(EventLogField.RUNID, fields.typedGet(0).getField());
		assertEquals(EventLogField.MSG, fields.typedGet(fields.size() - 1).getField());
		assertTrue(!fields.typedGet(fields.size() - 1).getIsSearchable());

		EventLogSettings settings = itsTask.getEventLogSettings();
		settings.setLogLevel(LogLevel.DEBUG);
		// 300 entries of 4000 characters make 1,200,000 characters, which exceeds a 1 MB split, so
		// exactly two files exist afterwards and the first is over 1,000,000 bytes.
		settings.setSplitSizeMB(new Long(1));
		itsTask.updateEventLogSettings(settings);
		try {
			awaitLevel(LogLevel.DEBUG);
			itsTask.clearLog();
			char[] text = new char[4000];
			Arrays.fill(text, 'x');
			for (int i = 0; i < 300; i++)
				Log.log(ApplicationMessages.DEBUG_MESSAGE, new String(text));
			IEventLogTask.EventLogFileMetaData.VectorOf files = itsTask.listFiles();
			assertEquals(2, files.size());
			assertTrue(files.typedGet(0).getSize() > 1000000);
			// The second file's name must be the product name followed by three groups of eight,
			// six and three digits, ending in .log.
			assertTrue(files.typedGet(1).getAbsolutePath(), new File(files.typedGet(1).getAbsolutePath()).getName()
					.matches(ProductInfo.getProductName() + "_\\d{8}_\\d{6}_\\d{3}\\.log"));
			awaitCount("severity:debug", 300);

			// split by period: the message size is then bounded by the archive size alone
			settings.setSplitSizeMB(new Long(0));
			itsTask.updateEventLogSettings(settings);
		} finally {
			// Runs even when an assertion fails and restores INFO with a 10 MB split, because the
			// task and the log are shared with the other tests.
			settings.setLogLevel(LogLevel.INFO);
			settings.setSplitSizeMB(new Long(10));
			itsTask.updateEventLogSettings(settings);
			awaitLevel(LogLevel.INFO);
		}
	}

	@Test
	public void indexCheckerReportsEntriesAndCutRecords() throws Exception {
		logEntries();
		File logs = new File(itsDir.getRoot(), "logs");
		// The regex looks for a line holding only spaces, a 0, spaces and digits; the quiet run
		// must leave that row out, and the full run prints it.
		String out = check("-q", logs.getPath());
		assertTrue(out, out.contains("Index file has 4 entries"));
		assertTrue(out, !out.matches("(?s).*\n +0 +\\d+\n.*"));
		out = check(logs.getPath());
		assertTrue(out, out.matches("(?s).*\n +0 +\\d+\n.*"));

		// a copy of the file whose last record is cut short
		File log = new File(itsTask.listFiles().typedGet(0).getAbsolutePath());
		File copy = itsDir.newFolder("cut");
		Files.copy(log.toPath(), new File(copy, log.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The index is a directory beside the log, named with .ndx in place of .log.
		File index = new File(log.getPath().replace(".log", ".ndx"));
		File indexCopy = new File(copy, index.getName());
		indexCopy.mkdir();
		for (File f : index.listFiles())
			if (!f.getName().equals("write.lock")) Files.copy(f.toPath(), new File(indexCopy, f.getName()).toPath());
		RandomAccessFile raf = new RandomAccessFile(new File(copy, log.getName()), "rw");
		// Cutting 20 bytes off the copied log leaves its last record short, which the checker must
		// report as a read failure.
		raf.setLength(raf.length() - 20);
		raf.close();
		out = check("-q", copy.getPath());
		assertTrue(out, out.contains("Failed to read"));
	}

	/** Runs EventLogIndexChecker as its command line does. */
	private static String check(String... args) throws Exception {
		// The child JVM uses the running JDK's java binary and this test's class path, with the
		// checker class as its main class.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), EventLogIndexChecker.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, and the output is read to the end before waitFor, so a
		// full pipe cannot stall the child.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		in.transferTo(out);
		p.waitFor();
		return out.toString("UTF-8");
	}
}
