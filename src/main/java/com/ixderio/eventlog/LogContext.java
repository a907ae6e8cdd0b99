package com.ixderio.eventlog;

import java.util.HashMap;
import java.util.Map;

/**
 * A log context filled field by field by {@link EventLogRecordParser} as it reads an event record
 * back from a log file. Fields the record does not hold keep their defaults.
 */
public class LogContext implements ILogSink.ILogContext {
	private long itsRunID;
	private String itsThreadName;
	private String itsUserInfo;
	private long itsTime;
	private String itsSubSystem;
	private int itsLevel;
	private String itsRequestID;
	private String itsMessageID;
	private String itsMessage;
	private Map<EventLogField, Object> itsKeywords;

	public long getRunID() {return itsRunID;}
	public void setRunID(long theRunID) {itsRunID = theRunID;}
	public String getThreadName() {return itsThreadName;}
	public void setThreadName(String theThreadName) {itsThreadName = theThreadName;}
	public String getUserInfo() {return itsUserInfo;}
	public void setUserInfo(String theUserInfo) {itsUserInfo = theUserInfo;}
	public long getTime() {return itsTime;}
	public void setTime(long theTime) {itsTime = theTime;}
	public String getSubSystem() {return itsSubSystem;}
	public void setSubSystem(String theSubSystem) {itsSubSystem = theSubSystem;}
	public int getLevel() {return itsLevel;}
	public void setLevel(int theLevel) {itsLevel = theLevel;}
	public String getRequestID() {return itsRequestID;}
	public void setRequestID(String theRequestID) {itsRequestID = theRequestID;}
	public String getMessageID() {return itsMessageID;}
	public void setMessageID(String theMessageID) {itsMessageID = theMessageID;}
	public String getMessage() {return itsMessage;}
	public void setMessage(String theMessage) {itsMessage = theMessage;}
	public Map<EventLogField, Object> getKeywords() {return itsKeywords;}

	/**
	 * The keyword map is made on the first keyword, so a record without keywords gives null.
	 */
	public void addKeyword(EventLogField theField, Object theValue) {
		if (itsKeywords == null) itsKeywords = new HashMap<EventLogField, Object>();
		itsKeywords.put(theField, theValue);
	}
}
