package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.ITask;
import com.ixderio.LogLevel;
import com.ixderio.TypedVector;

import java.io.Serializable;

/**
 * Remote task of the event log: writes entries, serves the event log settings and runs queries
 * over the log files, in the language of {@link EventLogQueryParser} or in reverse polish
 * notation. A query is paged with getQueryData until it is discarded or expires.
 */
public interface IEventLogTask
	extends ITask
{
	public LogReturn log(NewEventLogEntry entry) throws APIException;
	public LogLevel getLogLevel() throws APIException;
	public EventLogSettings getEventLogSettings() throws APIException;
	public void updateEventLogSettings(EventLogSettings settings) throws APIException;
	public EventLogFieldMetaData.VectorOf getMetaData() throws APIException;
	public RunQueryOutput runQuery(RunQueryInput input) throws APIException;
	public GetQueryDataOutput getQueryData(GetQueryDataInput input) throws APIException;
	public void discardQuery(String queryID) throws APIException;
	public void clearLog() throws APIException;
	public EventLogFileMetaData.VectorOf listFiles() throws APIException;

	/**
	 * Query operators. The alias is the text that stands for the operator in a query: "" for EQ,
	 * "!" "<" "<=" ">" ">=" before a value, and "and" / "or" between values.
	 */
	public static class Operator extends com.ixderio.Enum
	{
		public static final Operator EQ = new Operator("EQ", "");
		public static final Operator NEQ = new Operator("NEQ", "!");
		public static final Operator LT = new Operator("LT", "<");
		public static final Operator LTE = new Operator("LTE", "<=");
		public static final Operator GT = new Operator("GT", ">");
		public static final Operator GTE = new Operator("GTE", ">=");
		public static final Operator BETWEEN = new Operator("BETWEEN", "between");
		public static final Operator AND = new Operator("AND", "and");
		public static final Operator OR = new Operator("OR", "or");

		private String itsAlias;

		protected Operator(String theValue, String theAlias)
		{
			super(theValue);
			itsAlias = theAlias;
		}

		public String getAlias()
		{
			return itsAlias;
		}

		/**
		 * @throws IllegalArgumentException if no operator has that alias
		 */
		public static Operator fromAlias(String theAlias)
		{
			for (Operator op : getValues(Operator.class))
				if (op.itsAlias.equals(theAlias))
					return op;
			throw new IllegalArgumentException("class:" + Operator.class.getName() + " alias:" + theAlias);
		}
	}

	/** The result of log; it carries nothing. */
	public static class LogReturn implements Serializable
	{
	}

	/** An entry to write to the event log. */
	public static class NewEventLogEntry implements Serializable
	{
		private LogLevel itsLogLevel;
		private String itsMessage;

		public LogLevel getLogLevel() {return itsLogLevel;}
		public void setLogLevel(LogLevel theLogLevel) {itsLogLevel = theLogLevel;}
		public String getMessage() {return itsMessage;}
		public void setMessage(String theMessage) {itsMessage = theMessage;}
	}

	/** Describes one field of the event log records. */
	public static class EventLogFieldMetaData implements Serializable
	{
		public static class VectorOf extends TypedVector<EventLogFieldMetaData>
		{
			public EventLogFieldMetaData typedGet(int ix) {return get(ix);}
		}

		private EventLogField itsField;
		private boolean itIsSearchable;
		private String itsDescription;

		public EventLogField getField() {return itsField;}
		public void setField(EventLogField theField) {itsField = theField;}
		public boolean getIsSearchable() {return itIsSearchable;}
		public void setIsSearchable(boolean isSearchable) {itIsSearchable = isSearchable;}
		public String getDescription() {return itsDescription;}
		public void setDescription(String theDescription) {itsDescription = theDescription;}
	}

	/** Describes one event log file and its index. */
	public static class EventLogFileMetaData implements Serializable
	{
		public static class VectorOf extends TypedVector<EventLogFileMetaData>
		{
			public EventLogFileMetaData typedGet(int ix) {return get(ix);}
		}

		private String itsAbsolutePath;
		private long itsStartTime;
		private long itsSize;
		private long itsIndexSize;

		public String getAbsolutePath() {return itsAbsolutePath;}
		public void setAbsolutePath(String thePath) {itsAbsolutePath = thePath;}
		public long getStartTime() {return itsStartTime;}
		public void setStartTime(long theStartTime) {itsStartTime = theStartTime;}
		public long getSize() {return itsSize;}
		public void setSize(long theSize) {itsSize = theSize;}
		public long getIndexSize() {return itsIndexSize;}
		public void setIndexSize(long theIndexSize) {itsIndexSize = theIndexSize;}
	}

	/**
	 * A query as text; when the text is blank, the query in reverse polish notation: values,
	 * EventLogField and Operator tokens.
	 */
	public static class RunQueryInput implements Serializable
	{
		private String itsQuery;
		private TypedVector itsRPNQuery;

		public String getQuery() {return itsQuery;}
		public void setQuery(String theQuery) {itsQuery = theQuery;}
		public TypedVector getRPNQuery() {return itsRPNQuery;}
		public void setRPNQuery(TypedVector theRPNQuery) {itsRPNQuery = theRPNQuery;}
	}

	/** The ID of a started query and its number of hits. */
	public static class RunQueryOutput implements Serializable
	{
		private String itsQueryID;
		private int itsCount;

		public String getQueryID() {return itsQueryID;}
		public void setQueryID(String theQueryID) {itsQueryID = theQueryID;}
		public int getCount() {return itsCount;}
		public void setCount(int theCount) {itsCount = theCount;}
	}

	/**
	 * A page of a query: count records from position (0 is the newest), with the given fields,
	 * or all the fields when none are given.
	 */
	public static class GetQueryDataInput implements Serializable
	{
		private String itsQueryID;
		private int itsPosition;
		private int itsCount;
		private EventLogField.VectorOf itsFields;

		public String getQueryID() {return itsQueryID;}
		public void setQueryID(String theQueryID) {itsQueryID = theQueryID;}
		public int getPosition() {return itsPosition;}
		public void setPosition(int thePosition) {itsPosition = thePosition;}
		public int getCount() {return itsCount;}
		public void setCount(int theCount) {itsCount = theCount;}
		public EventLogField.VectorOf getFields() {return itsFields;}
		public void setFields(EventLogField.VectorOf theFields) {itsFields = theFields;}
	}

	/** The records of a page. */
	public static class GetQueryDataOutput implements Serializable
	{
		private Record.VectorOf itsRecords;

		public Record.VectorOf getRecords() {return itsRecords;}
		public void setRecords(Record.VectorOf theRecords) {itsRecords = theRecords;}
	}

	/** One record: the text of each field asked for, in that order. */
	public static class Record implements Serializable
	{
		public static class VectorOf extends TypedVector<Record>
		{
			public Record typedGet(int ix) {return get(ix);}
		}

		private TypedVector itsColumns;

		public TypedVector getColumns() {return itsColumns;}
		public void setColumns(TypedVector theColumns) {itsColumns = theColumns;}
	}
}
