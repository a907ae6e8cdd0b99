package com.ixderio.eventlog;

import java.util.Map;

/**
 * A destination for log entries. Log hands every entry to each sink added with Log.add.
 */
public interface ILogSink
{
	/**
	 * One log entry, as given to the sinks.
	 */
	public interface ILogContext
	{
		public long getRunID();

		public String getThreadName();

		public String getUserInfo();

		/**
		 * @return the time of the entry, in milliseconds since the epoch.
		 */
		public long getTime();

		public String getSubSystem();

		/**
		 * @return the level of the entry, one of Log's levels.
		 */
		public int getLevel();

		public String getRequestID();

		public String getMessageID();

		public String getMessage();

		public Map<EventLogField, Object> getKeywords();
	}

	public void log(ILogContext theContext);
}
