/*
 * A mutable record of one logged event's fields, all public, with no behavior.
 */
package com.ixderio.eventlog;

public class Event {	
	public long			runId;
	public String  		thread;
	public String  		userInfo;
	public String  		time;
	public String  		subSystem;
	public int     		level;
	public long   		requestId;
	public String  		msg;
}
