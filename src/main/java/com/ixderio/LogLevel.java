/*
 * Typesafe enumeration that pairs each level name with the matching int severity constant from
 * Log, with lookups by value, string or severity.
 */
package com.ixderio;

/**
 * Log Level typesafe enumeration.
 * 
 */
public class LogLevel extends Enum {

	public final static String _DEBUG = "DEBUG";
	public final static String _INFO = "INFO";
	public final static String _WARNING = "WARNING";
	public final static String _ERROR = "ERROR";

	public final static LogLevel DEBUG = new LogLevel(_DEBUG, Log.DEBUG);
	public final static LogLevel INFO = new LogLevel(_INFO, Log.INFO);
	public final static LogLevel WARNING = new LogLevel(_WARNING, Log.WARNING);
	public final static LogLevel ERROR = new LogLevel(_ERROR, Log.ERROR);
	/**
	 * Must stay below the four levels, because static fields initialize in textual order and the
	 * switch returns them; it follows Log.DEFAULT_LEVEL, so with no property set it is INFO.
	 */
	public final static LogLevel DEFAULT = fetchDefaultLogLevel();

	/**
	 * Corresponding log severity
	 */
	private int itsSeverity;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the level name.
	 * @param severity
	 *            the corresponding log severity.
	 */
	protected LogLevel(String name, int severity) {
		super(name);
		itsSeverity = severity;
	}

	public static LogLevel fromValue(String value) {
		return Enum.fromValue(LogLevel.class, value);
	}
	
	public static LogLevel fromString(String str) {
		return Enum.fromString(LogLevel.class, str);
	}
	
	private static LogLevel fetchDefaultLogLevel() {
		int defaultLevel = Log.DEFAULT_LEVEL;
		switch (defaultLevel) {
		case Log.DEBUG:
			return DEBUG;
		case Log.INFO:
			return INFO;
		case Log.WARNING:
			return WARNING;
		case Log.ERROR:
			return ERROR;
		default:
			return INFO;
		}
	}

	public int severity() {
		return itsSeverity;
	}

	/**
	 * Linear scan over the registered values; a severity with no level, such as 7, gives null.
	 */
	static public LogLevel fromSeverity(int severity) {
		LogLevel[] values = getValues(LogLevel.class).toArray(new LogLevel[0]);
		for (int i = 0; i < values.length; ++i) {
			if (values[i].severity() == severity)
				return values[i];
		}
		return null;
	}
}
