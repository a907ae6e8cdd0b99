package com.ixderio;

import com.ixderio.catalog.Catalog;
import com.ixderio.catalog.Message;
import com.ixderio.config.IPropertyDescriptor;
import com.ixderio.eventlog.EventLog;
import com.ixderio.eventlog.EventLogField;
import com.ixderio.eventlog.ILogSink;
import com.ixderio.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The logging class for the APIDK. Messages are taken from {@link Catalog}
 * instances (or given as plain text with a level) and dispatched to the
 * registered {@link ILogSink} instances, see {@link #add} and {@link #remove}.
 * <p>
 * A message is logged when its level is at or above the global log level, or
 * at or above the log level set for the current thread. Keywords can be set on
 * the current thread to classify the log messages.
 * <p>
 * Debug output can be restricted with the debug patterns
 * (com.ixderio.DebugPatterns system property, or {@link #setDebugPatterns}):
 * debug output is only written when the calling stack frame contains one of
 * the patterns. The com.ixderio.LogOptions system property containing
 * "nostack" suppresses stack traces in debug output.
 */
public class Log {

	// Log levels
	public static final int DEBUG = 0;

	public static final int INFO = 1;

	public static final int WARNING = 2;

	public static final int ERROR = 3;

	/**
	 * Read once from com.ixderio.eventLog.defaultLevel. It must stay above itsLogLevel, because
	 * static fields initialize in textual order.
	 */
	public static final int DEFAULT_LEVEL = fetchDefaultLogLevel();

	private static int itsLogLevel = DEFAULT_LEVEL;

	private static ThreadLocal<Integer> itsThreadLogLevel = new ThreadLocal<Integer>();

	public static final Integer DEBUG_EX = new Integer(DEBUG);

	public static final Integer INFO_EX = new Integer(INFO);

	public static final Integer WARNING_EX = new Integer(WARNING);

	public static final Integer ERROR_EX = new Integer(ERROR);

	/**
	 * Always INFO_EX; it does not follow the com.ixderio.eventLog.defaultLevel property.
	 */
	public static final Integer DEFAULT_LEVEL_EX = INFO_EX;

	// Set the default loggers subsystems here -
	public static final SubSystem adminUI = new SubSystem("ADMINUI");

	public static final SubSystem lgAgent = new SubSystem("LGAGENT");

	public static final SubSystem lgServer = new SubSystem("LGSERVER");

	/**
	 * Copy-on-write: add and remove replace the whole array under the class lock and never modify
	 * it in place.
	 */
	private static ILogSink[] itsClassSinks = new ILogSink[0];

	private static ThreadLocal<String> itsRequestId = new ThreadLocal<String>();

	private static ThreadLocal<Map<EventLogField, Object>> itsKeyWordsMap = new ThreadLocal<Map<EventLogField, Object>>();

	private static MemoryLogSink itsRecorder = null;

	private static String[] itsClassDebugPatterns = null;

	/**
	 * Stays true only if reading the system properties below throws.
	 */
	private static boolean itsClassSuppressStack = true;

	static {
		try {
			String s = System.getProperty("com.ixderio.LogOptions");
			if (s == null)
				setSuppressStack(false);
			else {
				// Case-insensitive substring match, so "NoStack" or "x,nostack" both suppress
				// stack traces.
				setSuppressStack(s.toLowerCase().indexOf("nostack") != -1);
			}
			setDebugPatterns(System.getProperty("com.ixderio.DebugPatterns"));
		} catch (Exception ex) {
			Util.printStackTrace(ex);
		}
	}

	/**
	 * Only exact lower-case names are recognised. A missing, upper-case or unknown value gives
	 * INFO.
	 */
	private static int fetchDefaultLogLevel() {

		String defaultLevel = System
				.getProperty("com.ixderio.eventLog.defaultLevel");
		if (defaultLevel == null) {
			return INFO;
		}
		if ("debug".equals(defaultLevel)) {
			return DEBUG;
		} else if ("info".equals(defaultLevel)) {
			return INFO;
		} else if ("warning".equals(defaultLevel)) {
			return WARNING;
		} else if ("error".equals(defaultLevel)) {
			return ERROR;
		}
		return INFO;

	}
	
	public static String getRequestId() {
		return itsRequestId.get();
	}

	/**
	 * Returns the previous id so a caller can restore it in a finally block.
	 */
	public static String setRequestId(String requestId) {
		String current = itsRequestId.get();
		itsRequestId.set(requestId);
		return current;
	}

	/**
	 * Static log level to String convertor.
	 * 
	 * @return the string rep that corresponds to the integer identifier of the
	 *         level.
	 */
	public static String getLevelString(int level) {
		// Values outside DEBUG..ERROR come back as their number, e.g. 7 gives "7".
		switch (level) {
		default:
			return String.valueOf(level);
		case DEBUG:
			return LogLevel.DEBUG.toString();
		case INFO:
			return LogLevel.INFO.toString();
		case WARNING:
			return LogLevel.WARNING.toString();
		case ERROR:
			return LogLevel.ERROR.toString();
		}
	}

	/**
	 * Not filtered by canLog: the message is always sent to the sinks. Its text is only the stack
	 * dump.
	 */
	public static void log(APIException ex) {
		Message msg = ex.message();
		log(msg, (String) null, ex);
	}

	public static void log(Message msg) {
		if (canLog(msg)) {
			log(msg, msg.textWithId(), null);
		}
	}

	public static void log(Message msg, Object... args) {
		if (canLog(msg)) {
			log(msg, msg.formatTextWithId(args), null);
		}
	}

	public static void log(Message msg, Throwable t) {
		if (canLog(msg)) {
			log(msg, msg.textWithId(), t);
		}
	}

	public static void log(Message msg, Object[] args, Throwable t)
	{
		if (canLog(msg)) {
			log(msg, msg.formatTextWithId(args), t);
		}
	}

	/**
	 * Builds the text as the message, a newline, then the stack dump. It also sets the EX keyword
	 * for the duration of this one dispatch.
	 */
	private static void log(Message msg, String text, Throwable t) {
		if (t != null) {
			t = APIException._unwrap(t);

			StringBuffer buff = new StringBuffer(512);
			if (text != null) {
				buff.append(text);
				buff.append('\n');
			}
			buff.append(APIException.stackDump(t));
			text = buff.toString();

			if (t instanceof APIException) {
				Throwable nested = ((APIException) t)._getNested();
				if (nested != null) {
					// Walks to the innermost cause. For APIException(APIException(IOException)),
					// EX becomes java.io.IOException. The walk stops at an APIException that has
					// no nested exception.
					while (nested instanceof APIException) {
						APIException apiEx = (APIException) nested;
						Throwable thr = apiEx._getNested();
						if (thr == null) {
							break;
						}
						nested = thr;
					}
					// A plain APIException or APIMultiException with no nested exception sets no
					// EX keyword. Only subclasses do.
					Log.addKeyword(EventLogField.EX, nested.getClass().getName());
				} else if (!APIException.class.equals(t.getClass())
						&& !APIMultiException.class.equals(t.getClass())) {
					Log.addKeyword(EventLogField.EX, t.getClass().getName());
				}
			} else {
				Log.addKeyword(EventLogField.EX, t.getClass().getName());
			}
		}
		try {
			logToSinks(Thread.currentThread().getName(),
					AccessControlState.getUserInfoString(),
					System.currentTimeMillis(), msg.getCatalog().getName(),
					msg.getSeverity(), msg.getQualifiedId(), text);
		} finally {
			// Keywords are per thread and would otherwise carry into the next log call on this
			// thread. EX is only cleared when it was set here, so a caller's EX survives a call
			// without a throwable.
			clearKeyword(EventLogField.MSGID);
			if (t != null) {
				clearKeyword(EventLogField.EX);
			}
		}
	}

	/**
	 * Logs a message with the specified log level
	 * 
	 * @param catPrefix
	 *            the catalog prefix
	 * @param level
	 *            the log level
	 * @param msg
	 *            the message
	 */
	public static void log(Catalog catPrefix, int level, String msg) {
		if (canLog(level)) {
			// A null catalog gives an empty subsystem name. The message id is always empty.
			String subSysName = "";
			if (catPrefix != null) {
				subSysName = catPrefix.getName();
			}
			logToSinks(Thread.currentThread().getName(),
					AccessControlState.getUserInfoString(),
					System.currentTimeMillis(), subSysName, level, "", msg);
		}
	}

	/**
	 * Synchronized on the class, so sinks get one context at a time, in logging order, and never
	 * during add, remove or recording changes.
	 */
	static synchronized void logToSinks(final String thread,
			final String userInfo, final long time, final String subSystem,
			final int level, final String msgID, final String msg) {
		final String requestID = getRequestId();
		// Values are captured now, except getRunID and getKeywords. Those are read when the sink
		// calls them, on the sink's thread, so a context replayed by stopRecording sees that
		// thread's keywords.
		ILogSink.ILogContext context = new ILogSink.ILogContext() {
			public long getRunID() {
				return EventLog.getRunID();
			}

			public String getThreadName() {
				return thread;
			}

			public String getUserInfo() {
				return userInfo;
			}

			public long getTime() {
				return time;
			}

			public String getSubSystem() {
				return subSystem;
			}

			public int getLevel() {
				return level;
			}

			public String getRequestID() {
				return requestID;
			}

			public String getMessageID() {
				return msgID;
			}

			public String getMessage() {
				return msg;
			}

			public Map<EventLogField, Object> getKeywords() {
				return Log.getKeywords();
			}
		};

		// While recording, the contexts go to the recorder only
		if (itsRecorder == null) {
			// One failing sink does not stop the others; its exception is printed and skipped.
			for (int i = 0; i < itsClassSinks.length; ++i) {
				try {
					itsClassSinks[i].log(context);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		} else
			itsRecorder.log(context);
	}

	/**
	 * Checks whether the level of log for the given message is allowed at the
	 * current context.
	 * 
	 * @param msg
	 *            the message instance being checked.
	 * @return true if the level of this message is allowed for the current
	 *         context, false otherwise.
	 */
	public static boolean canLog(Message msg) {
		return canLog(msg.getSeverity());
	}

	/**
	 * Determines if the warning level is enable.
	 * 
	 * @return true if the WARNING level is enabled, false otherwise.
	 */
	public static boolean warningOn() {
		return canLog(WARNING);
	}

	/**
	 * Determines if the info level is enable.
	 * 
	 * @return true if the INFO level is enabled, false otherwise.
	 */
	public static boolean infoOn() {
		return canLog(INFO);
	}

	/**
	 * Determines if the debug level is enable.
	 * 
	 * @return true if the DEBUG level is enabled, false otherwise.
	 */
	public static boolean debugOn() {
		return canLog(DEBUG);
	}

	/**
	 * Checks the level against the global log level, then against the thread
	 * log level if one is set.
	 */
	private static boolean canLog(int level) {
		// Either threshold is enough. With a global WARNING, a thread DEBUG lets DEBUG through. A
		// thread ERROR cannot block what the global level allows.
		if (level >= itsLogLevel) {
			return true;
		}
		Integer lev = getThreadLogLevel();
		if (lev != null) {
			return (level >= lev.intValue());
		}
		return false;
	}

	/**
	 * Sets the log level.
	 */
	public static void setLogLevel(int level) {
		// No range check; ERROR + 1 disables everything unless a thread level allows it.
		itsLogLevel = level;
	}

	/**
	 * Gets the current log level.
	 */
	public static int getLogLevel() {
		return itsLogLevel;
	}

	/**
	 * Sets the thread log level.
	 */
	public static void setThreadLogLevel(Integer level) {
		itsThreadLogLevel.set(level);
	}

	/**
	 * Gets the thread log level.
	 */
	public static Integer getThreadLogLevel() {
		return itsThreadLogLevel.get();
	}

	/**
	 * Forcefully logs a debug message.
	 * 
	 * @param catPrefix
	 *            The catalog prefix
	 * @param args
	 *            Arguments for message
	 */
	public static void forceDebug(Catalog catPrefix, Object... args) {
		// A null or empty argument list logs nothing.
		if (args == null || args.length == 0) {
			return;
		}
		Integer lev = getThreadLogLevel();
		// Lowers only this thread's threshold so debugOn passes. Debug patterns still apply. The
		// previous value, even null, is restored in finally.
		setThreadLogLevel(DEBUG_EX);
		try {
			// Depth 2 skips isDebugOnFor and this method, so the patterns are matched against the
			// caller's frame. Any extra wrapper method would shift this.
			if (isDebugOnFor(2)) {
				StringWriter out = newStringWriter(256);
				for (Object obj : args) {
					formatObject(out, obj);
				}
				log(catPrefix, DEBUG, out.toString());
			}
		} finally {
			setThreadLogLevel(lev);
		}
	}

	/**
	 * Forcefully logs a debug message made of two objects.
	 * 
	 * @param prefix
	 *            catalog prefix
	 * @param arg1
	 *            first arguments
	 * @param arg2
	 *            second arguments
	 */
	public static void forceDebug(Catalog prefix, Object arg1, Object arg2) {
		Integer lev = getThreadLogLevel();
		setThreadLogLevel(DEBUG_EX);
		try {
			if (isDebugOnFor(2)) {
				StringWriter out = newStringWriter(256);

				formatObject(out, arg1);
				formatObject(out, arg2);
				log(prefix, DEBUG, out.toString());
			}
		} finally {
			setThreadLogLevel(lev);
		}
	}

	/**
	 * Forcefully logs a debug message.
	 * 
	 * @param msg
	 *            the message instance being logged.
	 * @param args
	 *            Arguments for the message
	 */
	public static void forceDebug(Message msg, Object[] args) {
		Integer lev = getThreadLogLevel();
		setThreadLogLevel(DEBUG_EX);
		try {
			if (isDebugOnFor(2)) {
				logToSinks(Thread.currentThread().getName(),
						AccessControlState.getUserInfoString(),
						System.currentTimeMillis(), msg.getCatalog().getName(),
						DEBUG, msg.getQualifiedId(), msg.formatTextWithId(args));
			}
		} finally {
			setThreadLogLevel(lev);
		}
	}

	/**
	 * Logs a debug message if debug is enabled for the caller.
	 * 
	 * @param catPrefix
	 *            The catalog prefix
	 * @param args
	 *            Arguments for message
	 */
	public static void debug(Catalog catPrefix, Object... args) {
		// Unlike forceDebug, an empty argument array still logs an empty message.
		if (args != null && isDebugOnFor(2)) {
			StringWriter out = newStringWriter(256);
			for (Object obj : args) {
				formatObject(out, obj);
			}
			log(catPrefix, DEBUG, out.toString());
		}
	}

	/**
	 * Returns true if debug is enabled and, when debug patterns are set, the
	 * calling stack frame contains any of the patterns set in the
	 * DebugPatterns option.
	 */
	private static boolean isDebugOnFor(int depth) {
		// If debug not enable for the logger just return.
		if (!debugOn()) {
			return false;
		}
		// Without patterns, no stack trace is taken.
		if (itsClassDebugPatterns == null) {
			return true;
		}
		// Only the frame line is needed, so the rest of the parsing is deferred and never run.
		return isDebugOnFor(new Frame(depth, true));
	}

	/**
	 * Returns true if debug is enable for the frame object.
	 */
	private static boolean isDebugOnFor(Frame frame) {
		String[] debugPatterns = itsClassDebugPatterns;
		if (debugPatterns == null) {
			return true;
		}
		String s = frame.itsWhere;
		for (int i = 0; i < debugPatterns.length; ++i) {
			// Plain substring match: pattern "mypkg.Parser" matches every method of that class,
			// and also "mypkg.ParserUtil".
			if (s.indexOf(debugPatterns[i]) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Convert an object into a string.
	 */
	private static void formatObject(Writer out, Object o) {
		try {
			if (o == null) {
				out.write("null");
			} else if (o instanceof Throwable) {
				Throwable t = (Throwable) o;
				out.write('\n');
				// When suppressed, only toString is written, followed by a fixed marker.
				if (itsClassSuppressStack) {
					out.write(t.toString());
					out.write("\nNo stack available\n--");
				} else
					expandThrowable(out, t);
			} else
				out.write(o.toString());
		} catch (IOException ex) {
			// Ignore
		}
		return;
	}

	/**
	 * Creates the appropriate {@link StringWriter} instance for the current
	 * logging context.
	 */
	private static StringWriter newStringWriter(int size) {
		return new StringWriter(size);
	}

	/**
	 * Tried in this order. Every property that is present and non-null is written, so the same
	 * nested exception can appear more than once.
	 */
	private static final String[] itsClassnestedEx = { "targetException",
			"targetError", "exception", "rootCause", "cause" };

	/**
	 * Writes stack trace to the writer, followed by the nested exceptions
	 * found through the known nested exception properties.
	 * 
	 * @param out
	 *            The Writer to use
	 * @param t
	 *            The throwable to write
	 */
	private static void expandThrowable(Writer out, Throwable t) {
		Util.printStackTrace(t, out);
		// An APIException is not searched for these properties.
		if (!(t instanceof APIException)) {
			for (int i = 0; i < itsClassnestedEx.length; ++i) {
				try {
					IPropertyDescriptor p = com.ixderio.config.Util
							.getProperty(t.getClass(), itsClassnestedEx[i]);
					if (p != null) {
						// Recurses through writeThrowable. A property that is not a Throwable
						// fails the cast and is skipped by the empty catch.
						Throwable nested = (Throwable) p.get(t);
						if (nested != null) {
							writeThrowable(out, itsClassnestedEx[i], nested);
						}
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Sets the debug patterns.
	 */
	public static void setDebugPatterns(String s) {
		if (s != null && s.length() > 0) {
			List<String> v = new ArrayList<String>();
			// Separators are comma, space and tab: "a, b\tc" gives a, b and c. Input with only
			// separators gives no patterns, so debug output is not restricted.
			StringTokenizer st = new StringTokenizer(s, ", \t");
			while (st.hasMoreTokens()) {
				v.add(st.nextToken());
			}
			if (v.size() == 0)
				itsClassDebugPatterns = null;
			else {
				itsClassDebugPatterns = new String[v.size()];
				v.toArray(itsClassDebugPatterns);
			}
		} else {
			itsClassDebugPatterns = null;
		}
	}

	/**
	 * Sets suppression of stack traces in debug output.
	 */
	public static void setSuppressStack(boolean flag) {
		itsClassSuppressStack = flag;
	}

	/**
	 * Writes stack trace to the writer
	 */
	private static void writeThrowable(Writer out, String prefix, Throwable t) {
		if (t == null)
			return;
		try {
			out.write('\n');
			out.write(prefix);
			out.write("():");
			out.write('\n');
			expandThrowable(out, t);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the prefix followed by the formatted object.
	 */
	static String formatThrowable(String prefix, Object obj) {
		StringWriter out;
		// Only the initial capacity differs; stack output is larger when not suppressed.
		if (itsClassSuppressStack) {
			out = newStringWriter(256);
		} else {
			out = newStringWriter(2048);
		}
		out.write(prefix);
		formatObject(out, obj);
		return out.toString();
	}

	/**
	 * A simple stack frame representation. This function does the dirty deed of
	 * parsing the stack frame string to get the file name information
	 */
	private static class Frame {
		/**
		 * One Throwable and writer shared by all frames. They are used only inside the lock on
		 * itsClassWriterBuffer, and the text is copied out before the lock is released.
		 */
		private static Throwable itsClassThrowable = new Throwable();

		private static StringWriter itsClassStringWriter = new StringWriter();

		private static StringBuffer itsClassWriterBuffer = itsClassStringWriter
				.getBuffer();

		private static PrintWriter itsClassout = new PrintWriter(
				itsClassStringWriter, false);

		private static final String itsClassLineSeparator = System
				.getProperty("line.separator");

		private static final int itsClassLineSeparatorLen = itsClassLineSeparator
				.length();

		public String itsStack;

		public String itsMethod = "unknownMethod";

		public int itsDepth = 0;

		public String itsThread = "unknownThread";

		public String itsFile = "UnknownFile";

		private String itsWhere;

		private int itsLineStart = 0;

		private int itsLineEnd;

		Frame(int methodDepth, boolean completeDeferred) {
			// Step 1 - Get the stack trace
			synchronized (itsClassWriterBuffer) {
				itsClassWriterBuffer.setLength(0);
				// Refills the shared Throwable with the current thread's stack, so the trace shows
				// this call, not the class initializer.
				itsClassThrowable.fillInStackTrace();
				itsClassThrowable.printStackTrace(itsClassout);
				itsClassout.flush();
				itsStack = itsClassWriterBuffer.toString();
			}
			internalInit(methodDepth, completeDeferred);
		}

		/**
		 * Step 2 - Internal Init for each class of Frame
		 */
		protected void internalInit(int methodDepth, boolean completeDeferred) {

			itsLineStart = 0;

			// Locate the line of the Frame constructor, or skip the first line
			itsLineStart = itsStack.indexOf("Frame.<init>(", itsLineStart);
			if (itsLineStart == -1) {
				itsLineStart = itsStack.indexOf(itsClassLineSeparator)
						+ itsClassLineSeparatorLen;
			}
			itsLineStart = itsStack.indexOf(itsClassLineSeparator, itsLineStart)
					+ itsClassLineSeparatorLen;

			for (int i = 0; (itsLineStart > 0) && (i < methodDepth); ++i) {
				itsLineStart = itsStack
						.indexOf(itsClassLineSeparator, itsLineStart)
						+ itsClassLineSeparatorLen;
			}
			itsLineEnd = itsStack.indexOf(itsClassLineSeparator, itsLineStart);

			// The stack is shallower than methodDepth. itsWhere becomes null and the defaults are
			// kept.
			if ((itsLineEnd < itsLineStart) || (itsLineStart < 0)) {
				// We don't have enough information to complete
				itsStack = null;
				itsWhere = null;
				return;
			}
			itsWhere = itsStack.substring(itsLineStart, itsLineEnd);

			if (!completeDeferred) {
				complete();
			}
		}

		/**
		 * Step 3 - Complete the computation of the depth, file name, method
		 * and thread of the frame.
		 */
		void complete() {

			// Do we have enough information to complete the log
			if (itsStack != null) {

				// Just fill in the details for this object
				itsStack = itsStack.substring(itsLineStart);

				// Compute the depth of the stack trace here.

				int idx = (0 - itsClassLineSeparatorLen);
				// Counts the line separators after the start of the remaining text. Three lines
				// each ending in a separator give a depth of 3.
				while ((idx = itsStack.indexOf(itsClassLineSeparator, idx
						+ itsClassLineSeparatorLen)) > 0) {
					++itsDepth;
				}
				if (itsWhere != null) {
					int p1 = itsWhere.indexOf('(');
					int p2 = itsWhere.indexOf(')');
					int p3;

					// The text between the parentheses is kept only if it has a line number.
					// "C.java:42" is kept, while "Native Method" gives UnknownFile.
					if ((p1 >= 0) && (p2 >= 0) && (p1 < p2)) {
						itsFile = itsWhere.substring(p1 + 1, p2).trim();
						if (itsFile.indexOf(':') < 0) {
							itsFile = null;
						}
					}
					// Everything after "at ", e.g. "p.C.m(C.java:42)".
					p3 = itsWhere.indexOf("at ");
					if ((p3 >= 0) && ((p3 + 3) < itsWhere.length())) {
						itsMethod = itsWhere.substring(p3 + 3);
					}

					// For a line with no "at ", the first word is dropped.
					if ((p3 < 0) && (p2 > 0)) {
						itsMethod = itsWhere.trim();
						itsMethod = itsMethod.substring(itsMethod.indexOf(' ') + 1);
					}
				}
				
				// Here we get the current thread name, which is OK to do since this
				// frame object it create in the context of the current thread.
				itsThread = Thread.currentThread().getName();

				if (itsMethod == null) {
					itsMethod = "unknownMethod";
				}
				if (itsFile == null) {
					itsFile = "UnknownFile";
				}
			} else {
				if (itsMethod == null) {
					itsMethod = "unknownMethod";
				}
				if (itsFile == null) {
					itsFile = "UnknownFile";
				}
			}
			return;
		}

		/**
		 * Returns a string representation for the frame object.
		 */
		@Override
		public String toString() {
			return "[" + itsThread + "]" + itsMethod;
		}
	}

	public static void addKeyword(EventLogField field, Object value) {
		// A null value is ignored and leaves any earlier value for the field in place.
		if (value == null) {
			return;
		}
		Map<EventLogField, Object> map = itsKeyWordsMap.get();
		if (map == null) {
			// Created lazily, one map per thread.
			map = new HashMap<EventLogField, Object>();
			itsKeyWordsMap.set(map);
		}
		map.put(field, value);
	}

	public static Map<EventLogField, Object> getKeywords() {
		// Null until this thread adds or sets keywords. Returns the live map, so changes to it
		// affect later log calls.
		return itsKeyWordsMap.get();
	}

	public static void setKeywords(Map<EventLogField, Object> keywords) {
		// The given map becomes this thread's live map, and later add and clear calls modify it.
		// Null resets it.
		itsKeyWordsMap.set(keywords);
	}

	public static void clearKeyword(EventLogField field) {
		Map<EventLogField, Object> map = itsKeyWordsMap.get();
		if (map != null) {
			map.remove(field);
		}
	}

	public static void clearKeywords() {
		Map<EventLogField, Object> map = itsKeyWordsMap.get();
		if (map != null) {
			map.clear();
		}
	}

	// Recording of the API activity
	public static synchronized void startRecording() {
		// Discards anything recorded by an earlier recording that was not stopped.
		itsRecorder = new MemoryLogSink();
	}

	public static synchronized void stopRecording(boolean alwaysLog) {
		if (itsRecorder == null) {
			return;
		}
		List<ILogSink.ILogContext> contexts;
		ILogSink[] sinks = itsClassSinks;
		if (BaseUtil.isBlank(sinks)) {
			// With no sinks, recorded contexts are dropped unless alwaysLog is true; in that case
			// they go to a new StreamLogSink.
			if (alwaysLog == false) {
				itsRecorder = null;
				return;
			} else
				sinks = new ILogSink[] { new StreamLogSink() };
		}
		contexts = itsRecorder.getContexts();

		// set this to null before we do the logging
		itsRecorder = null;

		// Output the recorded logs
		for (int i = 0, cnt = contexts.size(); i < cnt; ++i) {
			ILogSink.ILogContext context = contexts.get(i);
			// Unlike logToSinks, an exception from a sink ends the replay and propagates.
			for (int j = 0; j < sinks.length; ++j)
				sinks[j].log(context);
		}
	}

	public static synchronized void add(ILogSink sink) {
		// Duplicates are allowed; a sink added twice gets every context twice.
		ILogSink[] sinks = new ILogSink[itsClassSinks.length + 1];
		for (int i = itsClassSinks.length; i-- > 0;) {
			sinks[i] = itsClassSinks[i];
		}
		sinks[itsClassSinks.length] = sink;
		itsClassSinks = sinks;
	}

	public static synchronized void remove(ILogSink sink) {
		List<ILogSink> list = new ArrayList<ILogSink>();
		for (int i = 0; i < itsClassSinks.length; ++i) {
			// Compared by identity; every occurrence of the sink is removed.
			if (itsClassSinks[i] != sink) {
				list.add(itsClassSinks[i]);
			}
		}
		itsClassSinks = new ILogSink[list.size()];
		itsClassSinks = list.toArray(itsClassSinks);
	}

}
