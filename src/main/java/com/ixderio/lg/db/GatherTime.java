package com.ixderio.lg.db;

import com.ixderio.config.RDBBase;
import com.ixderio.config.TimeInterval;
import com.ixderio.sql.DBType;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.StatisticRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.StringTokenizer;

/**
 * The interval of one gather of the statistics, or of one bucket they were rolled up into: a row of
 * act_gather, whose columns after pk, vector_id and rollupType are {@link #fetchColumns()}.
 * <p>A history line holds the vector ID, then the interval start and end in seconds after the
 * history's time offset; the record gets a new RDB key when it is imported.
 */
public class GatherTime extends RDBBase
{
	private static final String[] COLUMNS = { StatisticRecord.INTERVAL_START, StatisticRecord.INTERVAL_END };

	public long itsIntervalStart;
	public long itsIntervalEnd;

	/**
	 * @return the columns of this record after pk, vector_id and rollupType, in table order
	 */
	protected String[] fetchColumns()
	{
		return COLUMNS;
	}

	@Override
	public long fetchIntervalStart()
	{
		return itsIntervalStart;
	}

	@Override
	public long fetchIntervalEnd()
	{
		return itsIntervalEnd;
	}

	@Override
	public TimeInterval fetchInterval()
	{
		return new TimeInterval(itsIntervalStart, itsIntervalEnd);
	}

	@Override
	public void updateInterval(long start, long end)
	{
		canBeModified();
		itsIntervalStart = start;
		itsIntervalEnd = end;
	}

	/**
	 * Cached records are ordered by the end of their interval.
	 */
	@Override
	public Long fetchEntryKey()
	{
		return new Long(itsIntervalEnd);
	}

	@Override
	public String fetchRDBKey()
	{
		return getRDBKey();
	}

	@Override
	public void addRDBFields(StringBuilder builder, String qualifier, String suffix)
	{
		String[] columns = fetchColumns();
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
				builder.append(',');
			builder.append(qualifier).append(columns[i]).append(suffix);
		}
	}

	@Override
	public void addRDBParameters(StringBuilder builder)
	{
		for (int i = 0; i < fetchColumns().length; i++)
			builder.append(i > 0 ? ",?" : "?");
	}

	/**
	 * The same columns summed over the rows read: the interval goes from the earliest start to the
	 * latest end, a Min or Max column keeps its extreme, any other column adds up.
	 */
	@Override
	public void addRDBCompoundedFields(StringBuilder buf, String qualifier, String prefix)
	{
		String[] columns = fetchColumns();
		for (int i = 0; i < columns.length; i++)
		{
			String column = columns[i];
			String function = "SUM";
			if (column.equals(StatisticRecord.INTERVAL_START) || column.endsWith("Min"))
				function = "MIN";
			else if (column.equals(StatisticRecord.INTERVAL_END) || column.endsWith("Max"))
				function = "MAX";
			if (i > 0)
				buf.append(',');
			buf.append(function).append('(').append(qualifier).append(column).append(") AS ").append(prefix).append(column);
		}
	}

	@Override
	public int populateRDBStatement(PreparedStatement statement, int index, DBType type)
		throws SQLException
	{
		statement.setTimestamp(index++, SqlConnection._getTimestamp(itsIntervalStart, type));
		statement.setTimestamp(index++, SqlConnection._getTimestamp(itsIntervalEnd, type));
		return index;
	}

	@Override
	public int readCustomRDBFields(ResultSet rset, int index) throws SQLException
	{
		itsIntervalStart = readTime(rset, index++);
		itsIntervalEnd = readTime(rset, index++);
		return index;
	}

	/**
	 * parms holds the end and the start of the range the rows were summed over, each null where the
	 * range is open; a given bound replaces the one read.
	 */
	@Override
	public int readCustomCompoundRDBFields(ResultSet rset, int pos, Object[] parms) throws SQLException
	{
		pos = readCustomRDBFields(rset, pos);
		if (parms != null)
		{
			if (parms[0] != null)
				itsIntervalEnd = ((Long) parms[0]).longValue();
			if (parms[1] != null)
				itsIntervalStart = ((Long) parms[1]).longValue();
		}
		return pos;
	}

	/**
	 * A NULL time (no row summed) reads as 0.
	 */
	protected static long readTime(ResultSet rset, int index) throws SQLException
	{
		Timestamp time = rset.getTimestamp(index);
		return time == null ? 0L : time.getTime();
	}

	/**
	 * Leaves the copy modifiable, so it can be restamped or summed into.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		GatherTime copy = (GatherTime) super.clone();
		copy.makeReadOnly(false);
		return copy;
	}

	@Override
	public void outToHistory(long intervalKey, String historyKey, StringBuilder buf)
	{
		buf.append(historyKey);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsIntervalStart / 1000 - intervalKey / 1000);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsIntervalEnd / 1000 - intervalKey / 1000);
	}

	/**
	 * @param inHistoryStartTime the history's time offset, in seconds
	 * @return the vector ID the record belongs to
	 */
	@Override
	protected String inFromHistory(long inHistoryStartTime, StringTokenizer tok)
	{
		String vectorID = tok.nextToken();
		itsIntervalStart = (inHistoryStartTime + Long.parseLong(tok.nextToken())) * 1000;
		itsIntervalEnd = (inHistoryStartTime + Long.parseLong(tok.nextToken())) * 1000;
		return vectorID;
	}
}
