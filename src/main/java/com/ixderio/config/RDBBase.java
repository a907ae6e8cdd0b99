package com.ixderio.config;

import com.ixderio.sql.DBType;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Base with no-op defaults. Some methods fail only through assertions, then return null or 0;
 * others always throw.
 */
public class RDBBase implements Cloneable,Serializable, IReadOnlyFlag
{
	protected String itsRDBKey;
	private boolean isReadOnly;

	protected static String HISTORY_TOKEN_SEPARATOR = "\t";
	protected static String HISTORY_NO_VALUE_TOKEN = "-";

	public String getRDBKey()
	{
		return itsRDBKey;
	}

	public void setRDBKey(String rdbkey)
	{
		itsRDBKey = rdbkey;
	}

	public String fetchRDBTable()
	{
		// With assertions disabled this silently returns null.
		assert(false) : "fetchRDBTable not implemented in " + getClass().getName();
		return null;
	}

	public int readCustomCompoundRDBFields(ResultSet rset,
										   int pos,
										   Object[] parms)
		throws SQLException

	{
		// By default the compound read ignores parms and reads like readCustomRDBFields.
		return this.readCustomRDBFields(rset, pos);
	}

	public void addRDBCompoundedFields(StringBuilder buf, String qualifier, String prefix)
	{
		this.addRDBFields(buf, qualifier, prefix);
	}

	public RDBBase addCustomRDBFields(RDBBase b)
	{
		return this;
	}

	public void addRDBFields(StringBuilder builder, String qualifier, String suffix)
	{
		// nothing
	}

	public void addRDBParameters(StringBuilder builder)
	{
		// nothing
	}

	public long fetchIntervalStart()
	{
		assert (false) : "fetchIntervalStart not implemented for " + getClass().getName();
		return 0;
	}

	public long fetchIntervalEnd()
	{
		assert (false) : "fetchIntervalEnd not implemented for " + getClass().getName();
		return 0;
	}

	public TimeInterval fetchInterval()
	{
		assert (false) : "fetchInterval not implemented for " + getClass().getName();
		return null;
	}

	public void updateInterval(long start, long end)
	{
		assert (false) : "updateInterval not implemented for " + getClass().getName();
	}

	/**
	 * Do custom filling of a RDB statement (either INSERT or UPDATE) from the object.
	 *
	 * This method must return updated parameter index so subclasses can continue setting fields.
	 *
	 * @param statement the RDB statement
	 * @param index the first parameter index which this method must start to fill.
	 * @param type the target RDB type.
	 * @return the updated parameter index to be used by this class clients.
	 * @throws SQLException
	 */
	public int populateRDBStatement(PreparedStatement statement, int index, DBType type)
		throws SQLException
	{
		// Returns the index unchanged. A subclass that starts at 3 and sets two parameters returns
		// 5.
		return index;
	}

	/**
	 * Do custom retrieval of fields from a RDB result set (in the subclasses where needed)
	 * This method must return updated index so subclasses can continue reading fields.
	 *
	 * @param rset the RDB result set
	 * @param index the first column index which this method must start to read.
	 * @return the updated column index to be used by this class clients.
	 * @throws SQLException
	 */
	public int readCustomRDBFields(ResultSet rset, int index) throws SQLException
	{
		// Same contract as populateRDBStatement: return the column index after the last one read.
		return index;
	}

	public Long fetchEntryKey()
	{
		// should never be called on base; derived classes must override
		throw new RuntimeException("Derived class must implement this method.");
	}

	public String fetchRDBKey()
	{
		// should never be called on base; derived classes must override
		throw new RuntimeException("Derived class must implement this method.");
	}

	public void makeReadOnly(boolean makeReadOnly)
	{
		isReadOnly = makeReadOnly;
	}

	public void canBeModified()
	{
		// Enforced only when assertions are enabled; otherwise modification of a read-only
		// instance goes unchecked.
		assert !isReadOnly : "Set can not be called on this read only class instance: " + getClass().getName();
	}

	public boolean fetchReadOnly()
	{
		return isReadOnly;
	}

	public void outToHistory(long intervalKey,
							 String historyKey,
							 StringBuilder buf)
	{
		// should never be called on base; derived classes must override
		throw new RuntimeException("Derived class must implement this method.");
	}

	public String inFromHistory(long inHistoryStartTime, String buf)
	{
		// The history line is split into fields on tab characters.
		return inFromHistory( inHistoryStartTime, new StringTokenizer(buf, HISTORY_TOKEN_SEPARATOR));
	}

	protected String inFromHistory(long inHistoryStartTime, StringTokenizer tok)
	{
		// should never be called on base; derived classes must override
		throw new RuntimeException("Derived class must implement this method.");
	}

}
