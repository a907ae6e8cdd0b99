package com.ixderio.eventlog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date patterns and XML tag names for event log files and the user interface.
 */
public interface EventLogConstants {

	/**
	 * User interface date format
	 */
	public static final String EVENTLOG_DATETIME_PATTERN = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Index file date format
	 */
	public static final String INDEX_DATETIME_PATTERN = "yyyyMMddHHmmss";
	/**
	 * Event log & temporal index file date format
	 */
	public static final String EVENTLOG_FILE_DATETIME_PATTERN  = "yyyyMMdd_HHmmss";
	public static final String EVENTLOG_TAG = "eventlog";
	/**
	 * Example: EVENTLOG_STAG is "<eventlog>" and EVENTLOG_ETAG is "</eventlog>".
	 */
	public static final String EVENTLOG_STAG =  "<" + EVENTLOG_TAG + ">";
	public static final String EVENTLOG_ETAG =  "</" + EVENTLOG_TAG + ">";
	public static final String EVENT_TAG = "event";
	public static final String EVENT_STAG =  "<" + EVENT_TAG + ">";
	public static final String EVENT_ETAG =  "</" + EVENT_TAG + ">";
	/**
	 * User interface date format
	 */
	public static final DateFormat EVENTLOG_DATETIME_FORMAT = new SimpleDateFormat(EVENTLOG_DATETIME_PATTERN);
}
