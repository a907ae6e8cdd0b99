/*
 * Holds the call statistics of one vector over one interval and moves them between a database row,
 * another record's totals and a history text line. populateRDBStatement and readCustomRDBFields
 * walk the columns in COLUMNS order, with GatherTime filling in the interval pair between the
 * fault counts and the alarm counts. addCustomRDBFields merges another record into this one, and
 * clone gives the copy metrics of its own. The six metrics always travel in the fetchNormBins
 * order, which every loop here and the column list rely on.
 */
package com.ixderio.lg.db;

import com.ixderio.config.IReadOnlyFlag;
import com.ixderio.config.RDBBase;
import com.ixderio.sql.DBType;
import com.ixderio.sql.StatisticRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * The statistics of the calls on one vector over one interval: a row of the act_*_stats tables,
 * whose columns after pk, vector_id and rollupType follow {@link StatisticRecord}: the call, fault
 * and security fault counts, the interval, the alarm, warning and SLA incident counts, then the sum,
 * sum of squares, minimum and maximum of each metric.
 * <p>A history line holds the fields of a {@link GatherTime} line, then the counts and the metrics in
 * column order.
 */
public class CallData extends GatherTime
{
	/**
	 * Statement binding and row reading go through these columns in exactly this order; the
	 * interval pair sits in fourth and fifth place because GatherTime's methods are called right
	 * after the three call counts.
	 */
	private static final String[] COLUMNS = {
		StatisticRecord.TOTAL_CALLS, StatisticRecord.TOTAL_FAULTS, StatisticRecord.TOTAL_SECURITY_FAULTS,
		StatisticRecord.INTERVAL_START, StatisticRecord.INTERVAL_END,
		StatisticRecord.ALARM_COUNT, StatisticRecord.WARNING_COUNT, StatisticRecord.SLA_INCIDENT_COUNT,
		StatisticRecord.CO_TIME_SUM, StatisticRecord.CO_TIME_SUM_SQUARE, StatisticRecord.CO_TIME_MIN, StatisticRecord.CO_TIME_MAX,
		StatisticRecord.REL_TIME_SUM, StatisticRecord.REL_TIME_SUM_SQUARE, StatisticRecord.REL_TIME_MIN, StatisticRecord.REL_TIME_MAX,
		StatisticRecord.RESP_TIME_SUM, StatisticRecord.RESP_TIME_SUM_SQUARE, StatisticRecord.RESP_TIME_MIN, StatisticRecord.RESP_TIME_MAX,
		StatisticRecord.TOT_BYTE_TIME_SUM, StatisticRecord.TOT_BYTE_TIME_SUM_SQUARE, StatisticRecord.TOT_BYTE_TIME_MIN, StatisticRecord.TOT_BYTE_TIME_MAX,
		StatisticRecord.TOT_REC_TIME_SUM, StatisticRecord.TOT_REC_TIME_SUM_SQUARE, StatisticRecord.TOT_REC_TIME_MIN, StatisticRecord.TOT_REC_TIME_MAX,
		StatisticRecord.VALUE_TIME_SUM, StatisticRecord.VALUE_TIME_SUM_SQUARE, StatisticRecord.VALUE_TIME_MIN, StatisticRecord.VALUE_TIME_MAX,
	};

	public long itsTotalCalls;
	public long itsTotalFaults;
	public long itsTotalSecurityFaults;
	public long itsAlarmCount;
	public long itsWarningCount;
	public long itsSLAIncidentCount;

	/**
	 * Each metric is kept as a NormBin, and the order of these metrics in fetchNormBins must match
	 * the metric groups in COLUMNS.
	 */
	public NormBin itsCoTime = new NormBin();
	public NormBin itsRelTime = new NormBin();
	public NormBin itsRespTime = new NormBin();
	public NormBin itsTotByte = new NormBin();
	public NormBin itsTotRec = new NormBin();
	public NormBin itsValue = new NormBin();

	/**
	 * The sum, sum of squares, minimum and maximum of one metric.
	 */
	public static class NormBin implements IReadOnlyFlag, Cloneable
	{
		public long itsSum;
		public double itsSumSquare;
		public long itsMin;
		public long itsMax;
		private boolean itIsReadOnly;

		/**
		 * The minimum and maximum of a record without calls carry nothing, so they are taken from
		 * the other side or kept.
		 */
		void add(NormBin theOther, boolean itHasCalls, boolean theOtherHasCalls)
		{
			// Sums and sums of squares always add; only the extremes depend on the call flags.
			itsSum += theOther.itsSum;
			itsSumSquare += theOther.itsSumSquare;
			if (!theOtherHasCalls)
				return;
			// Example: this side has no calls and a minimum of 0, and the other has 3 calls and a
			// minimum of 5. The result is 5, not 0, because the empty side's minimum is ignored.
			itsMin = itHasCalls ? Math.min(itsMin, theOther.itsMin) : theOther.itsMin;
			itsMax = itHasCalls ? Math.max(itsMax, theOther.itsMax) : theOther.itsMax;
		}

		/**
		 * The check runs only through assert, so with assertions disabled a read-only bin can
		 * still be changed.
		 */
		public void canBeModified()
		{
			assert !itIsReadOnly : "Set can not be called on this read only class instance: " + getClass().getName();
		}

		public boolean fetchReadOnly()
		{
			return itIsReadOnly;
		}

		public void makeReadOnly(boolean readOnly)
		{
			itIsReadOnly = readOnly;
		}

		/**
		 * The copy is made field by field, so the read-only flag comes along; CallData.clone
		 * clears it on the copy.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}
	}

	@Override
	protected String[] fetchColumns()
	{
		return COLUMNS;
	}

	/**
	 * Builds a new array on each call, so callers may replace its slots without touching this
	 * record's fields; clone relies on that.
	 */
	private NormBin[] fetchNormBins()
	{
		return new NormBin[] { itsCoTime, itsRelTime, itsRespTime, itsTotByte, itsTotRec, itsValue };
	}

	@Override
	public int populateRDBStatement(PreparedStatement statement, int index, DBType type)
		throws SQLException
	{
		statement.setLong(index++, itsTotalCalls);
		statement.setLong(index++, itsTotalFaults);
		statement.setLong(index++, itsTotalSecurityFaults);
		// The parent binds the interval start and end here, matching their place in COLUMNS.
		index = super.populateRDBStatement(statement, index, type);
		statement.setLong(index++, itsAlarmCount);
		statement.setLong(index++, itsWarningCount);
		statement.setLong(index++, itsSLAIncidentCount);
		for (NormBin bin : fetchNormBins())
		{
			statement.setLong(index++, bin.itsSum);
			statement.setDouble(index++, bin.itsSumSquare);
			statement.setLong(index++, bin.itsMin);
			statement.setLong(index++, bin.itsMax);
		}
		return index;
	}

	/**
	 * A NULL column (no row summed) reads as 0.
	 */
	@Override
	public int readCustomRDBFields(ResultSet rset, int index) throws SQLException
	{
		itsTotalCalls = rset.getLong(index++);
		itsTotalFaults = rset.getLong(index++);
		itsTotalSecurityFaults = rset.getLong(index++);
		index = super.readCustomRDBFields(rset, index);
		itsAlarmCount = rset.getLong(index++);
		itsWarningCount = rset.getLong(index++);
		itsSLAIncidentCount = rset.getLong(index++);
		for (NormBin bin : fetchNormBins())
		{
			bin.itsSum = rset.getLong(index++);
			bin.itsSumSquare = rset.getDouble(index++);
			bin.itsMin = rset.getLong(index++);
			bin.itsMax = rset.getLong(index++);
		}
		return index;
	}

	/**
	 * Adds the counts and metrics of b, another CallData, to this one; the interval stays.
	 */
	@Override
	public RDBBase addCustomRDBFields(RDBBase b)
	{
		canBeModified();
		CallData other = (CallData) b;
		// Both flags are taken before the counts are summed. Taken afterwards, itHasCalls would be
		// true whenever the other side had calls, and this side's empty minimum of 0 would win the
		// comparison.
		boolean itHasCalls = itsTotalCalls > 0;
		boolean theOtherHasCalls = other.itsTotalCalls > 0;
		itsTotalCalls += other.itsTotalCalls;
		itsTotalFaults += other.itsTotalFaults;
		itsTotalSecurityFaults += other.itsTotalSecurityFaults;
		itsAlarmCount += other.itsAlarmCount;
		itsWarningCount += other.itsWarningCount;
		itsSLAIncidentCount += other.itsSLAIncidentCount;
		NormBin[] bins = fetchNormBins();
		NormBin[] otherBins = other.fetchNormBins();
		// Bins are paired by position, so both records list their metrics in the same order, since
		// both lists come from the same private fetchNormBins.
		for (int i = 0; i < bins.length; i++)
			bins[i].add(otherBins[i], itHasCalls, theOtherHasCalls);
		return this;
	}

	/**
	 * The copy gets its own metrics.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The copy's bins are replaced below so that summing into the copy cannot change this
		// record's metrics.
		CallData copy = (CallData) super.clone();
		NormBin[] bins = fetchNormBins();
		for (int i = 0; i < bins.length; i++)
		{
			NormBin bin = (NormBin) bins[i].clone();
			// A cloned bin keeps the read-only flag of its source, so the flag is cleared to let
			// addCustomRDBFields sum into the copy.
			bin.makeReadOnly(false);
			bins[i] = bin;
		}
		// The slots follow the fetchNormBins order: CoTime, RelTime, RespTime, TotByte, TotRec,
		// Value.
		copy.itsCoTime = bins[0];
		copy.itsRelTime = bins[1];
		copy.itsRespTime = bins[2];
		copy.itsTotByte = bins[3];
		copy.itsTotRec = bins[4];
		copy.itsValue = bins[5];
		return copy;
	}

	@Override
	public void outToHistory(long intervalKey, String historyKey, StringBuilder buf)
	{
		// The parent writes the vector key and the interval offsets first. inFromHistory reads the
		// tokens back in exactly this order, so any change here must be mirrored there.
		super.outToHistory(intervalKey, historyKey, buf);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsTotalCalls);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsTotalFaults);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsTotalSecurityFaults);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsAlarmCount);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsWarningCount);
		buf.append(HISTORY_TOKEN_SEPARATOR).append(itsSLAIncidentCount);
		for (NormBin bin : fetchNormBins())
		{
			buf.append(HISTORY_TOKEN_SEPARATOR).append(bin.itsSum);
			buf.append(HISTORY_TOKEN_SEPARATOR).append(bin.itsSumSquare);
			buf.append(HISTORY_TOKEN_SEPARATOR).append(bin.itsMin);
			buf.append(HISTORY_TOKEN_SEPARATOR).append(bin.itsMax);
		}
	}

	@Override
	protected String inFromHistory(long inHistoryStartTime, StringTokenizer tok)
	{
		// Reads the vector ID and interval, then the six counts, then four values per metric. A
		// short line throws from nextToken, and a non-numeric token throws from parseLong or
		// parseDouble.
		String vectorID = super.inFromHistory(inHistoryStartTime, tok);
		itsTotalCalls = Long.parseLong(tok.nextToken());
		itsTotalFaults = Long.parseLong(tok.nextToken());
		itsTotalSecurityFaults = Long.parseLong(tok.nextToken());
		itsAlarmCount = Long.parseLong(tok.nextToken());
		itsWarningCount = Long.parseLong(tok.nextToken());
		itsSLAIncidentCount = Long.parseLong(tok.nextToken());
		for (NormBin bin : fetchNormBins())
		{
			bin.itsSum = Long.parseLong(tok.nextToken());
			bin.itsSumSquare = Double.parseDouble(tok.nextToken());
			bin.itsMin = Long.parseLong(tok.nextToken());
			bin.itsMax = Long.parseLong(tok.nextToken());
		}
		return vectorID;
	}
}
