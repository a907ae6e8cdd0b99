/*
 * Implements ILogger by passing each call unchanged to the static Log methods, keeping no state of
 * its own.
 */
package com.ixderio;

import com.ixderio.catalog.Message;
import com.ixderio.log.ILogger;

public class Logger implements ILogger {

	public void log(Message msg) {
		Log.log(msg);
	}

	public void log(Message msg, Object[] args) {
		Log.log(msg, args);
	}

	public void log(Message msg, Throwable ex) {
		Log.log(msg, ex);
	}

	public void log(Message msg, Object[] args, Throwable ex) {
		Log.log(msg, args, ex);
	}

	public boolean canLog(Message msg) {
		return Log.canLog(msg);
	}
}
