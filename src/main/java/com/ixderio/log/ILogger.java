package com.ixderio.log;

import com.ixderio.catalog.Message;

/**
 * Logs catalog messages, with or without arguments and an exception.
 */
public interface ILogger
{
	public void log(Message msg);

	public void log(Message msg, Object[] args);

	public void log(Message msg, Throwable ex);

	public void log(Message msg, Object[] args, Throwable ex);

	/**
	 * @return true if the level of the message is allowed at the current context.
	 */
	public boolean canLog(Message msg);
}
