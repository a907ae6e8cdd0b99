/*
 * Reads, counts, writes, rolls up and exports statistics vectors in a relational database, with
 * every query run through the "Server.DBConfig" connection pool. Reads enter through getVecByTime,
 * which puts the time range in order, queries the V8 stats tables with FetchVecTimeRangeV8 or
 * SumWithSubqueries, and then may query the older per-key tables through getVecByTimePreV8 and
 * FetchVecTimeRange before merging the two result sets. Most nested statement classes pair a
 * prepared-statement cache key with a populate method whose binding order must match the
 * placeholders in the SQL they build. Writes batch-insert cached statistics and gather points, and
 * a rollup statement aggregates rows from one interval's tables into another's.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.sql.DBType;
import com.ixderio.sql.ISqlSelectBuilder;
import com.ixderio.sql.Record;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.sql.SqlException;
import com.ixderio.sql.SqlPreparedStatement;
import com.ixderio.sql.SqlSelectStatement;
import com.ixderio.sql.SqlStatement;
import com.ixderio.sql.SqlTxBase;
import com.ixderio.sql.StatisticRecord;
import com.ixderio.sql.statements.SqlInsertRecordBatch;
import com.ixderio.sql.statements.SqlSelectCountRows;
import com.ixderio.util.HashKey2;
import com.ixderio.util.HashKeyBase;
import com.ixderio.util.MegaInterval;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Members used here but not declared, such as itsCallDataClass, itsGatherTimeClass, EMPTY_ARRAY,
 * DATE_FORMATTER, isV8RDBKey, prepareArray, prepareResults, mergeList, adjustEnd, extendTime,
 * SumWithSubqueries and computeV8TimeRangeString, come from AbstractPersistenceMapper or its
 * supertypes.
 */
class RDBMapper extends AbstractPersistenceMapper
{
    // ------------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------------

    // Maximum number of rdb keys per SQL query
    private final static int MAX_SQL_IN_SIZE = 1000;

    /**
     * True when assertions are disabled for this class, so every `assert ASSERTIONS_OFF || cond`
     * passes at once in that case. It also gates the per-element table comparison in getVecByTime,
     * so that extra getStatsTableName work runs only when assertions are enabled.
     */
    private final static boolean ASSERTIONS_OFF = !RDBMapper.class.desiredAssertionStatus();

    //
    // Public Interface
    //

    @Override
    public boolean supportsLimit()
        throws APIException
    {
        // Asks the SQL builder for the configured database type whether a SELECT can cap its row
        // count. When it returns false, callers narrow the start time with getReasonableStart
        // instead of relying on a database-side limit.
        return PersistenceMapperFactory.getDBType().fetchSqlBuilder().supportsMaxRecords();
    }

    /**
     * Wraps one id in a singleton list and delegates to the list overload with the same flags. A
     * null id returns null and never reaches the database check.
     */
    @Override
    public RDBBase[] getVecByTime (RecordSetID aRecordSetID,
                                   MegaInterval aMegaInterval,
                                   boolean aSummarizeFlag,
                                   long aStartTime,
                                   long anEndTime,
                                   int aMaxResults,
                                   boolean aCompleteWithZerosFlag,
                                   boolean anExtendTimeFlag,
                                   boolean anIncludeCurrentGatherFlag)

        throws APIException
    {
        if (aRecordSetID == null)
        {
            return null;
        }

        return getVecByTime(Collections.singletonList(aRecordSetID),
                            aMegaInterval,
                            aSummarizeFlag,
                            aStartTime,
                            anEndTime,
                            aMaxResults,
                            aCompleteWithZerosFlag,
                            anExtendTimeFlag,
                            anIncludeCurrentGatherFlag);
    }

    /**
     * Returns records for the ids over the range. It checks the connection, validates the ids
     * against the first one, puts the range in order, clips the end, may extend the range, and
     * returns early on an empty range. Then it queries the V8 tables and, unless gathering has
     * passed the range start, the pre-V8 tables for non-V8 keys, and merges both. It returns null
     * for an empty list or an id without a key, and an empty array when nothing was found.
     */
    public RDBBase[] getVecByTime (List<RecordSetID> aRecordSetID,
                                   MegaInterval aMegaInterval,
                                   boolean aSummarizeFlag,
                                   long aStartTime,
                                   long anEndTime,
                                   int aMaxResults,
                                   boolean aCompleteWithZerosFlag,
                                   boolean anExtendTimeFlag,
                                   boolean anIncludeCurrentGatherFlag)
        throws APIException
    {
        // Fails with an APIException instead of returning empty data when the pool has no
        // connection, so callers can tell "no connection" apart from "no rows".
        if (!SqlConnectionPool.isConnected("Server.DBConfig"))
        {
            throw new APIException(SqlMessages.FAILED_TO_GET_DB_CONNECTION);
        }

        // An empty list returns null here, so element zero is read below only when at least one id
        // exists.
        int ti = BaseUtil.size(aRecordSetID);
        if (ti == 0)
        {
            return null;
        }

        // The first id fixes the table, the flow-map mode and the entity class for the whole
        // request. The loop below checks the other ids against it only when assertions are
        // enabled.
        RecordSetID id = aRecordSetID.get(0); 
        String tableName = id._getVecTableName();
        boolean flowMapFlag = id._getIsFlowMap();
        Class entityClass = id._getEntityClass();
        // Compared by identity with the inherited call-data class. Several assertions below
        // require CallData for summarizing, for extending time, or for passing more than one id.
        boolean isCallDataVec = (entityClass == itsCallDataClass);
        String v8TableName;
        MegaInterval mi = MegaInterval.prepareMegaInterval(aMegaInterval);

        // Find the V8 or unmodified name.
        v8TableName = mi.getStatsTableName(tableName, flowMapFlag);
        assert ASSERTIONS_OFF || v8TableName != null : "Cannot find v8 table name for table " + tableName + " flowMap " + flowMapFlag;

        // verify that all RecordSetIDs in list are same as the first 
        // check table, flow vs plain
        // Note: abort when a RDBKey is null
        for (int i = 0; i < ti; i++)
        {
            RecordSetID other = aRecordSetID.get(i);
            assert ASSERTIONS_OFF || other != null : "Unexpected null RecordSetID.";
            if (other == null)
            {
                return null;
            }

            // Must run before getRDBKey so that a key can be loaded from cache info. A key still
            // null afterwards, or a null element, makes the whole call return null, so one such id
            // suppresses the results for all the others.
            other.initFromCacheInfoIfNeeded();
            assert ASSERTIONS_OFF || other != null : "Unexpected null rdbKey for RecordSetID.";
            if (other.getRDBKey() == null)
            {
                // no data...
                return null;
            }

            // Element zero is the reference and is skipped. The comparison maps each id's table
            // through getStatsTableName, so it runs only when assertions are enabled.
            if (i > 0 && !ASSERTIONS_OFF)
            {
                // compare V8 table names for while this can be expensive, it should only be in ASSERTIONS code
                if (!v8TableName.equals(mi.getStatsTableName(other._getVecTableName(), flowMapFlag)) ||
                    flowMapFlag != other._getIsFlowMap() ||
                    isCallDataVec != (other._getEntityClass() == itsCallDataClass))
                {
                    assert false : "When more than one RecordSetID are specified, " +
                                   "they must be of the same type.\n" +
                                   "Expected table " + tableName + " isFlowMap " + flowMapFlag + " isCallDataVec " + isCallDataVec + "\n" +
                                   "Got table " + other._getVecTableName() + " isFlowMap " + other._getIsFlowMap() + " isCallDataVec " + (other._getEntityClass() == itsCallDataClass);
                }
            }
        }

        // Get the last "gathering end time"
        long endGatherTime = MegaInterval.getLastGatherEndTime();
        // Zero means no gather end is recorded yet. The end of the gather interval that contains
        // the current time is used instead, so endGatherTime is non-zero when the pre-V8 branch
        // later compares against it.
        if (endGatherTime == 0)
        {
            endGatherTime = MegaInterval.getGatherMegaInterval().getEndTime(System.currentTimeMillis()).getTimeInMillis();
        }

        // Get the last V6 gather end time.
        long lastV6GatherEnd = MegaInterval.getLastV6GatherEndTime();

        // Figure out from and to
        // This is based on the regular table definition, not V8
        long from, to;
        // backwards is true when the caller passed the start before the end. Either way from <= to
        // afterwards. E.g. start 100 and end 50 give backwards false, from 50 and to 100. The flag
        // later restores the caller's orientation for the pre-V8 query and goes to prepareArray.
        boolean backwards = aStartTime<anEndTime;
        if (backwards) {
            from = aStartTime;
            to = anEndTime;
        } else {
            from = anEndTime;
            to = aStartTime;
        }

        // Adjust the end time if MegaInterval roll-off time has been reached.
        to = adjustEnd(mi, to, false, anIncludeCurrentGatherFlag, flowMapFlag);

        // Some assertions
        assert ASSERTIONS_OFF || isCallDataVec || !aSummarizeFlag : "Summarize TRUE specified for non CallData vector";
        assert ASSERTIONS_OFF || isCallDataVec || !anExtendTimeFlag : "ExtendTime TRUE specified for non CallData vector";
        assert ASSERTIONS_OFF || aMegaInterval == null || !anIncludeCurrentGatherFlag : "IncludeCurrentGather should be false if MegaInterval is specified";
        // With several ids the only supported mode is a summarized CallData total. This is why the
        // chunk loop below folds each chunk's first record into one record.
        assert ASSERTIONS_OFF || ti == 1 || aSummarizeFlag : "Summarize must be true if more than one RecordSetID is specified";
        assert ASSERTIONS_OFF || ti == 1 || isCallDataVec : "When more than one RecordSetID is specified  they must all be for CallData";
        
        // If ExtendTime is set then we need to first recompute the start and end times before doing our count
        if (anExtendTimeFlag)
        {
            assert ASSERTIONS_OFF || ti == 1 : "When more than one RecordSetID is specified "
                    + " extendTime is not supported";
            assert ASSERTIONS_OFF || !aSummarizeFlag : "Extendtime cannot be specified if summarize is true";

            // extendTime receives ti1 and may widen it in place. The widened bounds are read back
            // from ti1.itsStart and ti1.itsEnd when no finished result comes back.
            TimeInterval ti1 = new TimeInterval(from, to);

            RDBBase[] anyResult = extendTime(id, aMegaInterval, ti1,
                    aMaxResults, aCompleteWithZerosFlag, backwards);
            // A non-empty array from extendTime is already fully processed, so it is returned
            // without the V8/pre-V8 merge or prepareResults.
            if (!BaseUtil.isBlank(anyResult))
            {
                // Note: extendTime already did the number crunching...
                return anyResult;
            }

            // otherwise continue with extended interval 
            from = ti1.itsStart;
            to = ti1.itsEnd;

            // if the time is automatically "extended" with aMegaInterval
            // and no data can be found (according to getIntervalStart)
            // just pretend that we did query
            if (aMegaInterval != null && from == to)
            {
                return EMPTY_ARRAY;
            }
        }

        // Check the endpoints. 
        if (to == from)
        {
            // Empty range.
            return EMPTY_ARRAY;
        }

        // -1 is treated like 0: the reasonable-start narrowing below needs a positive value, and
        // with 0 the pre-V8 lookup is never skipped for having enough rows already.
        if (aMaxResults == -1)
        {
            // Disable any "reasonable" calculation.
            aMaxResults = 0;
        }

        // Compute a reasonable start when the database cannot limit the result count.
        if (from == 0 && aMaxResults > 0 && !supportsLimit() && !aSummarizeFlag)
        {
            assert ASSERTIONS_OFF || !aCompleteWithZerosFlag : "getVecByTime: CompleteWithFake is unexpectedly true";
            // With an open start (from == 0), a positive limit and no database-side limit, from is
            // replaced by getReasonableStart for that result count. This keeps the query bounded.
            // Summaries skip this because they always cover the whole range.
            from = getReasonableStart(tableName, id.getRDBKey(),
                                      aMegaInterval, to, aMaxResults,
                                      true, flowMapFlag);
        }

        assert ASSERTIONS_OFF || !aSummarizeFlag || to > from : "getVecByTime with summarize true, "
                                                                + "start " + from + ", end " + to;

        // Shortcut for one id whose range is exactly one interval, meaning from lies on a boundary
        // and to is one increment later. E.g. with hour-long increments, from 10:00 and to 11:00
        // qualify but 10:15 to 11:15 do not. If the first stored row spans exactly [from, to), it
        // is returned as the summary without aggregating.
        if (aSummarizeFlag && ti == 1)
        {
            MegaInterval gatherMegaInterval = MegaInterval.prepareMegaInterval(aMegaInterval);
            long ss = gatherMegaInterval.getStartTime(from).getTimeInMillis();
            if (from == ss && to == gatherMegaInterval.increment(from, 1) /* next V8 boundary */)
            {
                // Called with summarize off, limit 1, zero completion on and extension off. This
                // class's implementation does not enter the summarize branch again for such a
                // call.
                RDBBase[] nn = PersistenceMapperFactory.current().getVecByTime(id,
                                                                               aMegaInterval,
                                                                               false, // don't summarize yet, get the pieces
                                                                               aStartTime, anEndTime,
                                                                               1, true, false,
                                                                               anIncludeCurrentGatherFlag);
                if (!BaseUtil.isBlank(nn)) // got V8 components
                {
                    RDBBase hc = nn[0];
                    if (hc.fetchIntervalStart() == from && hc.fetchIntervalEnd() == to)
                    {
                        // the single component covers exactly the requested interval
                        return nn;
                    }
                }
            }

            // Cleared whether or not the shortcut applied. Besides asking for the single rolled-up
            // record, a limit of 0 also makes the pre-V8 lookup below run regardless of how many
            // V8 rows came back.
            aMaxResults = 0; // get the single rolled-up number instead
        }

        RDBBase[] v8Bases = null;
        RDBBase[] pre8Bases = null;

        // A summarized call without an explicit interval whose range reaches past lastV6GatherEnd
        // is answered by SumWithSubqueries as one record. A null result leaves v8Bases null, which
        // the blank checks below treat as no V8 data.
        if (aSummarizeFlag && aMegaInterval == null && to > lastV6GatherEnd)
        {
            RDBBase h = SumWithSubqueries(aRecordSetID, from, to, backwards, anIncludeCurrentGatherFlag);
            if (h != null)
            {
                v8Bases = new RDBBase[1];
                v8Bases[0] = h;
            }
        }
        else
        {
            // The profiler times only the V8 fetch. The finally block stops it even when a query
            // throws.
            ClockProfile cp = PersistenceMapperFactory.current().getRecordSetCacheClockProfile();
            if (cp != null)
            {
                cp.start();
            }

            // Split large key lists to stay within the SQL IN limit
            List<RDBBase> list;
            try
            {
                // With more ids than MAX_SQL_IN_SIZE, each chunk runs its own query. The first
                // record of each non-empty chunk is added into the first chunk's record through
                // addCustomRDBFields, so the result is one record. E.g. 2500 ids give chunks of
                // 1000, 1000 and 500.
                if (ti > MAX_SQL_IN_SIZE)
                {
                    RDBBase bb = null;
                    List<RecordSetID> al = new ArrayList<RecordSetID>(MAX_SQL_IN_SIZE);
                    for (int i = 0; i < ti; i++)
                    {
                        al.add(aRecordSetID.get(i));
                        // A chunk is flushed when it is full or the last id has been added, so a
                        // final partial chunk is also queried.
                        if (al.size() == MAX_SQL_IN_SIZE || i == ti - 1)
                        {
                            // Arguments go end first, then start, matching the constructor's
                            // (anEnd, aStart) order. Every chunk uses the first id's table, entity
                            // class and flow-map flag.
                            FetchVecTimeRangeV8 st = new FetchVecTimeRangeV8(entityClass, tableName,
                                    al, aSummarizeFlag, to, from,
                                    aMaxResults, aMegaInterval, flowMapFlag);
                            SqlConnectionPool.query("Server.DBConfig", st);
                            List<RDBBase> si = st.getResults();
                            if (!BaseUtil.isBlank(si))
                            {
                                if (bb == null)
                                {
                                    bb = si.get(0);
                                }
                                else
                                {
                                    bb.addCustomRDBFields(si.get(0));
                                }
                            }

                            al = new ArrayList<RecordSetID>(MAX_SQL_IN_SIZE);
                        }
                    }

                    if (bb != null)
                    {
                        list = new ArrayList<RDBBase>(1);
                        list.add(bb);
                    }
                    else
                    {
                        // nothing found
                        list = null;
                    }
                }
                else
                {
                    FetchVecTimeRangeV8 st = new FetchVecTimeRangeV8(entityClass, tableName,
                                                                     aRecordSetID, aSummarizeFlag, to, from,
                                                                     aMaxResults, aMegaInterval, flowMapFlag);
                    SqlConnectionPool.query("Server.DBConfig", st);

                    list = st.getResults();
                }
            }
            finally
            {
                if (cp != null)
                {
                    cp.stop();
                }
            }

            // A blank list leaves v8Bases null, so the blank checks before merging see no V8 data.
            if (!BaseUtil.isBlank(list))
            {
                v8Bases = list.toArray(new RDBBase[list.size()]);
            }
        }

        // make calculation on result
        boolean needPre8 = false;
        int any = 1;
        List<RecordSetID> rdbKeys = null;

        // Counts the V8 records already found, so the pre-V8 query is asked only for the remainder
        // of the limit.
        int inital_bases_len = BaseUtil.length(v8Bases);

        // Pre-V8 tables are skipped when a gather end is recorded and the range starts after
        // lastV6GatherEnd. Otherwise they are searched when there is no limit or the V8 rows fall
        // short of it. E.g. a limit of 10 with 4 V8 rows leaves 6 to fetch.
        if (MegaInterval.getLastGatherEndTime() != 0 && from > lastV6GatherEnd)
        {
            // gathering has moved past this point in time so no need to search pre-V8 tables
        }
        else if (aMaxResults == 0 || inital_bases_len < aMaxResults)
        {
            // have maxResults but not enough data has been retrieved yet
            // so far
            rdbKeys = new ArrayList<RecordSetID>();

            for (int i = 0; i < ti; i++)
            {
                RecordSetID current = aRecordSetID.get(i);

                // check if this is a list of V8 vectors
                if (!isV8RDBKey(current.getRDBKey()))
                {
                    // Only ids whose key is not a V8 key go into the pre-V8 query. If every id has
                    // a V8 key, the list stays empty and needPre8 stays false.
                    rdbKeys.add(current);
                }
            }

            needPre8 = !BaseUtil.isBlank(rdbKeys);
        }

        // Get the data from pre-V8 tables
        long requestedTo = to;
        // requestedTo holds the end before the pre-V8 clamping, so a merged summary can be
        // stretched back to the range the caller asked for.
        if (needPre8)
        {
            // Pre-V8 data is read only up to lastV6GatherEnd. With no such time recorded (zero),
            // the end is instead clamped to the current time, never raised.
            if (to > lastV6GatherEnd)
            {
                if (lastV6GatherEnd == 0)
                {
                    // no V6 gather end time recorded
                    to = Math.min(to, System.currentTimeMillis());
                }
                else
                {
                    // Set the time to lastV6Gather time if there is one
                    // otherwise leave time at what is passed in.
                    to = lastV6GatherEnd;
                }
            }

            // As the call data time values which match the time range defined
            // for the last v6 gather are pointing to values which have
            // already been rolled up into the v8 tables, previous gather
            // times should be searched.
            if (aMegaInterval != null)
            {
                // With an explicit interval, the end moves to the boundary after the interval that
                // contains it, or back to that interval's start if that boundary is past
                // endGatherTime. E.g. with boundaries every 60, to 130 and endGatherTime 170:
                // intervalStart is 120, 180 exceeds 170, so to becomes 120.
                long intervalStart = aMegaInterval.getStartTime(to).getTimeInMillis();
                to = aMegaInterval.increment(intervalStart, 1);

                // If the next interval boundary is past the last gathering end time
                // start with previous gather time.
                if (to > endGatherTime)
                {
                    to = intervalStart;
                }
            }

            // The number of rows still wanted from pre-V8, never negative. E.g. a limit of 10 with
            // 4 V8 rows gives 6, and a limit of 0 gives 0.
            int reqMaxResults = Math.max(aMaxResults - inital_bases_len, 0);
            if (aSummarizeFlag)
            {
                // hack: allow end that matches start
                to --;
            }

            // Start and end are put back in the caller's orientation with backwards, and
            // getVecByTimePreV8 orders them again itself. Zero completion and extension are passed
            // as false here; prepareResults later receives aCompleteWithZerosFlag for the merged
            // result.
            pre8Bases = getVecByTimePreV8(rdbKeys, aMegaInterval,
                                          aSummarizeFlag, backwards ? from : to,
                                          backwards ? to : from, reqMaxResults,
                                          false, false);
        }

        // If at least one of the data pieces isn't here, then manipulate the result
        boolean is_v8_blank = BaseUtil.isBlank(v8Bases);
        boolean is_pre8_blank = BaseUtil.isBlank(pre8Bases);
        RDBBase[] finalResults;

        // When both sources are blank, a new empty array is returned directly, so prepareResults
        // and its zero completion are not applied in this case.
        if (is_v8_blank && is_pre8_blank)
        {
            return new RDBBase[0];
        }
        else if (!is_v8_blank && is_pre8_blank) 
        {
            // Only one source has data, so it alone goes to prepareArray with the direction and
            // the limit.
            finalResults = prepareArray(v8Bases, backwards, aMaxResults);
        }
        else if (!is_pre8_blank && is_v8_blank) 
        {
            finalResults = prepareArray(pre8Bases, backwards, aMaxResults);
        }
        else 
        {
            // pre8 and v8 is not blank 

            if (aSummarizeFlag)
            {
                // combine v8Bases[0] and pre8Bases[0]
                // Note: expects that resulting fields are the same, so
                //       addCustomRDBFields does not throw an error
                RDBBase base = v8Bases[0];
                // Both summaries are combined into v8Bases[0] in place. Its interval is then set
                // to [from, requestedTo), which removes the clamping done for the pre-V8 query
                // from the reported range.
                base.addCustomRDBFields(pre8Bases[0]);

                // adjust the boundary to the requested interval
                base.updateInterval(from, requestedTo); 

                finalResults = new RDBBase[1];
                finalResults[0] = base;
            }
            else 
            {
                // Unsummarized rows from both sources are joined by mergeList before prepareArray
                // applies the direction and the limit.
                finalResults = prepareArray(mergeList(v8Bases,pre8Bases),
                                            backwards, aMaxResults);
            }
        }

        // prepareResults gets end before start, and to may already be clamped or decremented by
        // the pre-V8 branch.
        return prepareResults(finalResults, aMegaInterval, aSummarizeFlag,
                              to, from, aMaxResults, aCompleteWithZerosFlag);
    }

    /**
     * Queries the older per-key tables, using the first id's table and entity class for every id.
     * It returns null for no ids or no rows. With a non-gather interval it returns one summary per
     * interval, newest first (an empty array if none); otherwise one query covers the whole range.
     */
    private RDBBase[] getVecByTimePreV8(List<RecordSetID> aRecordSetID, 
                                        MegaInterval aMegaInterval,
                                        boolean aSummarizeFlag,
                                        long aStartTime,
                                        long anEndTime,
                                        int aMaxResults,
                                        boolean aCompleteWithZerosFlag,
                                        boolean anExtendTimeFlag)
        throws APIException
    {
        int ti = BaseUtil.size(aRecordSetID);
        if (ti == 0)
        {
            return null;
        }

        RecordSetID id = aRecordSetID.get(0);
        List<? extends RDBBase> list = null;
        long from, to;

        if (aStartTime<anEndTime) 
        {
            from = aStartTime;
            to = anEndTime;
        }
        else 
        {
            from = anEndTime;
            to = aStartTime;
        }

        // Fixed to false, so the pre-V8 path never passes the flow-map flag to getReasonableStart.
        boolean flowMapFlag = false;

        // The start is also narrowed when a non-gather interval is given, since the loop below
        // would otherwise step back one interval at a time from to all the way down to zero.
        if (from == 0 && aMaxResults > 0 && (!supportsLimit() || (aMegaInterval != null && aMegaInterval != MegaInterval.getGatherMegaInterval())) && !aSummarizeFlag)
        {
            assert ASSERTIONS_OFF || !aCompleteWithZerosFlag;

            from = getReasonableStart(id._getVecTableName(), id.getRDBKey(),
                                      aMegaInterval, to, aMaxResults,
                                      false, flowMapFlag);
        }

        // Summaries and calls without an interval use the gather interval, which sends them to the
        // single-query branch.
        if (aSummarizeFlag || aMegaInterval == null)
        {
            aMegaInterval = MegaInterval.getGatherMegaInterval();
        }

        assert ASSERTIONS_OFF || !aSummarizeFlag || to > from;

        if (aMegaInterval != MegaInterval.getGatherMegaInterval())
        {
            // Query one interval at a time, walking backwards
            List<RDBBase> results = new ArrayList<RDBBase>();
            // m is the end of the current interval and n lies one increment before it. Each pass
            // queries [n, m) as one summarized row, passing m - 1 as the end. E.g. with increment
            // 60, to 180 and from 60, the passes cover [120,180) and then [60,120), and the loop
            // stops at m = 60.
            long m = to, n = aMegaInterval.increment(m, -1);

            while (m > from)
            {
                // Summarize is true and the limit is 0. With n > 0 and m - 1 > n,
                // computeTimeRangeCase picks case 3, so the SQL is t1 < m - 1 and t1 >= n.
                FetchVecTimeRange st = new FetchVecTimeRange(id._getEntityClass(), id._getVecTableName(),
                                                             aRecordSetID, true, m - 1, n, 0);
                // NOTE: will always just have one result
                SqlConnectionPool.query("Server.DBConfig", st);
                list = st.getResults();
                if (!BaseUtil.isBlank(list))
                {
                    results.add(list.get(0));
                }

                // Steps back one interval. The loop ends once an interval end is no longer after
                // from, so the last interval queried may start before from.
                m = n;
                n = aMegaInterval.increment(n, -1);
            }

            // Returns an empty array, not null, when no interval had rows, unlike the single-query
            // branch.
            return results.toArray(new RDBBase[results.size()]);
        }
        else
        {
            // Select the whole time range at once
            if (aSummarizeFlag)
            {
                // A summary needs no row cap. The end is lowered by one before the query.
                aMaxResults = 0;
                to--;
            }

            // Passes (to, from) as (end, start). A from of 0 makes computeTimeRangeCase pick case
            // 1, a filter on the end only, ordered newest first.
            FetchVecTimeRange st = new FetchVecTimeRange(id._getEntityClass(), id._getVecTableName(),
                                                         aRecordSetID, aSummarizeFlag, to, from, aMaxResults);
            SqlConnectionPool.query("Server.DBConfig", st);
            list = st.getResults();
        }

        if (BaseUtil.isBlank(list))
        {
            return null;
        }
        else
        {
            RDBBase[] results = list.toArray(new RDBBase[list.size()]);
            return results;
        }
    }


    /**
     * Counts the rows for one key in the window. Summarizing counts rows in the interval's V8
     * table. Otherwise only a non-V8 key is counted, in the pre-V8 table, and a V8 key without
     * summarizing returns 0. Null bounds mean open ends.
     */
    @Override
    public long getVecSize(String aTableName,
                           String anRDBKey,
                           MegaInterval aMegaInterval,
                           Long anEndTime,
                           Long aStartTime,
                           boolean aSummarizingFlag,
                           boolean flowMapFlag
                           )
        throws APIException
    {
        long count;

        if (!SqlConnectionPool.isConnected("Server.DBConfig"))
        {
            throw new APIException(SqlMessages.FAILED_TO_GET_DB_CONNECTION);
        }

        count = 0; // might be pre_v8 only request

        if (aSummarizingFlag)
        {
            // Arguments go end before start, matching the constructor; the flow-map flag picks the
            // mapped table name.
            SqlSelectCountVecRowsV8 st = new  SqlSelectCountVecRowsV8(aTableName,
                                                                      anRDBKey,
                                                                      aMegaInterval,
                                                                      anEndTime,
                                                                      aStartTime,
                                                                      flowMapFlag
                                                                     );
            SqlConnectionPool.query("Server.DBConfig", st);
            count = st.getResult();
        }
        else if (!isV8RDBKey(anRDBKey))
        {
            SqlSelectCountVecRows st2 = new  SqlSelectCountVecRows(aTableName,
                                                                   anRDBKey,
                                                                   anEndTime,
                                                                   aStartTime);
            SqlConnectionPool.query("Server.DBConfig", st2);
            count = st2.getResult();
        }

        // A negative count is reported with the same message as a failed connection.
        if (count < 0)
        {
            throw new APIException(SqlMessages.FAILED_TO_GET_DB_CONNECTION);
        }

        return count;
    }


    //
    // Time Interval manipulations
    //

    public Date getMaxStartTime(RecordSetID anID,
                                MegaInterval aMI,
                                long aStart,
                                long anEnd,
                                ClockProfile.Cache aProfiler)
        throws APIException
    {
        // Run as a transaction through update. SqlGetMaxStartTime returns the latest interval
        // start in the range from the V8 tables, or from the pre-V8 tables as a fallback, and null
        // when neither has one.
        SqlGetMaxStartTime st = new SqlGetMaxStartTime(anID, aMI, aStart, anEnd, aProfiler);
        SqlConnectionPool.update("Server.DBConfig", st);
        return st.getResult();
    }

    public TimeInterval getMinVecTime(String aTableName,
                                      String anRDBKey,
                                      MegaInterval aMegaInterval,
                                      boolean flowMapFlag)
        throws APIException
    {
        // The result stays null when the query returns no row, since it is set only in
        // extractResult.
        SqlGetMinVecTime st = new SqlGetMinVecTime(aTableName, anRDBKey, aMegaInterval, flowMapFlag);
        SqlConnectionPool.query("Server.DBConfig", st);
        return st.getResult();
    }

    /**
     * Returns the interval of the newest gather-time record. It returns null when disconnected,
     * when there is no gather record set, for an unsummarized request on a V8 key, or when no row
     * is found. The summary flag picks the V8 or the pre-V8 table for "gathertime_vec".
     */
    public TimeInterval getLastGatherTime(MegaInterval aMI,
                                          boolean aSummaryFlag)
        throws APIException
    {
        if (!SqlConnectionPool.isConnected("Server.DBConfig"))
        {
            return null;
        }

        // check if we have a stats key
        RecordSetID rsid = PersistenceMapperFactory.getGatherRecordSetID();
        if (rsid == null)
        {
            // no keys means we have no data
            return null;
        }

        String rdbKey = rsid.getRDBKey();
        boolean isV6GatherRequest = !aSummaryFlag && isV8RDBKey(rdbKey);

        if (isV6GatherRequest)
        {
            return null;
        }

        int maxResults = 1;

        // The upper bound is the end of the gather interval containing now. Both queries below
        // pass summarize false and a limit of 1, and both return unsummarized rows newest first.
        long to = MegaInterval.getGatherMegaInterval().getEndTime(System.currentTimeMillis()).getTimeInMillis();

        long from = 0;
        // Without a database-side limit, the start is narrowed so the query reads only about one
        // row's worth of history. With a limit, from stays 0, an open start.
        if (!supportsLimit())
        {
            from = PersistenceMapperFactory.current().getReasonableStart(rsid._getVecTableName(), rsid.getRDBKey(),
                                                                         aMI, to, 1,
                                                                         aSummaryFlag,
                                                                         rsid._getIsFlowMap());
        }


        List<? extends RDBBase> si;

        if (aSummaryFlag)
        {
            FetchVecTimeRangeV8 st1 = new FetchVecTimeRangeV8(itsGatherTimeClass,
                                                              "gathertime_vec",
                                                              Collections.singletonList(rsid),
                                                              false, to, from,
                                                              maxResults, aMI, rsid._getIsFlowMap());
            SqlConnectionPool.query("Server.DBConfig", st1);
            si = st1.getResults();
        }
        else
        {
            FetchVecTimeRange st2 = new FetchVecTimeRange(itsGatherTimeClass,
                                                          "gathertime_vec",
                                                          Collections.singletonList(rsid),
                                                          false, to, from,
                                                          maxResults);
            SqlConnectionPool.query("Server.DBConfig", st2);
            si = st2.getResults();
        }

        if (BaseUtil.isBlank(si))
        {
            return null;
        }

        // prepareArray is called with backwards true and a limit of 1, and the first element's
        // interval is returned. si is non-blank here, so at least one element was passed in.
        RDBBase[] nn = prepareArray(si.toArray(new RDBBase[si.size()]), true, maxResults);
        return nn[0].fetchInterval();
    }

    @Override
    public long getReasonableStart (String aTableName, String anRDBKey, MegaInterval aMegaInterval, long anEndTime,
                                    int aMaxResults, boolean aSummarizing, boolean isFlowMap)
            throws APIException
    {
        // Delegates to the base implementation, passing this mapper as the first argument.
        return super.getReasonableStart(this, aTableName, anRDBKey,
                aMegaInterval, anEndTime, aMaxResults, aSummarizing, isFlowMap);
    }


    //
    // Persist statistics
    //

    @Override
    public <G extends RDBBase, T extends RDBBase> void persistStatistics(StatisticPersistor<G, T> aSP, StatsCacheCollection<G, T> aStatsCacheCollection)
        throws APIException
    {
        // Persistence is delegated to the persistor's internal methods; this mapper issues no SQL
        // of its own for this call or the next two.
        aSP.persistStatsInternal(aStatsCacheCollection);
    }        

    @Override
    public <G extends RDBBase, T extends RDBBase> void persistGatherTimes(StatisticPersistor<G, T> aSP, List<G> aGatherTimes)
        throws APIException
    {
        aSP.persistGatherTimesInternal(aGatherTimes);
    }

    @Override
    public void cleanFailedGathers(long anUpdateTime,
                                   boolean aNewestFailFlag)
        throws APIException
    {
        StatisticPersistor.cleanFailedGatherInternal(anUpdateTime, aNewestFailFlag);
    }        

    //
    // Import stats history
    //

    @Override
    public void importStats(StatsHistoryThread aThread)
        throws APIException
    {
        // Loads a history thread's map of vector id to record list into a fresh
        // StatsCacheCollection and persists it. For the gather table the lists become gather
        // points instead of statistics. A null map returns before anything is created.
        String t = aThread.getTableName() ; 
        // Exact, case-sensitive match; any other table name is handled as a statistics table.
        boolean isGath = t.equals("act_gather");
        @SuppressWarnings("unchecked")
        Map<String, Object> records = (Map) aThread.getStats();
        if (records == null)
        {
            return;
        }

        StatsCacheCollection<RDBBase, RDBBase> scc = new StatsCacheCollection<RDBBase, RDBBase>("Import_" + t, false, null);
        Set<Map.Entry<String, Object>> eset = records.entrySet();
        Iterator<Map.Entry<String, Object>> it = eset.iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Object> en = it.next();
            String vectorId = en.getKey();
            @SuppressWarnings("unchecked")
            List<RDBBase> var = (List<RDBBase>) en.getValue();

            if (isGath)
            {
                scc.setGatherPoints(var);
            }
            else
            {
                scc.setStatsList(var, vectorId, t, false);
            }
        }

        StatisticPersistor<RDBBase, RDBBase> sp = new StatisticPersistor<RDBBase, RDBBase>(scc.getGatherPoints());
        sp.persistStats(scc, true);


        if (isGath)
        {
            // Gather times are saved only after the gather records have been persisted, and only
            // for the gather table.
            MegaInterval.saveGatherTimes(true);
        }
    }


    @Override
    public void exportStats(long aStart, long aEnd,
                            String aTable,
                            PrintWriter anOutput)
        throws APIException
    {
        // Streams each matching row to the writer as a history line through AllVecToHistoryV8.
        // Nothing is returned, and the writer is not closed here.
        SqlConnectionPool.query("Server.DBConfig", new AllVecToHistoryV8(aStart, aEnd, aTable, anOutput));
    }

    //
    // RDBMapper Static Helper Classes
    //

    protected static class SqlRollupAllVecStatement extends SqlTxBase
    {
        /**
         * The source interval, the target interval and the [itsStart, itsEnd) range used by
         * execute. execute rolls up three call data tables, inserts one gather-time row, then
         * records the range as the target interval's last start and end, all on the given
         * connection with auto-commit off.
         */
        protected MegaInterval itsFromMega;
        protected MegaInterval itsToMega;
        protected long itsStart;
        protected long itsEnd;

        public SqlRollupAllVecStatement(MegaInterval fromMega,
                                        MegaInterval toMega,
                                        long start,
                                        long end)
        {
            itsFromMega = fromMega;
            itsToMega = toMega;
            itsStart = start;
            itsEnd = end;
        }

        public void execute(SqlConnection aConnection)
            throws SQLException, APIException
        {
            Date startDate = new Date(itsStart);
            Date endDate = new Date(itsEnd);
            Object[] params = {startDate, endDate};
            Log.log(SqlMessages.STATS_ROLLUP_STARTED, params);

            // Auto-commit is turned off so that the three rollups and the gather-time insert are
            // part of one transaction on this connection.
            aConnection.setAutoCommit(false);

            // The call data vectors.
            //
            new SqlVecRollupStatement("lgoc_down_vec", itsFromMega, itsToMega, itsStart, itsEnd).execute(aConnection);
            new SqlVecRollupStatement("subn_down_vec", itsFromMega, itsToMega, itsStart, itsEnd).execute(aConnection);
            new SqlVecRollupStatement("dmsd_vec", itsFromMega, itsToMega, itsStart, itsEnd).execute(aConnection);

            // Now the gather time vector.
            //
            RDBBase gatherTimeVecItem = BaseUtil.newInstance(itsGatherTimeClass);

            // The gather-time row spans exactly the rolled-up range and uses the stats key as its
            // own key.
            gatherTimeVecItem.updateInterval (itsStart, itsEnd);
            gatherTimeVecItem.setRDBKey(StatisticPersistor.getStatsKey());

            RecordSetID recordSetID = PersistenceMapperFactory.getGatherRecordSetID();
            // Inserted into the gather record set's table as mapped for the target interval, with
            // the record set key as vector_id.
            new SqlInsertVecItemStatement(gatherTimeVecItem, recordSetID._getVecTableName(), recordSetID.getRDBKey(), itsToMega, false).execute(aConnection);

            // The target interval's last start and end are updated only after every insert has
            // returned, since an exception leaves this method earlier.
            itsToMega.setLastStartTime(itsStart);
            itsToMega.setLastEndTime(itsEnd);

            Log.log(SqlMessages.STATS_ROLLUP_COMPLETED, params);
        }
    }

    /**
     * Writes a StatsCacheCollection on one connection with auto-commit off. For each table it
     * batch-inserts every record of every vector, then it inserts each gather point into the
     * gather record set's table for the gather interval. Records with a blank key are given the
     * stats key first.
     */
    protected static class SqlPersistStatisticsTx<G extends RDBBase, T extends RDBBase> extends SqlTxBase
    {
        protected StatsCacheCollection<G, T> itsStatsCache;
        protected RDBBase itsGatherTime;

        public SqlPersistStatisticsTx(StatsCacheCollection<G, T> aStatsCache)
        {
            itsStatsCache = aStatsCache;
        }

        public void execute(SqlConnection aConnection)
            throws SQLException, APIException
        {
            aConnection.setAutoCommit(false);

            // A batch size of 0 means one batch per table: the batch is created with capacity
            // 10000 and is executed only once, after the table's last record.
            int batchMax = CommonSettings.STATISTIC_INSERT_BATCH_MAX_SIZE._getValue();
            boolean log = CommonSettings.LOG_STATISTIC_PERSISTENCE_DETAILS.isTrue();

            if (log)
            {
                StringBuilder str = new StringBuilder(100);
                str.append("Persisting ").append(itsStatsCache.getDisplayName());
                str.append(" statistics (batch size ").append(batchMax).append(")\n");
                Log.forceDebug(SqlMessages.CATALOG, str.toString());
            }

            String vecTableNames[] = itsStatsCache.getTableIDArray();
            int vs = BaseUtil.size(vecTableNames);
            for (int i = 0; i < vs; i++)
            {
                long batchStart = System.currentTimeMillis();
                int batches = 0;
                int records = 0;

                String vecTableName = vecTableNames[i];
                Record.SqlField[] fields = StatisticRecord.getFields(vecTableName);

                SqlInsertRecordBatch batch = new SqlInsertRecordBatch(vecTableName, fields, 
                                                                      batchMax == 0 ? 10000 : batchMax, 
                                                                      CommonSettings.STATISTIC_INSERT_BATCH_INSERT_QUERY_TIMEOUT._getValue());
                StatsCacheCollection.StatsCacheForTable tablestats = itsStatsCache.getStatsCacheFor(vecTableName);
                String vectorIDs[] = tablestats.getVectorIDArray(); // table vectors
                int vclen = BaseUtil.size(vectorIDs);
                int cnt = 0;
                for (int j = 0; j < vclen; j++)
                {
                    String vectorID = vectorIDs[j];
                    RDBBase list[] = tablestats.getStatsArrayFor(vectorID);
                    int listlen = BaseUtil.size(list);
                    for (int k = 0; k < listlen; k++)
                    {
                        RDBBase item = list[k];
                        // A record with a blank key gets the stats key, and the change is made on
                        // the cached record itself.
                        if (BaseUtil.isBlank(item.getRDBKey()))
                        {
                            item.setRDBKey(StatisticPersistor.getStatsKey());
                        }
                        batch.add(new StatisticRecord.StatisticsBatchInsertItem(vectorID, list[k]));
                        cnt++;
                        records++;
                        // cnt counts rows in the current batch and records counts the table total.
                        // E.g. with batchMax 500 and 1200 rows, the batch is executed at 500 and
                        // at 1000, and the remaining 200 go in the final execute.
                        if (batchMax != 0 && cnt == batchMax)
                        {
                            batches++;
                            batch.execute(aConnection);
                            batch.reset(batchMax);
                            cnt = 0;
                        }
                    }
                }

                // Executes the partial batch. Without this step, the rows after the last full
                // batch of each table would not be written.
                if (cnt > 0)
                {
                    batches++;
                    batch.execute(aConnection);
                }

                if (log && batches > 0)
                {
                    StringBuilder str = new StringBuilder(100);
                    long time = System.currentTimeMillis() - batchStart;
                    // batches > 0 is checked above, so the average never divides by zero. E.g. 3
                    // batches in 90 ms give an average of 30.
                    long batchAvg = time / batches;
                    str.append(vecTableName).append(": ").append(batches).
                        append(" batch").append(batches == 1 ? "" : "es").
                        append(", ").append(records).append(" records, ").
                        append("time: ").append(time).append(" ms (avg batch time: ").
                        append(batchAvg).append(")\n");
                    Log.forceDebug(SqlMessages.CATALOG, str.toString());
                }
            }

            // Now update the gather time vectors.
            List<G> gatherTimes = itsStatsCache.getGatherPoints();
            int size = BaseUtil.size(gatherTimes);

            // Each gather point is inserted separately after all statistics tables, into the
            // gather record set's table mapped for the gather interval.
            RecordSetID gatherRecordSetID = PersistenceMapperFactory.getGatherRecordSetID();
            for (int i = 0; i < size; ++i)
            {
                RDBBase gatherTimeItem = gatherTimes.get(i);
                if (BaseUtil.isBlank(gatherTimeItem.getRDBKey()))
                {
                    gatherTimeItem.setRDBKey(StatisticPersistor.getStatsKey());
                }
                new SqlInsertVecItemStatement(gatherTimeItem,
                                              gatherRecordSetID._getVecTableName(),
                                              gatherRecordSetID.getRDBKey(),
                                              MegaInterval.getGatherMegaInterval(),
                                              false).execute(aConnection);
            }
        }

    }

    /**
     * Prepared-statement key for SqlInsertVecItemStatement, built from the mapped table name
     * alone.
     */
    protected static class InsertVecItemHashKey extends HashKeyBase
    {
        public InsertVecItemHashKey(final String aTableName)
        {
            super(aTableName);
        }
    }

    /**
     * Inserts one record into an interval's stats table. pk is the record's own key, vector_id the
     * record set key, rollupType comes from the interval, and the record's own fields follow.
     */
    protected static class SqlInsertVecItemStatement extends SqlPreparedStatement
    {
        protected RDBBase itsItem;
        protected String itsTableName;
        protected String itsRecordSetRDBKey;
        protected String itsRollupType;

        public SqlInsertVecItemStatement(RDBBase anItem, String aTableName, String aKey, MegaInterval aMegaInterval, boolean stats)
        {
            MegaInterval mi = MegaInterval.prepareMegaInterval(aMegaInterval);

            itsItem = anItem;
            // The given table name is mapped through the interval, with the boolean passed to
            // getStatsTableName as in the other callers.
            itsTableName = mi.getStatsTableName(aTableName, stats);
            itsRecordSetRDBKey = aKey;
            itsRollupType = mi.getRollupType();
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            // A new key is built on each call from the mapped table name.
            return new InsertVecItemHashKey(itsTableName);
        }

        protected String getInsertTableName()
            throws APIException
        {
            return itsTableName;
        }

        protected String buildSqlStatementString(DBType dbType)
            throws APIException
        {
            StringBuilder query = new StringBuilder(512);
            synchronized (query)
            {
                // The first three columns and their placeholders are fixed; populate binds them
                // first and then hands the next index to populateRDBStatement for the record's
                // fields.
                query.append("INSERT INTO ").append(itsTableName).append(" (pk,vector_id,rollupType,");
                itsItem.addRDBFields(query, "", "");
                query.append(") VALUES (?,?,?,");
                itsItem.addRDBParameters(query);
                query.append(")");

                return query.toString();
            }
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPS, int anIndex)
            throws SQLException, APIException
        {
            // Binding follows the column order in the SQL text: pk, vector_id, rollupType, then
            // the record's fields.
            aPS.setString(anIndex++, itsItem.itsRDBKey);
            aPS.setString(anIndex++, itsRecordSetRDBKey);
            aPS.setString(anIndex++, itsRollupType);
            return itsItem.populateRDBStatement(aPS, anIndex, aCon.getDBType());
        }

        protected void execute(SqlConnection aCon, SqlStatement.StatementEntry anEntry, PreparedStatement aPS)
            throws SQLException, APIException
        {
            aPS.execute();
        }

    }

    /**
     * INSERT ... SELECT that sums one vector table's rows per vector_id from the source interval's
     * table into the target interval's table, for rows whose start lies in [start, end). When both
     * intervals map to the same table, the source rows are filtered by the source rollup type, so
     * only rows of that type are summed.
     */
    protected static class SqlVecRollupStatement extends SqlPreparedStatement
    {
        protected String itsFromTableName;
        protected String itsToTableName;
        protected String itsFromRollupType;
        protected String itsToRollupType;
        protected long itsEnd;
        protected long itsStart;
        protected RollupVecKey itsHashKey;
        protected boolean itSearchesRollupType;

        public MegaInterval itsFromMega, itsToMega;

        /**
         * Cache key made of the source and target table names. Whether the rollup-type filter is
         * added follows from whether these names are equal, so the key needs no separate flag.
         */
        private static class RollupVecKey extends HashKeyBase
        {
            public String itsFromTableName;
            public String itsToTableName;

            public RollupVecKey(String aFromTableName, String aToTableName)
            {
                itsFromTableName = aFromTableName;
                itsToTableName = aToTableName;
            }

            protected boolean doEquals(HashKeyBase anOther)
            {
                if (super.doEquals(anOther))
                {
                    RollupVecKey other = (RollupVecKey)anOther;
                    return (BaseUtil.equals(itsFromTableName, other.itsFromTableName) &&
                            BaseUtil.equals(itsToTableName, other.itsToTableName));
                }
                return false;
            }

            protected int buildHashCode()
            {
                // Combines the base hash with both names using a factor of 31. Both names must be
                // non-null, or hashCode throws.
                return (31 * (31 * super.buildHashCode() + itsFromTableName.hashCode()) + itsToTableName.hashCode());
            }
        }


        public SqlVecRollupStatement (String aVecTable,
                                      MegaInterval aFromMega,
                                      MegaInterval aToMega,
                                      long aStart, long anEnd)
        {
            // Both intervals are required, the start must be above zero and the end below
            // Long.MAX_VALUE - 1, because the SQL always binds both bounds.
            assert aFromMega != null : "SqlVecRollupStatement: fromMega interval is null";
            assert aToMega != null : "SqlVecRollupStatement: toMega interval is null";
            assert anEnd < Long.MAX_VALUE - 1 : "SqlVecRollupStatement: End time must be specified.";
            assert aStart > 0 : "SqlVecRollupStatement: Start time must be specified.";

            itsFromTableName = aFromMega.getStatsTableName(aVecTable, false);
            itsToTableName = aToMega.getStatsTableName(aVecTable, false);
            itsEnd = anEnd;
            itsStart = aStart;
            itsFromRollupType = aFromMega.getRollupType();
            itsToRollupType = aToMega.getRollupType();

            if (itsFromTableName.equals(itsToTableName))
            {
                itSearchesRollupType = true;
            }

            itsHashKey = new RollupVecKey(itsFromTableName, itsToTableName);
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }


        /**
         * Adds four aggregate columns for one measure: the sums of Sum and SumSquare, the minimum
         * of Min and the maximum of Max. E.g. "CoTime" gives CoTimeSum, CoTimeSumSquare, CoTimeMin
         * and CoTimeMax, in that order.
         */
        private void appendNormBin(StringBuilder query, String fieldName)
        {
            synchronized(query)
            {
                query.append(",SUM(vec.").append(fieldName).append("Sum) AS ").append(fieldName).append("Sum");
                query.append(",SUM(vec.").append(fieldName).append("SumSquare) AS ").append(fieldName).append("SumSquare");
                query.append(",MIN(vec.").append(fieldName).append("Min) AS ").append(fieldName).append("Min");
                query.append(",MAX(vec.").append(fieldName).append("Max) AS ").append(fieldName).append("Max");
            }
        }

        protected String buildSqlStatementString(DBType dbType)
            throws APIException
        {
            // Construct query
            StringBuilder query = new StringBuilder(512);
            // The interval bounds are bound as timestamps and cast in the SELECT list to the
            // database's date type: DATE for Oracle, DATETIME for SQL Server, TIMESTAMP otherwise.
            String fcast = "TIMESTAMP";
            if (dbType == DBType.DB_ORACLE)
            {
                fcast = "DATE";
            }
            else if (dbType == DBType.DB_SQLSERVER)
            {
                fcast = "DATETIME";
            }

            synchronized(query)
            {
                query.append("INSERT INTO ").append(itsToTableName);


                // The INSERT names no columns, so the position of each SELECT item decides its
                // target column. The order must match the target table: pk, vector_id, rollupType,
                // totals, interval bounds, counts, then the six measure groups. MIN(pk) keeps one
                // existing key for each vector.
                query.append(" SELECT MIN(vec.pk) as pk, vec.vector_id as vector_id, ")
                        .append("CAST(? AS CHAR(1)) as rollupType,")

                        .append("SUM(vec.itsTotalCalls) as itsTotalCalls,")
                        .append("SUM(vec.itsTotalFaults) as itsTotalFaults,")
                        .append("SUM(vec.itsTotalSecurityFaults) as itsTotalSecurityFaults,")

        // cast the interval bounds to the database's timestamp type
        .append("CAST(? AS ").append(fcast).append(") as itsIntervalStart,")
        .append("CAST(? AS ").append(fcast).append(") as itsIntervalEnd,")
                        .append("SUM(vec.itsAlarmCount) as itsAlarmCount,")
                        .append("SUM(vec.itsWarningCount) as itsWarningCount,")
                        .append("SUM(vec.itsSLAIncidentCount) as itsSLAIncidentCount");

                appendNormBin(query, "CoTime");
                appendNormBin(query, "RelTime");
                appendNormBin(query, "RespTime");
                appendNormBin(query, "TotByte");
                appendNormBin(query, "TotRec");
                appendNormBin(query, "Value");

                query.append(" FROM ").append(itsFromTableName).append(" vec");
                // Rows are chosen by start time in [start, end); the end time of each row is not
                // checked.
                query.append(" WHERE vec.itsIntervalStart >= ? AND vec.itsIntervalStart < ?");
                if (itSearchesRollupType)
                {
                    query.append(" AND vec.rollupType = ?");
                }
                query.append(" GROUP BY vec.vector_id");

                return query.toString();
            }
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPS, int anIndex)
            throws SQLException, APIException
        {
            Timestamp start = aCon._getTimestamp(itsStart);
            Timestamp end = aCon._getTimestamp(itsEnd);

            // Binding follows the placeholders: target rollup type, start and end for the cast
            // columns, start and end again for the WHERE range, and the source rollup type only
            // when that filter exists. That makes five or six parameters.
            aPS.setString(anIndex++, itsToRollupType);
            aPS.setTimestamp(anIndex++, start);
            aPS.setTimestamp(anIndex++, end);
            aPS.setTimestamp(anIndex++, start);
            aPS.setTimestamp(anIndex++, end);
            if (itSearchesRollupType)
            {
                aPS.setString(anIndex++, itsFromRollupType);
            }
            return anIndex;
        }

        protected void execute(SqlConnection aCon, SqlStatement.StatementEntry anEntry, PreparedStatement aPS)
            throws SQLException, APIException
        {
            aPS.execute();
        }
    }

    /**
     * Prepared-statement key for pre-V8 fetches. Equality covers the table, the summarize flag and
     * the row limit, and subclasses add to it.
     */
    protected static class FetchVecHashKey extends HashKeyBase
    {
        protected String itsTable;
        protected int itsMaxResults;
        protected boolean itIsSummarizing;

        public FetchVecHashKey(String aTable,
                               boolean anIsSummarizing,
                               int aMaxResults)
        {
            itsTable = aTable;
            itIsSummarizing = anIsSummarizing;
            itsMaxResults = aMaxResults;
        }

        public int getMaxResults()
        {
            return itsMaxResults;
        }


        public String getTable()
        {
            return itsTable;
        }

        protected boolean doEquals(HashKeyBase anOther)
        {
            if (super.doEquals(anOther))
            {
                FetchVecHashKey other = (FetchVecHashKey)anOther;
                return (itsMaxResults == other.itsMaxResults
                        && itIsSummarizing == other.itIsSummarizing
                        && BaseUtil.equals(itsTable, other.itsTable));
            }

            return false;
        }

        protected int buildHashCode()
        {
            // Adds the limit and the summarize flag after the table hash. Equal keys get equal
            // hashes because doEquals compares the same fields.
            return (31 * (31 * super.buildHashCode() + itsTable. hashCode())
                    + itsMaxResults
                    + (itIsSummarizing ? 1 : 0));
        }
    }


    /**
     * Selects rows of the stats table that the interval maps to, for a list of vector keys: single
     * rows newest first, or one aggregated row when summarizing. Bounds of -1 are open. One case
     * number, built from the bounds, the rollup type and the table, drives the SQL text and the
     * binding order.
     */
    protected static class FetchVecTimeRangeV8 extends SqlSelectStatement
    {
        protected Class<? extends RDBBase> itsClass;
        protected List<String> itsRDBKeys;
        protected FetchVecKeyV8 itsHashKey;
        protected long itsEnd;
        protected long itsStart;
        protected List<RDBBase> itsResults;

        /**
         * Cache key holding every input that changes the SQL text: table, summarize flag, limit,
         * rollup type, case and key count. The key count matters because the IN list has one
         * placeholder per key.
         */
        private static class FetchVecKeyV8 extends HashKeyBase
        {
            public String itsTableName;
            public boolean itIsSummarizing;
            public int itsMaxResults;
            public String itsRollupType;
            public int itsCase;
            public int itsKeysSize;

            public FetchVecKeyV8(String aTableName, boolean anIsSummarizing, int aMaxResults, String aRollupType, int aCase, int aKeysSize)
            {
                itsTableName = aTableName;
                itIsSummarizing = anIsSummarizing;
                itsMaxResults = aMaxResults;
                itsRollupType = aRollupType;
                itsCase = aCase;
                itsKeysSize = aKeysSize;
            }

            protected boolean doEquals(HashKeyBase anOther)
            {
                if (super.doEquals(anOther))
                {
                    FetchVecKeyV8 other = (FetchVecKeyV8) anOther;

                    return itsMaxResults == other.itsMaxResults
                           && itIsSummarizing == other.itIsSummarizing
                           && BaseUtil.equals(itsTableName, other.itsTableName)
                           && BaseUtil.equals(itsRollupType, other.itsRollupType)
                           && itsCase == other.itsCase
                           && itsKeysSize == other.itsKeysSize;
                }

                return false;
            }

            protected int buildHashCode()
            {
                super.buildHashCode();

                // Weights keep the small fields apart. E.g. limit 1, summarize off, case 11 and
                // one key add 1000000 + 0 + 11000 + 1 = 1011001 to the name-based part. Collisions
                // only cost extra doEquals calls, which compare every field.
                return (31 * (31 * itsTableName.hashCode()) + itsRollupType.hashCode() +
                        1000000*itsMaxResults +
                        10000*(itIsSummarizing ? 1 : 0) + 1000*itsCase + itsKeysSize);
            }

        }

        public FetchVecTimeRangeV8(Class<? extends RDBBase> aClass,
                                   String aTable,
                                   List<RecordSetID> aRDBKey,
                                   boolean anIsSummarizing,
                                   long anEnd,
                                   long aStart,
                                   int aMaxResults,
                                   MegaInterval aMegaInterval,
                                   boolean flowMapFlag
                                   )
        {
            // An end of Long.MAX_VALUE and a start of zero or less both become -1, meaning no
            // bound. E.g. start 0 gives -1, so computeV8TimeRangeCase leaves bit 0 clear and no
            // start placeholder is generated.
            itsEnd = anEnd < Long.MAX_VALUE ? anEnd : -1;
            itsStart = aStart > 0 ? aStart : -1;
            itsClass = aClass;

            int ti = aRDBKey.size();
            itsRDBKeys = new ArrayList<String>(ti);
            for (int i = 0; i < ti; i++)
            {
                RecordSetID id = aRDBKey.get(i);
                // Only the string keys are kept; the list's size also becomes part of the cache
                // key.
                itsRDBKeys.add(id.getRDBKey());
            }

            MegaInterval mi = MegaInterval.prepareMegaInterval(aMegaInterval);
            String rollupType = mi.getRollupType();
            String v8TableName = mi.getStatsTableName(aTable, flowMapFlag);
            assert v8TableName != null : "FetchVecTimeRangeV8: unexpected table name " + aTable;

            // rollupType.charAt(0) requires a non-empty rollup type. The case depends on which
            // bounds are present, so later code must use itsStart and itsEnd, not the raw
            // arguments.
            int ca = computeV8TimeRangeCase(itsStart, itsEnd,
                                            rollupType.charAt(0),
                                            v8TableName);

            itsHashKey = new FetchVecKeyV8(v8TableName, anIsSummarizing,
                                           aMaxResults, rollupType, ca, ti);
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public List<RDBBase> getResults()
        {
            return itsResults;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            // A new instance of the result class supplies the column list for the SELECT.
            RDBBase instance = BaseUtil.newInstance(itsClass);
            StringBuilder str = new StringBuilder(1024);
            synchronized (str)
            {
                writeFields(str, instance);
                aParts.setFields(str.toString());
            }
            aParts.setFromClause(computeV8FromPart(itsHashKey.itsTableName));

            String tmp = computeV8WhereClause(itsHashKey.itsTableName,
                                              itsHashKey.itsCase,
                                              itsHashKey.itsKeysSize);

            aParts.setWhereClause(tmp);

            // Unsummarized rows come back newest first. A summary gets no ORDER BY because the
            // aggregate query has no GROUP BY.
            if (!itsHashKey.itIsSummarizing)
            {
                aParts.setOrderByClause("vec.itsIntervalStart desc");
            }
        }

        public void writeFields(StringBuilder aBuilder, RDBBase anInstance)
            throws APIException
        {
            // Summaries select MIN(pk) as the key column, followed by the compounded fields; rows
            // select pk, followed by the plain fields. In both cases the first column becomes the
            // result's key in extractResult.
            if (itsHashKey.itIsSummarizing)
            {
                aBuilder.append("MIN(vec.pk) as FirstRecord,");
                anInstance.addRDBCompoundedFields(aBuilder, "vec.", "");
            }
            else
            {
                aBuilder.append("vec.pk, ");
                anInstance.addRDBFields(aBuilder, "vec.", "");
            }
        }

        public Object[] getExtraCompoundRDBParams()
        {
            // The bounds go to readCustomCompoundRDBFields as Long values, end first, then start,
            // with null for an open bound.
            Long end = (itsEnd > 0) ? new Long(itsEnd) : null;
            Long start = (itsStart > 0) ? new Long(itsStart) : null;
            return new Object[] {end, start};
        }

        public int getMaxResults()
        {
            return itsHashKey.itsMaxResults;
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            // populateV8WhereClause mirrors computeV8WhereClause for the same case and key count,
            // so the bound values fill the placeholders in the order the SQL text lists them.
            return populateV8WhereClause(aCon, aPreparedStatement, anIndex,
                                         itsHashKey.itsCase,
                                         itsStart, itsEnd,
                                         itsHashKey.itsRollupType, itsRDBKeys);
        }

        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            // The list is created on the first row, so getResults returns null when the query
            // matched nothing; callers test it with BaseUtil.isBlank.
            if (itsResults == null)
            {
                itsResults = new ArrayList<RDBBase>();
            }

            RDBBase result = BaseUtil.newInstance(itsClass);
            if (itsHashKey.itIsSummarizing)
            {
                result.setRDBKey(aResultSet.getString(anIndex++));
            }
            else
            {
                result.setRDBKey(aResultSet.getString(anIndex++));
            }

            if (itsHashKey.itIsSummarizing)
            {
                result.readCustomCompoundRDBFields(aResultSet, anIndex, getExtraCompoundRDBParams());
            }
            else
            {
                result.readCustomRDBFields(aResultSet, anIndex);
            }

            itsResults.add(result);
        }

        public String getDetails (SqlStatement.StatementEntry anEntry)
        {
            StringBuilder details = new StringBuilder(100);
            details.append(computeV8TimeRangeString(itsStart, itsEnd, true)); // uniquely identify the return set
            details.append(", MaxResults: ").append(itsHashKey.itsMaxResults);

            return details.toString();
        }

    }

    /**
     * Base class for pre-V8 fetches that join a vector table (vec) with the item table (itm) on
     * itm.pk = vec.fk_item. Each id's key is parsed as a Long at construction, so a non-numeric
     * key throws NumberFormatException there.
     */
    protected abstract static class FetchVecRange extends SqlSelectStatement
    {
        protected Class<? extends RDBBase> itsClass;
        protected List<Long> itsRDBKeys;
        protected int itsRDBKeysSize;
        protected FetchVecHashKey itsHashKey;
        protected List<RDBBase> itsResults;

        public FetchVecRange(Class<? extends RDBBase> aClass, FetchVecHashKey aHashKey, List<RecordSetID> aRDBKey)
        {
            itsClass = aClass;

            itsRDBKeysSize = aRDBKey.size();
            itsRDBKeys = new ArrayList<Long>(itsRDBKeysSize);
            for (int i = 0; i < itsRDBKeysSize; i++)
            {
                itsRDBKeys.add(new Long(aRDBKey.get(i).getRDBKey()));
            }
            itsHashKey = aHashKey;
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public List<RDBBase> getResults()
        {
            return itsResults;
        }

        protected String buildSqlStatementString(DBType dbType)
            throws APIException
        {
            String result = null;

            // Oracle gets a custom string only when a row limit is set; otherwise
            // buildOracleSqlStatementString returns null and the generic builder is used.
            if (dbType == DBType.DB_ORACLE)
            {
                result = buildOracleSqlStatementString();
            }

            if (result == null)
            {
                result = super.buildSqlStatementString(dbType);
            }

            return result;
        }

        protected String buildOracleSqlStatementString()
            throws APIException
        {
            // Oracle limits the result count with ROWNUM in a nested query
            int maxResults = getMaxResults();

            // to is fixed at 1, so f1 = 1 + maxResults and ROWNUM < f1 keeps exactly maxResults
            // rows. E.g. maxResults 5 gives ROWNUM < 6, rows 1 to 5. Without a limit f1 stays -1
            // and null is returned.
            int to = 1;
            int f1 = -1;
            if (maxResults > 0)
            {
                f1 = to + maxResults;
            }

            boolean special = f1 >= 1;

            if (!special)
            {
                return null;
            }

            StringBuilder call = new StringBuilder(256);
            synchronized (call)
            {
                RDBBase instance = BaseUtil.newInstance(itsClass);

                call.append("SELECT ");
                String prefix = getPrefixFields();
                if (prefix != null)
                {
                    call.append(prefix);
                }
                writeFields(call, instance);
                call.append(" FROM ");

                // The inner query orders the vector table alone, and the middle one applies ROWNUM
                // to that ordered set, so the limit keeps the first rows in order. The outer query
                // then joins the limited rows with the item table and orders again.
                call.append("(");

                {
                    call.append(" SELECT * FROM ");

                    call.append("(");

                    {
                        call.append("  SELECT ");
                        call.append(getInnerOracleColumnNames()); // comes from subclasses
                        call.append("  FROM ");
                        call.append(itsHashKey.getTable());

                        call.append(" vec ");
                        call.append(" WHERE ");
                        call.append(getWhereClause());

                        String orderBy = getOrderBy();
                        if (!BaseUtil.isBlank(orderBy))
                        {
                            call.append(" ORDER BY ");
                            call.append(orderBy);
                        }
                        call.append(" )");
                    }

                    call.append("WHERE ");

                    if (f1 >= 1)
                    {
                        call.append(" ROWNUM < ");
                        call.append(f1);
                    }


                    call.append(")");
                }

                call.append(" vec, ");
                call.append(instance.fetchRDBTable());
                call.append(" itm ");

                call.append(" WHERE ");
                call.append(getJoinClause());

                String orderBy = getOrderBy();
                if (!BaseUtil.isBlank(orderBy))
                {
                    call.append(" ORDER BY ");
                    call.append(orderBy);
                }
            }

            return call.toString();
        }

        protected abstract String getInnerOracleColumnNames();

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            RDBBase instance = BaseUtil.newInstance(itsClass);
            StringBuilder str = new StringBuilder(1024);
            synchronized (str)
            {
                writeFields(str, instance);
                aParts.setFields(str.toString());
            }

            // Generic path: both tables appear in FROM, and setWhereClause adds the join condition
            // to the WHERE clause.
            StringBuilder fromClause = new StringBuilder(32);
            synchronized (fromClause)
            {
                fromClause.append(itsHashKey.getTable()).append(" vec, ").
                        append(instance.fetchRDBTable()).append(" itm ");
                aParts.setFromClause(fromClause.toString());
            }
            setWhereClause(aParts);
        }

        public void writeFields(StringBuilder aBuilder, RDBBase anInstance)
            throws APIException
        {
            StringBuilder fields = new StringBuilder(512);

            // Summaries select a row count, the first and last fk_id and the compounded item
            // fields; rows select fk_item and the plain item fields. extractResult reads them in
            // this order.
            if (itsHashKey.itIsSummarizing)
            {
                fields.append("count(*) as RecordCount,");
                fields.append("MIN(vec.fk_id) as FirstRecord,");
                fields.append("MAX(vec.fk_id) as LastRecord");
                fields.append(", ");
                anInstance.addRDBCompoundedFields(fields, "itm.", "");
            }
            else
            {
                fields.append("vec.fk_item ");
                fields.append(", ");
                anInstance.addRDBFields(fields, "itm.", "");
            }

            // For the gather-time class, the interval column names are replaced with the gather
            // column names by a text replace over the whole field list.
            if (itsClass == itsGatherTimeClass)
            {
                String tmp = fields.toString();
                fields = new StringBuilder(tmp.replaceAll("itsIntervalStart", "itsGatherStart").replaceAll("itsIntervalEnd", "itsGatherEnd"));
            }

            aBuilder.append(fields);
        }

        public Object[] getExtraCompoundRDBParams()
        {
            return null;
        }

        protected void setWhereClause(ISqlSelectBuilder.ISelectParts aParts)
        {
            String whereClause = getWhereClause();
            String joinClause = getJoinClause();
            // Joins the subclass filter and the join condition with "and", or uses whichever is
            // non-blank. The order-by is set even when it is blank.
            if (!BaseUtil.isBlank(whereClause) && !BaseUtil.isBlank(joinClause))
            {
                aParts.setWhereClause(whereClause + " and " + joinClause);
            }
            else if (!BaseUtil.isBlank(whereClause))
            {
                aParts.setWhereClause(whereClause);
            }
            else if (!BaseUtil.isBlank(joinClause))
            {
                aParts.setWhereClause(joinClause);
            }

            aParts.setOrderByClause(getOrderBy());
        }

        protected String getWhereClause()
        {
            return "";
        }

        protected String getJoinClause()
        {
            StringBuilder builder = new StringBuilder(50);
            builder.append("itm.pk=vec.fk_item");
            return builder.toString();
        }

        protected String getOrderBy()
        {
            return "";
        }

        public int getMaxResults()
        {
            return itsHashKey.getMaxResults();
        }

        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            if (itsResults == null)
            {
                itsResults = new ArrayList<RDBBase>();
            }

            RDBBase result = BaseUtil.newInstance(itsClass);

            Long instant = -1L;
            if (itsHashKey.itIsSummarizing)
            {
                // Summaries build the key from the first and last fk_id, e.g. "17-42"; rows use
                // fk_item as a decimal string.
                anIndex++; // skip RecordCount

                // Just grab everything as text - that way we fit both ints and longs
                String tmp1 = aResultSet.getString(anIndex++);
                String tmp2 = aResultSet.getString(anIndex++);
                result.setRDBKey(tmp1 + "-" + tmp2);
            }
            else
            {
                result.setRDBKey (Long.toString(aResultSet.getLong(anIndex++)));
            }

            if (itsHashKey.itIsSummarizing)
            {
                result.readCustomCompoundRDBFields(aResultSet, anIndex, getExtraCompoundRDBParams());
            }
            else
            {
                result.readCustomRDBFields(aResultSet, anIndex);
            }

            itsResults.add(result);
        }
    }

    /**
     * Adds the time-range case to the key, because each case produces a different where clause and
     * order.
     */
    protected static class FetchVecTimeHashKey extends FetchVecHashKey
    {
        protected int itsCase;
        public FetchVecTimeHashKey(String aTable, boolean anIsSummarizing, int aMaxResults, int aCase)
        {
            super(aTable, anIsSummarizing, aMaxResults);
            itsCase = aCase;
        }

        public int getCase()
        {
            return itsCase;
        }

        protected boolean doEquals(HashKeyBase anOther)
        {
            if (super.doEquals(anOther))
            {
                FetchVecTimeHashKey other = (FetchVecTimeHashKey) anOther;
                return itsCase == other.itsCase;
            }
            return false;
        }

        protected int buildHashCode()
        {
            return (31 * super.buildHashCode() + itsCase);
        }
    }

    /**
     * Classifies a pre-V8 range given end, then start: 1 for a start of 0, 2 for a start of
     * Long.MAX_VALUE, 3 when the end is after the start, 4 when it is before, 5 when they are
     * equal. The tests run in this order, so a start of 0 decides the case first. E.g. (end 100,
     * start 0) gives 1, (100, 40) gives 3 and (40, 100) gives 4.
     */
    protected static int computeTimeRangeCase(long anEnd, long aStart)
    {
        if (aStart == 0)
        {
            return 1;
        }

        if (aStart == Long.MAX_VALUE)
        {
            return 2;
        }

        if (anEnd>aStart)
        {
            return 3;
        }

        if (anEnd<aStart)
        {
            return 4;
        }

        if (anEnd == aStart)
        {
            return 5;
        }

        throw new NullPointerException("Unexpected Case");
    }


    /**
     * Packs the bounds and the layout into one int: bit 0 for a start, bit 1 for an end, plus 4, 8
     * or 12 for the layout. act_gather adds 4 unless the type is 'g'; other tables add 8 for 'g'
     * or 'h' and 12 otherwise. E.g. both bounds on another table with type 'g' give 1 + 2 + 8 =
     * 11.
     */
    protected static int computeV8TimeRangeCase(long aStart, long anEnd, char aType, String aTableName)
    {
        int v = 0;

        if (aStart > 0)
        {
            v |= 1;
        }

        if (anEnd > 0)
        {
            v |= 2;
        }

        // bits 2-3 select the layout of the where clause
        if (aTableName.equals("act_gather"))
        {
            if (aType != 'g')
            {
                v += 4;
            }
        }
        else 
        {
            if (aType != 'g' && aType != 'h')
            {
                v += 12;
            }
            else
            {
                v += 8;
            }
        }

        return v;
    }

    protected static String computeV8FromPart(String aTableName)
    {
        return aTableName + " vec";
    }

    /**
     * Builds the WHERE text for a case from computeV8TimeRangeCase. The low two bits pick the time
     * filter, the key filter is "=" for one key or an IN list with one placeholder per key, and
     * the layout places the rollup filter: 0 time, rollup, keys; 4 rollup, time, keys; 8 keys,
     * time, none; 12 keys, time, rollup.
     */
    protected static String computeV8WhereClause(String aTableName,
                                                 int aCase,
                                                 int aKeysSize)
    {
        String where = "";

        int tmc = aCase & 0x3;

        int v8Case = aCase & 0xc;

        if (tmc == 1)  // start only
        {
            where = "vec.itsIntervalStart >= ?";
        }
        else if (tmc == 2) // end only
        {
            where = "vec.itsIntervalStart < ?";
        }
        else if (tmc == 3) // start and end
        {
            where = "(vec.itsIntervalStart >= ? AND vec.itsIntervalStart < ?)";
        }

        // extra is empty when there are no bounds, so layouts without a time filter get no stray "
        // AND " where the time part would be.
        String extra = tmc == 0 ? "" : " AND ";

        String vecwhere;

        if (aKeysSize == 1)
        {
            vecwhere = "vec.vector_id = ?";
        }
        else
        {
            // E.g. three keys give "vec.vector_id IN (?,?,?)".
            StringBuilder call = new StringBuilder(20 + aKeysSize * 2);
            call.append("vec.vector_id IN (?");
            for (int u = 1; u < aKeysSize; u++)
            {
                call.append(",?");
            }
            call.append(")");
            vecwhere = call.toString();
        }

        StringBuilder call = new StringBuilder(128 + vecwhere.length());
        synchronized (call)
        {
            if (v8Case == 0)
            {
                call.append(where).append(extra).append("vec.rollupType = ?").append(" AND ");
                call.append(vecwhere);
            }
            else if (v8Case == 4)
            {
                call.append("vec.rollupType = ?").append(extra).append(where).append(" AND ");
                call.append(vecwhere);
            }
            else if (v8Case == 8)
            {
                call.append(vecwhere).append(extra).append(where);
            }
            else if (v8Case == 12)
            {
                call.append(vecwhere).append(extra).append(where).append(" AND ");
                call.append("vec.rollupType = ?");
            }
        }

        return call.toString();
    }

    /**
     * Binds the parameters for computeV8WhereClause with the same case and key count, following
     * its order for each layout, and returns the next free index. Absent bounds are not bound
     * because they have no placeholder. E.g. case 11 with two keys binds key, key, start, end.
     */
    protected static int populateV8WhereClause(SqlConnection aCon,
                                               PreparedStatement aPreparedStatement,
                                               int anIndex,
                                               int aCase,
                                               long aStart,
                                               long anEnd,
                                               String aRollupType,
                                               List<String> anRDBKeys)
        throws SQLException
    {
        int tmc = aCase & 0x3;

        int v8Case = aCase & 0xc;

        Timestamp start = aStart > 0 ? aCon._getTimestamp(aStart) : null;
        Timestamp end = anEnd > 0 ? aCon._getTimestamp(anEnd) : null;

        if (v8Case == 0)
        {
            if (tmc == 1 || tmc == 3)
            {
                aPreparedStatement.setTimestamp(anIndex++, start);
            }
            // tmc >= 2 means bit 1, the end bound, is set, which covers the values 2 and 3.
            if (tmc >= 2)
            {
                aPreparedStatement.setTimestamp(anIndex++, end);
            }
            aPreparedStatement.setString(anIndex++, aRollupType);

            for (int u = 0; u < anRDBKeys.size(); u++)
            {
                aPreparedStatement.setString(anIndex++, anRDBKeys.get(u));
            }
        }
        else if (v8Case == 4)
        {
            aPreparedStatement.setString(anIndex++, aRollupType);

            if (tmc == 1 || tmc == 3)
            {
                aPreparedStatement.setTimestamp(anIndex++, start);
            }
            if (tmc >= 2)
            {
                aPreparedStatement.setTimestamp(anIndex++, end);
            }

            for (int u = 0; u < anRDBKeys.size(); u++)
            {
                aPreparedStatement.setString(anIndex++, anRDBKeys.get(u));
            }
        }
        else if (v8Case == 8 || v8Case == 12)
        {
            for (int u = 0; u < anRDBKeys.size(); u++)
            {
                aPreparedStatement.setString(anIndex++, anRDBKeys.get(u));
            }

            if (tmc == 1 || tmc == 3)
            {
                aPreparedStatement.setTimestamp(anIndex++, start);
            }
            if (tmc >= 2)
            {
                aPreparedStatement.setTimestamp(anIndex++, end);
            }

            if (v8Case == 12)
            {
                aPreparedStatement.setString(anIndex++, aRollupType);
            }
        }

        return anIndex;
    }

    /**
     * Pre-V8 fetch with a time filter on vec.t1. The case from computeTimeRangeCase picks the
     * comparisons, the sort direction and which bounds are bound.
     */
    protected static class FetchVecTimeRange extends FetchVecRange
    {
        protected long itsEnd;
        protected long itsStart;
        protected int itsCase;
        protected MegaInterval itsMegaInterval;

        public FetchVecTimeRange(Class<? extends RDBBase> aClass,
                                 String aTable,
                                 List<RecordSetID> aRDBKey,
                                 boolean anIsSummarizing,
                                 long anEnd,
                                 long aStart,
                                 int aMaxResults)
        {
            super(aClass, new FetchVecTimeHashKey(aTable, anIsSummarizing, aMaxResults, computeTimeRangeCase(anEnd, aStart)), aRDBKey);
            itsEnd = anEnd;
            itsStart = aStart;
            // The case is read back from the key, so the field and the cached statement always
            // agree.
            itsCase = ((FetchVecTimeHashKey) itsHashKey).getCase();
        }

        /**
         * The inner Oracle select keeps only the columns the outer query and the join need: fk_id,
         * t1 and fk_item.
         */
        protected String getInnerOracleColumnNames()
        {
            return "vec.fk_id, vec.t1, vec.fk_item ";
        }

        protected String getWhereClause()
        {
            String front;

            if (itsRDBKeysSize == 1)
            {
                front = "vec.fk_id = ?";
            }
            else
            {
                StringBuilder sb = new StringBuilder(itsRDBKeysSize * 2 * 20);
                sb.append("vec.fk_id in (?");
                for (int i = 1; i < itsRDBKeysSize; i++)
                {
                    sb.append(",?");
                }
                sb.append(")");
                front = sb.toString();
            }

            // In every case the end is bound before the start: case 1 filters by end only, case 2
            // is t1 >= end, cases 3 and 4 bound t1 on both sides, and case 5 pairs t1 < end with
            // t2 >= start. E.g. case 3 with end 200 and start 100 gives t1 < 200 and t1 >= 100.
            switch (itsCase)
            {
            case 1:
                return front + " and vec.t1 < ?";

            case 2:
                return front + " and vec.t1 >= ?";

            case 3:
                return front + " and vec.t1 < ? and vec.t1 >= ?";

            case 4:
                return front + " and vec.t1 >= ? and vec.t1 < ?";

            case 5:
                return front + " and vec.t1 < ? and vec.t2 >= ?";
            }

            throw new NullPointerException("Unsupported case");
        }

        protected String getOrderBy()
        {
            if (itsHashKey.itIsSummarizing)
            {
                return "";
            }

            // Descending when the range is bounded above by the end (cases 1, 3, 5), ascending
            // when it runs forward from it (cases 2, 4).
            switch (itsCase)
            {
            case 1:
            case 3:
            case 5:
                return "vec.t1 desc";

            case 2:
            case 4:
                return "vec.t1 asc";
            }

            throw new NullPointerException("Unsupported case");
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            // The keys are bound first as longs, matching the fk_id filter at the front of the
            // where clause, followed by the case's bounds.
            anIndex = super.populate(aCon, aPreparedStatement, anIndex);
            for (int i = 0; i < itsRDBKeysSize; i++)
            {
                long id = itsRDBKeys.get(i);
                aPreparedStatement.setLong(anIndex++, id);
            }

            switch (itsCase)
            {
            case 0:
                break;

            case 1:
                aPreparedStatement.setLong(anIndex++, itsEnd);
                break;

            case 2:
                aPreparedStatement.setLong(anIndex++, itsEnd);
                break;

            case 3:
                aPreparedStatement.setLong(anIndex++, itsEnd);
                aPreparedStatement.setLong(anIndex++, itsStart);
                break;

            case 4:
                aPreparedStatement.setLong(anIndex++, itsEnd);
                aPreparedStatement.setLong(anIndex++, itsStart);
                break;

            case 5:
                aPreparedStatement.setLong(anIndex++, itsEnd);
                aPreparedStatement.setLong(anIndex++, itsStart);
                break;

            }
            return anIndex;
        }

        /**
         * Summaries pass end + 1 and then start as the compound-field bounds.
         */
        public Object[] getExtraCompoundRDBParams()
        {
            return new Object[] {new Long(itsEnd+1), new Long(itsStart)};
        }
    }

    /**
     * Counts the pre-V8 rows of one numeric key, with an optional start filter (t1 >= start) and
     * end filter (t1 < end), each present only when its Long is non-null.
     */
    protected static class SqlSelectCountVecRows extends SqlSelectCountRows
    {
        protected String itsRDBKey;
        protected Long itsEnd;
        protected Long itsStart;

        /**
         * The case holds bit 1 for a start and bit 2 for an end, separating the four where-clause
         * shapes for one table.
         */
        private static class CountVecRowsHashKey extends HashKeyBase
        {
            protected int itsCase;

            public CountVecRowsHashKey(String aTableName, int aCase)
            {
                super(aTableName);
                itsCase = aCase;
            }

            protected boolean doEquals(HashKeyBase anOther)
            {
                if (super.doEquals(anOther))
                {
                    return itsCase == ((CountVecRowsHashKey) anOther).itsCase;
                }
                return false;
            }

            protected int buildHashCode()
            {
                return 31 * super.buildHashCode() + itsCase;
            }
        }

        public SqlSelectCountVecRows(String aTableName, String aRDBKey, Long anEnd, Long aStart)
        {
            super(aTableName);
            itsRDBKey = aRDBKey;
            itsEnd = anEnd;
            itsStart = aStart;
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            // Built from which bounds are present, so counts on the same table with the same
            // filter shape share one prepared statement.
            return new CountVecRowsHashKey(itsTableName, (itsStart != null ? 1 : 0) | (itsEnd != null ? 2 : 0));
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            aParts.setFields("count(*)");
            StringBuilder from = new StringBuilder(30);
            from.append(itsTableName).append(" vec");
            aParts.setFromClause(from.toString());
            StringBuilder where = new StringBuilder(50);
            where.append("vec.fk_id = ?");
            if (itsStart != null)
            {
                where.append(" and vec.t1 >= ?");
            }
            if (itsEnd != null)
            {
                where.append(" and vec.t1 < ?");
            }

            aParts.setWhereClause(where.toString());
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            // The key is parsed as a long, so a non-numeric key throws NumberFormatException.
            // Binding order is key, start, end, as in the where clause.
            aPreparedStatement.setLong(anIndex++, Long.parseLong(itsRDBKey));
            if (itsStart != null)
            {
                aPreparedStatement.setLong(anIndex++, itsStart);
            }
            if (itsEnd != null)
            {
                aPreparedStatement.setLong(anIndex++, itsEnd);
            }

            return anIndex;
        }

    }

    /**
     * Counts the V8 rows of one key through the shared where builder with a key count of 1. The
     * interval supplies both the mapped table and the rollup type.
     */
    protected static class SqlSelectCountVecRowsV8 extends SqlSelectCountRows
    {
        protected String itsRDBKey;
        protected long itsEnd;
        protected long itsStart;

        protected MegaInterval itsMegaInterval;
        protected String itsRollupType;
        protected CountVecV8RowsHashKey itsHashKey;

        private static class CountVecV8RowsHashKey extends HashKeyBase
        {
            protected int itsCase;
            public CountVecV8RowsHashKey(String aTableName, int aCase)
            {
                super(aTableName);
                itsCase = aCase;
            }

            protected boolean doEquals(HashKeyBase anOther)
            {
                if (super.doEquals(anOther))
                {
                    CountVecV8RowsHashKey that = (CountVecV8RowsHashKey) anOther;
                    return itsCase == that.itsCase;
                }
                return false;
            }

            protected int buildHashCode()
            {
                return 31 * super.buildHashCode() + itsCase;
            }
        }

        public SqlSelectCountVecRowsV8(String aTableName,
                                       String aRDBKey,
                                       MegaInterval aMegaInterval,
                                       Long anEnd,
                                       Long aStart,
                                       boolean flowMapFlag
                                       )
        {
            super(MegaInterval.prepareMegaInterval(aMegaInterval).getStatsTableName(aTableName, flowMapFlag));
            itsRDBKey = aRDBKey;
            itsMegaInterval = MegaInterval.prepareMegaInterval(aMegaInterval);
            itsRollupType = itsMegaInterval.getRollupType();

            // A null end or Long.MAX_VALUE, and a null or non-positive start, become -1, an open
            // bound.
            itsEnd = anEnd != null && anEnd.longValue() < Long.MAX_VALUE ? anEnd.longValue() : -1;
            itsStart = aStart != null && aStart.longValue() > 0 ? aStart.longValue() : -1;

            int ca = computeV8TimeRangeCase(itsStart, itsEnd,
                                            itsRollupType.charAt(0),
                                            itsTableName);

            itsHashKey = new CountVecV8RowsHashKey(itsTableName, ca);
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            aParts.setFields("count(*)");
            aParts.setFromClause(computeV8FromPart(itsTableName));
            String tmp = computeV8WhereClause(itsTableName,
                                              itsHashKey.itsCase,
                                              1);
            aParts.setWhereClause(tmp);
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPS, int anIndex)
            throws SQLException, APIException
        {
            return populateV8WhereClause(aCon, aPS, anIndex, itsHashKey.itsCase, itsStart, itsEnd, itsRollupType, Collections.singletonList(itsRDBKey));
        }
    }


    /**
     * Reads the interval start and end of rows whose start equals the earliest start in act_gather
     * for the key. For act_gather itself, the subquery filters by rollup type and then key; for
     * tables ending in "_o", by key and then rollup type; otherwise by key alone. The outer rollup
     * filter is added whenever the subquery has one.
     */
    protected static class SqlGetMinVecTime extends SqlSelectStatement
    {
        protected String itsRDBKey;
        protected String itsTableName;
        protected MegaInterval itsMegaInterval;
        protected String itsRollupType;
        protected boolean itSearchesOnRollup;
        protected boolean itSearchesVectorLast;
        protected TimeInterval itsResult;
        protected GetMinVecTimeHashKey itsHashKey;

        private static class GetMinVecTimeHashKey extends HashKeyBase
        {
            public GetMinVecTimeHashKey(String aTableName)
            {
                super(aTableName);
            }
        }

        public SqlGetMinVecTime(String aTableName, String aRDBKey, MegaInterval aMegaInterval, boolean flowMapFlag)
        {
            // A null interval falls back to the gather interval before the table is mapped.
            itsMegaInterval = (aMegaInterval == null ? MegaInterval.getGatherMegaInterval() : aMegaInterval);
            itsTableName = itsMegaInterval.getStatsTableName(aTableName, flowMapFlag);
            itsRDBKey = aRDBKey;
            itsRollupType = itsMegaInterval.getRollupType();

            itsHashKey = new GetMinVecTimeHashKey(itsTableName);

            if (itsTableName.equals("act_gather"))
            {
                itSearchesOnRollup = true;
                itSearchesVectorLast = true;
            }
            else if (itsTableName.endsWith("_o"))
            {
                itSearchesOnRollup = true;
            }
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            aParts.setFields("itsIntervalStart, itsIntervalEnd");
            aParts.setFromClause(itsTableName);

            StringBuilder gb = new StringBuilder(128);
            gb.append("itsIntervalStart IN (SELECT MIN(itsIntervalStart) AS itsIntervalStart");
            gb.append(" FROM act_gather WHERE ");

            if (!itSearchesVectorLast)
            {
                gb.append("vector_id = ?");
                if (itSearchesOnRollup)
                {
                    gb.append(" AND ");
                }
            }


            if (itSearchesOnRollup)
            {
                gb.append("rollupType = ?");
            }

            if (itSearchesVectorLast)
            {
                if (itSearchesOnRollup)
                {
                    gb.append(" AND ");
                }
                gb.append("vector_id = ?");
            }

            gb.append(")"); // close query

            if (itSearchesOnRollup)
            {
                gb.append(" AND rollupType = ?");
            }

            aParts.setWhereClause(gb.toString());
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            // Binding follows the placeholder order from computeSelectParts: the key first unless
            // it comes last, then the rollup type, then the key if it comes last, then the outer
            // rollup type.
            if (!itSearchesVectorLast)
            {
                aPreparedStatement.setString(anIndex++, itsRDBKey.toString());
            }

            if (itSearchesOnRollup)
            {
                aPreparedStatement.setString(anIndex++, itsRollupType);
            }

            if (itSearchesVectorLast)
            {
                aPreparedStatement.setString(anIndex++, itsRDBKey.toString());
            }

            if (itSearchesOnRollup)
            {
                aPreparedStatement.setString(anIndex++, itsRollupType);
            }

            return anIndex;
        }

        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            // A null timestamp gives 0. If several rows match, each overwrites itsResult, so the
            // last row read is kept.
            long from = 0, to = 0;

            Timestamp v = aResultSet.getTimestamp(anIndex++);
            if (v != null)
            {
                from = v.getTime();
            }

            v = aResultSet.getTimestamp(anIndex);

            if (v != null)
            {
                to = v.getTime();
            }

            itsResult = new TimeInterval(from, to);
        }

        public TimeInterval getResult()
        {
            return itsResult;
        }
    }

    /**
     * Key for the max-start queries: table, rollup type and case. Both users pass a key count of 1
     * to the where builder.
     */
    protected static class GetMaxStartTimeHashKey extends HashKeyBase
    {
        public String itsTableName;
        public String itsRollupType;
        public int itsCase;

        public GetMaxStartTimeHashKey(String aTableName, String aRollupType, int aCase)
        {
            itsTableName = aTableName;
            itsRollupType = aRollupType;
            itsCase = aCase;
        }

        protected boolean doEquals(HashKeyBase anOther)
        {
            if (super.doEquals(anOther))
            {
                GetMaxStartTimeHashKey other = (GetMaxStartTimeHashKey)anOther;
                return (BaseUtil.equals(itsTableName, other.itsTableName) &&
                        BaseUtil.equals(itsRollupType, other.itsRollupType) &&
                        itsCase == other.itsCase);
            }
            return false;
        }

        protected int buildHashCode()
        {
            super.buildHashCode();
            return (31 * (31 * itsTableName.hashCode()) + itsRollupType.hashCode() + itsCase);
        }
    }

    /**
     * Prepared MAX(itsIntervalStart) for one key over the V8 table that the interval maps to, with
     * the open-bound rules of FetchVecTimeRangeV8. The result is null when MAX is null or no row
     * is read.
     */
    protected static class SqlGetMaxStartTimePreparedStatement extends SqlSelectStatement
    {
        protected String itsRDBKey;
        protected String itsTableName;
        protected MegaInterval itsMegaInterval;
        protected long itsStart;
        protected long itsEnd;
        protected String itsRollupType;
        protected boolean itSearchesOnRollup;
        protected boolean itSearchesVectorLast;
        protected Date itsResult;

        protected GetMaxStartTimeHashKey itsHashKey;

        public SqlGetMaxStartTimePreparedStatement(RecordSetID anID, MegaInterval aMI,
                                                   long aStart, long anEnd)
        {
            // An end of Long.MAX_VALUE and a start of zero or less become -1 before the case is
            // computed.
            anEnd = anEnd < Long.MAX_VALUE ? anEnd : -1;
            aStart = aStart > 0 ? aStart : -1;

            itsEnd = anEnd;
            itsStart = aStart;

            itsRDBKey = anID.getRDBKey();
            MegaInterval mi = MegaInterval.prepareMegaInterval(aMI);
            String rollupType = mi.getRollupType();
            String v8TableName = mi.getStatsTableName(anID._getVecTableName(), anID._getIsFlowMap());
            assert v8TableName != null : "SqlGetMaxStartTime: unexpected table name " + anID._getVecTableName();
            int ca = computeV8TimeRangeCase(itsStart, itsEnd,
                                            rollupType.charAt(0),
                                            v8TableName);

            itsHashKey = new GetMaxStartTimeHashKey(v8TableName, rollupType, ca);
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            aParts.setFields("MAX(itsIntervalStart)");
            aParts.setFromClause(computeV8FromPart(itsHashKey.itsTableName));
            String tmp = computeV8WhereClause(itsHashKey.itsTableName,
                                              itsHashKey.itsCase,
                                              1);
            aParts.setWhereClause(tmp);
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            return populateV8WhereClause(aCon, aPreparedStatement, anIndex, itsHashKey.itsCase, itsStart, itsEnd, itsHashKey.itsRollupType, Collections.singletonList(itsRDBKey));
        }


        public String getDetails(SqlStatement.StatementEntry anEntry)
        {
            return computeV8TimeRangeString(itsStart, itsEnd, true); // uniquely identify the return set
        }

        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            itsResult = aResultSet.getTimestamp(anIndex++);
        }

        public Date getResult()
        {
            return itsResult;
        }
    }

    /**
     * Same query as the prepared variant, but with the key and the bounds written into the SQL
     * text as literals. SqlGetMaxStartTime uses it for SQL Server.
     */
    protected static class SqlGetMaxStartTimeStatement extends SqlStatement
    {
        protected String itsRDBKey;
        protected String itsTableName;
        protected MegaInterval itsMegaInterval;
        protected long itsStart;
        protected long itsEnd;
        protected String itsRollupType;
        protected boolean itSearchesOnRollup;
        protected boolean itSearchesVectorLast;
        protected Date itsResult;

        protected GetMaxStartTimeHashKey itsHashKey;

        public SqlGetMaxStartTimeStatement(RecordSetID anID, MegaInterval aMI,
                                           long aStart, long anEnd)
        {
            anEnd = anEnd < Long.MAX_VALUE ? anEnd : -1;
            aStart = aStart > 0 ? aStart : -1;

            itsEnd = anEnd;
            itsStart = aStart;

            itsRDBKey = anID.getRDBKey();
            MegaInterval mi = MegaInterval.prepareMegaInterval(aMI);
            String rollupType = mi.getRollupType();
            String v8TableName = mi.getStatsTableName(anID._getVecTableName(), anID._getIsFlowMap());
            assert v8TableName != null : "SqlGetMaxStartTime: unexpected table name " + anID._getVecTableName();
            int ca = computeV8TimeRangeCase(itsStart, itsEnd,
                                            rollupType.charAt(0),
                                            v8TableName);

            itsHashKey = new GetMaxStartTimeHashKey(v8TableName, rollupType, ca);
        }

        /**
         * Renders a millisecond time as a database-specific timestamp literal. DATE_FORMATTER is
         * shared, so each use holds its lock.
         */
        private String getTime(DBType aDBType, long aTime)
        {
            Timestamp tmp = new Timestamp(aTime);
            synchronized (DATE_FORMATTER)
            {
                if (aDBType == DBType.DB_SQLSERVER)
                {
                    // style 120 is ODBC canonical yyyy-mm-dd hh:mi:ss
                    return "convert(datetime, '" + DATE_FORMATTER.format(tmp) + "', 120)";
                }
                else if (aDBType == DBType.DB_ORACLE)
                {
                    return "TO_DATE('" + DATE_FORMATTER.format(tmp) + "', 'YYYY-MM-DD HH24:MI:SS')";
                }
                else if (aDBType == DBType.DB_DB2)
                {
                    return "TIMESTAMP_FORMAT('" + DATE_FORMATTER.format(tmp) + "', 'YYYY-MM-DD HH24:MI:SS')";
                }
                else if (aDBType == DBType.DB_OPENEDGE)
                {
                    return "CONVERT(SQL_TIMESTAMP,'" + DATE_FORMATTER.format(tmp) + "')";
                }
                else if (aDBType == DBType.DB_POSTGRESQL)
                {
                    return "TO_TIMESTAMP('" + DATE_FORMATTER.format(tmp) + "', 'YYYY-MM-DD HH24:MI:SS')";
                }
                else
                {
                    return "TIMESTAMP('" + DATE_FORMATTER.format(tmp) + "')";
                }
            }
        }


        protected String buildSqlStatementString(DBType aDBType)
            throws APIException
        {
            StringBuilder str = new StringBuilder(500);
            synchronized (str)
            {
                str.append("SELECT MAX(itsIntervalStart)");
                str.append(" FROM ").append(computeV8FromPart(itsHashKey.itsTableName));
                str.append(" WHERE ");

                // The generic where text is built first, and then each placeholder is replaced by
                // a literal. The search strings must match computeV8WhereClause's text exactly;
                // bounds are replaced only when present, since absent bounds have no placeholder.
                String tmp = computeV8WhereClause(itsHashKey.itsTableName,
                                                  itsHashKey.itsCase, 1);
                // escape quotes as the key is embedded in a literal
                tmp = com.ixderio.util.Util.replace(tmp, "vec.vector_id = ?", "vec.vector_id = '"+String.valueOf(itsRDBKey).replace("'", "''")+"'");
                if (itsStart > 0)
                {
                    tmp = com.ixderio.util.Util.replace(tmp, "vec.itsIntervalStart >= ?", "vec.itsIntervalStart >= "+getTime(aDBType, itsStart));
                }
                if (itsEnd > 0)
                {
                    tmp = com.ixderio.util.Util.replace(tmp, "vec.itsIntervalStart < ?", "vec.itsIntervalStart < "+getTime(aDBType, itsEnd));
                }

                str.append(tmp);

                return str.toString();
            }
        }

        public String getProfilerKey(SqlStatement.StatementEntry anEntry)
        {
            return "Max Start Time";
        }

        public String getDetails(SqlStatement.StatementEntry anEntry)
        {
            return computeV8TimeRangeString(itsStart, itsEnd, true); // uniquely identify the return set
        }

        protected void execute(SqlConnection aCon, SqlStatement.StatementEntry anEntry)
            throws SQLException, APIException
        {
            ResultSet rs = null;
            SQLException se1 = null;
            try
            {
                // se1 records a query failure so that a failure while closing in finally is logged
                // and rethrown only when no earlier exception is on its way out.
                rs = anEntry.getStatement().executeQuery(anEntry.getSQL());
                if (rs != null && rs.next())
                {
                    itsResult = rs.getTimestamp(1);
                }
            }
            catch (SQLException se2)
            {
                se1 = se2;
                throw(se2);
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (SQLException se)
                    {
                        if (se1 == null)
                        {
                            SqlException.log(se);
                            throw se;
                        }
                    }
                }
            }

        }

        public Date getResult()
        {
            return itsResult;
        }
    }


    /**
     * Picks the plain statement on SQL Server and the prepared one elsewhere. When the V8 tables
     * give no result, it falls back to the first pre-V8 record's start, unless the range starts
     * after lastV6GatherEnd or the key is a V8 key. It is non-static so it can call the enclosing
     * mapper's getVecByTimePreV8.
     */
    private class SqlGetMaxStartTime extends SqlTxBase
    {
        RecordSetID itsID;
        MegaInterval itsMega;
        long itsStart;
        long itsEnd;
        ClockProfile.Cache itsProfiler;
        Date itsResult;

        public SqlGetMaxStartTime(RecordSetID anID, MegaInterval aMI,
                                  long aStart, long anEnd,
                                  ClockProfile.Cache aProfiler)
        {
            itsID = anID;
            itsMega = aMI;
            itsStart = aStart;
            itsEnd = anEnd;

            itsProfiler = aProfiler;

        }

        public Date getResult()
        {
            return itsResult;
        }

        public void execute(SqlConnection aConnection)
            throws java.sql.SQLException, APIException
        {
            try
            {
                if (itsProfiler != null)
                {
                    itsProfiler.start();
                }
                if (aConnection.getDBType() == DBType.DB_SQLSERVER)
                {
                    // SQL Server uses a plain statement, other databases a prepared one
                    SqlGetMaxStartTimeStatement st = new SqlGetMaxStartTimeStatement(itsID,
                            itsMega,
                            itsStart, itsEnd);
                    SqlConnectionPool.query("Server.DBConfig", st);
                    itsResult = st.getResult();
                }
                else
                {
                    SqlGetMaxStartTimePreparedStatement st = new SqlGetMaxStartTimePreparedStatement(itsID,
                            itsMega,
                            itsStart, itsEnd);
                    SqlConnectionPool.query("Server.DBConfig", st);
                    itsResult = st.getResult();
                }

                if (itsResult != null)
                {
                    // we have a result
                    return;
                }

                // Same skip rule as in getVecByTime: once a gather end is recorded and the start
                // lies after the last V6 gather end, the pre-V8 tables are not searched.
                if (MegaInterval.getLastGatherEndTime() != 0 && itsStart > MegaInterval.getLastV6GatherEndTime())
                {
                    return;
                }
                if (isV8RDBKey(itsID.getRDBKey()))
                {
                    return; // cannot be in pre-v8 if it is v8
                }

                // Nothing found - search the pre-v8 tables
                // Note: only search one entry
                RDBBase[] nn = RDBMapper.this.getVecByTimePreV8(Collections.singletonList(itsID),
                                    itsMega,
                                    false,
                                    itsEnd, itsStart,
                                    1,
                                    false, false);
                if (BaseUtil.isBlank(nn))
                {
                    return;
                }

                // getVecByTimePreV8 receives (end, start) and puts them in order itself. The first
                // returned record's interval start becomes the result.
                TimeInterval ri = nn[0].fetchInterval();
                itsResult = new Date(ri.itsStart);

            }
            finally
            {
                if (itsProfiler != null)
                {
                    itsProfiler.stop();
                }
            }
        }
    }


    /**
     * Keyed by table and by whether an end bound exists, the only part of the SQL that varies.
     */
    private static class GetAllMaxStartTimeHashKey extends HashKey2
    {
        public GetAllMaxStartTimeHashKey(String aTableName, long anEnd)
        {
            super(aTableName, new Boolean(anEnd > 0));
        }
    }

    /**
     * Latest interval start per vector_id in the table named aTableName + "_g", limited to starts
     * before the end when one is given. The result maps vector id to timestamp.
     */
    private static class SqlGetAllMaxStartTimePreparedStatement extends SqlSelectStatement
    {
        protected String itsTableName;
        protected long itsEnd;
        protected Map<String, Date> itsResult;

        protected GetAllMaxStartTimeHashKey itsHashKey;

        public SqlGetAllMaxStartTimePreparedStatement(String aTableName,
                                                      long anEnd)
        {
            itsResult = new HashMap<String, Date>();
            itsTableName = aTableName + "_g";

            anEnd = anEnd < Long.MAX_VALUE ? anEnd : -1;
            itsEnd = anEnd;
            itsHashKey = new GetAllMaxStartTimeHashKey(itsTableName, itsEnd);
        }


        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            aParts.setFields("MAX(itsIntervalStart) as MaxStart, vector_id as VectorID");
            aParts.setFromClause(itsTableName);

            if (itsEnd > 0)
            {
                aParts.setWhereClause("itsIntervalStart < ?");
            }

            aParts.setGroupByClause("vector_id");
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            if (itsEnd > 0)
            {
                aPreparedStatement.setTimestamp(anIndex++, aCon._getTimestamp(itsEnd));
            }

            return anIndex;
        }


        public String getDetails(SqlStatement.StatementEntry anEntry)
        {
            return computeV8TimeRangeString(-1, itsEnd, true); // uniquely identify the return set
        }


        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            Timestamp ts = aResultSet.getTimestamp(anIndex++);
            String vectorID = aResultSet.getString(anIndex++);
            // GROUP BY vector_id yields one row per vector, so each put adds a new entry.
            itsResult.put(vectorID, ts);
        }

        public Map<String, Date> getResult()
        {
            return itsResult;
        }

    }

    /**
     * Literal-SQL variant of the same per-vector query; SqlGetAllMaxStartTime uses it for SQL
     * Server.
     */
    private static class SqlGetAllMaxStartTimeStatement extends SqlStatement
    {
        protected String itsTableName;
        protected long itsEnd;
        protected Map<String, Date> itsResult;

        public SqlGetAllMaxStartTimeStatement(String aTableName,
                                              long anEnd)
        {
            anEnd = anEnd < Long.MAX_VALUE ? anEnd : -1;
            itsEnd = anEnd;
            itsTableName = aTableName + "_g";
            itsResult = new HashMap<String, Date>();
        }

        private String getTime(DBType aDBType, long aTime)
        {
            Timestamp tmp = new Timestamp(aTime);
            synchronized (DATE_FORMATTER)
            {
                if (aDBType == DBType.DB_SQLSERVER)
                {
                    // style 120 is ODBC canonical yyyy-mm-dd hh:mi:ss
                    return "convert(datetime, '" + DATE_FORMATTER.format(tmp) + "', 120)";
                }
                else if (aDBType == DBType.DB_ORACLE)
                {
                    return "TO_DATE('" + DATE_FORMATTER.format(tmp) + "', 'YYYY-MM-DD HH24:MI:SS')";
                }
                else if (aDBType == DBType.DB_DB2)
                {
                    return "TIMESTAMP_FORMAT('" + DATE_FORMATTER.format(tmp) + "', 'YYYY-MM-DD HH24:MI:SS')";
                }
                else if (aDBType == DBType.DB_OPENEDGE)
                {
                    return "CONVERT(SQL_TIMESTAMP,'" + DATE_FORMATTER.format(tmp) + "')";
                }
                else if (aDBType == DBType.DB_POSTGRESQL)
                {
                    return "TO_TIMESTAMP('" + DATE_FORMATTER.format(tmp) + "', 'YYYY-MM-DD HH24:MI:SS')";
                }
                else
                {
                    return "TIMESTAMP('" + DATE_FORMATTER.format(tmp) + "')";
                }
            }
        }


        protected String buildSqlStatementString(DBType aDBType)
            throws APIException
        {
            StringBuilder str = new StringBuilder(500);
            str.append("SELECT MAX(itsIntervalStart) as MaxStart, vector_id as VectorId");
            str.append(" FROM ").append(itsTableName);

            if (itsEnd > 0)
            {
                str.append(" WHERE itsIntervalStart < ").append(getTime(aDBType, itsEnd));
            }

            str.append(" GROUP BY vector_id");

            return str.toString();
        }

        public String getProfilerKey(SqlStatement.StatementEntry anEntry)
        {
            return "All Max Start Time";
        }

        public String getDetails(SqlStatement.StatementEntry anEntry)
        {
            return computeV8TimeRangeString(-1, itsEnd, true); // uniquely identify the return set
        }

        protected void execute(SqlConnection aCon, SqlStatement.StatementEntry anEntry)
            throws SQLException, APIException
        {
            ResultSet rs = null;
            SQLException se1 = null;
            try
            {
                rs = anEntry.getStatement().executeQuery(anEntry.getSQL());
                // Columns are read by position: the maximum start first, then the vector id.
                while (rs.next())
                {
                    int idx = 1;
                    Timestamp ts = rs.getTimestamp(idx++);
                    String vectorID = rs.getString(idx++);
                    itsResult.put(vectorID, ts);
                }
            }
            catch (SQLException se2)
            {
                se1 = se2;
                throw(se2);
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.close();
                    }
                    catch (SQLException se)
                    {
                        if (se1 == null)
                        {
                            SqlException.log(se);
                            throw se;
                        }
                    }
                }
            }

        }

        public Map<String, Date> getResult()
        {
            return itsResult;
        }
    }




    /**
     * Picks the statement variant by DB type and runs it directly on the given connection.
     * Profiler timing covers the query and stops in finally.
     */
    protected static class SqlGetAllMaxStartTime extends SqlTxBase
    {
        long itsStart;
        long itsEnd;
        ClockProfile.Cache itsProfiler;
        String itsTableName;
        Map<String, Date> itsResult;

        public SqlGetAllMaxStartTime(String aTableName, long anEnd, ClockProfile.Cache aProfiler)
        {
            itsTableName = aTableName;
            itsEnd = anEnd;
            itsProfiler = aProfiler;
            // Starts as an empty map and is replaced by the statement's map after execute.
            itsResult = new HashMap<String, Date>();
        }

        public Map<String, Date> getResult()
        {
            return itsResult;
        }

        public void execute(SqlConnection aConnection)
            throws java.sql.SQLException, APIException
        {
            try
            {
                if (itsProfiler != null)
                {
                    itsProfiler.start();
                }
                if (aConnection.getDBType() == DBType.DB_SQLSERVER)
                {
                    // SQL Server uses a plain statement, other databases a prepared one
                    SqlGetAllMaxStartTimeStatement st = new SqlGetAllMaxStartTimeStatement(itsTableName, itsEnd);
                    st.execute(aConnection);
                    itsResult = st.getResult();
                }
                else
                {
                    SqlGetAllMaxStartTimePreparedStatement st = new SqlGetAllMaxStartTimePreparedStatement(itsTableName, itsEnd);
                    st.execute(aConnection);
                    itsResult = st.getResult();
                }
            }
            finally
            {
                if (itsProfiler != null)
                {
                    itsProfiler.stop();
                }
            }
        }

    }

    /**
     * Aggregates call data per vector_id over [start, end) in the table named by addV8Suffix, and
     * maps each vector id to one compound record. The rollup filter is used except for rollup
     * types starting with "g" or "h".
     */
    protected static class FetchAllVecTimeRangeV8 extends SqlSelectStatement
    {
        protected FetchAllVecKeyV8 itsHashKey;
        protected String itsTableName;
        protected long itsEnd;
        protected long itsStart;

        protected String itsRollupType;
        protected boolean itSearchesOnRollup;
        protected Map<String, RDBBase> itsResults;

        protected static class FetchAllVecKeyV8 extends HashKeyBase
        {
            public FetchAllVecKeyV8(String aTableName)
            {
                super(aTableName);
            }
        }

        public FetchAllVecTimeRangeV8(String aTableName,
                                      long anEnd,
                                      long aStart,
                                      MegaInterval aMegaInterval)
        {
            // -1 marks an open bound, but the where clause always has both time placeholders, so
            // populate then binds a null timestamp.
            itsEnd = anEnd < Long.MAX_VALUE ? anEnd : -1;
            itsStart = aStart > 0 ? aStart : -1;

            MegaInterval mi = MegaInterval.prepareMegaInterval(aMegaInterval);
            itsRollupType = mi.getRollupType();
            itsTableName = mi.addV8Suffix(aTableName, false);

            itSearchesOnRollup = !itsRollupType.startsWith("g") && !itsRollupType.startsWith("h");
            itsHashKey = new FetchAllVecKeyV8(itsTableName);

            itsResults = new HashMap<String, RDBBase>();
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public Map<String, RDBBase> getResults()
        {
            return itsResults;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            RDBBase instance = BaseUtil.newInstance(itsCallDataClass);
            aParts.setFromClause(itsTableName);

            StringBuilder call = new StringBuilder(1024);
            call.append("vector_id,");
            instance.addRDBCompoundedFields(call, "", "");
            aParts.setFields(call.toString());
            // The builder is reused for the where clause after the field list has been copied out.
            call.setLength(0);

            if (itSearchesOnRollup)
            {
                call.append("rollupType = ? AND ");
            }
            call.append("itsIntervalStart >= ? AND itsIntervalStart < ?");

            aParts.setWhereClause(call.toString());

            aParts.setGroupByClause("vector_id");
        }

        public Object[] getExtraCompoundRDBParams()
        {
            Long end = (itsEnd > 0) ? new Long(itsEnd) : null;
            Long start = (itsStart > 0) ? new Long(itsStart) : null;
            return new Object[] {end, start};
        }

        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            Timestamp start = itsStart > 0 ? aCon._getTimestamp(itsStart) : null;
            Timestamp end = itsEnd > 0 ? aCon._getTimestamp(itsEnd) : null;
            // Binding order: the optional rollup type, then start, then end, as written in
            // computeSelectParts.
            if (itSearchesOnRollup)
            {
                aPreparedStatement.setString(anIndex++, itsRollupType);
            }

            aPreparedStatement.setTimestamp(anIndex++, start);
            aPreparedStatement.setTimestamp(anIndex++, end);

            return anIndex;
        }

        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            String vectorID = aResultSet.getString(anIndex++);

            RDBBase result = BaseUtil.newInstance(itsCallDataClass);

            result.readCustomCompoundRDBFields(aResultSet, anIndex, getExtraCompoundRDBParams());

            itsResults.put(vectorID, result);
        }

        public String getDetails(SqlStatement.StatementEntry anEntry)
        {
            return computeV8TimeRangeString(itsStart, itsEnd, true); // uniquely identify the return set
        }

    }






    /**
     * Writes the rows of a stats table in the time range as history lines
     */ 
    protected static class AllVecToHistoryV8 extends SqlSelectStatement
    {
        /**
         * itsOut receives one println per row during extractResult; the writer is not flushed or
         * closed here.
         */
        protected AllVecToHistoryKeyV8 itsHashKey;
        protected long itsStart;
        protected long itsEnd;
        protected String itsTableName;
        protected PrintWriter itsOut;

        protected static class AllVecToHistoryKeyV8 extends HashKeyBase
        {
            public AllVecToHistoryKeyV8(String aTableName)
            {
                super(aTableName);
            }
        }

        public AllVecToHistoryV8(long aStart,
                                 long anEnd,
                                 String aTableName,
                                 PrintWriter anOut)
        {
            itsStart = aStart;
            itsEnd = anEnd;
            itsTableName = aTableName;
            itsOut = anOut;

            itsHashKey = new AllVecToHistoryKeyV8(itsTableName);
        }

        public Object getPreparedStatementKey(DBType dbType)
            throws APIException
        {
            return itsHashKey;
        }

        public void computeSelectParts(ISqlSelectBuilder.ISelectParts aParts)
            throws APIException
        {
            RDBBase instance;
            // act_gather rows are read as gather-time records, limited to the gather record set's
            // key (when non-null) and rollup type 'g'. Any other table is read as call data with
            // only the time filter.
            boolean isGath = itsTableName.equals("act_gather");
            if (isGath)
            {
                instance = BaseUtil.newInstance(itsGatherTimeClass);
            }
            else
            {
                instance = BaseUtil.newInstance(itsCallDataClass);
            }

            aParts.setFromClause(itsTableName);

            StringBuilder call = new StringBuilder(1024);
            call.append("vector_id,");
            instance.addRDBFields(call, "", "");
            aParts.setFields(call.toString());
            call.setLength(0);

            call.append("itsIntervalStart >= ? AND itsIntervalStart < ?");
            if (isGath)
            {
                RecordSetID recordSetID = PersistenceMapperFactory.getGatherRecordSetID();
                String tmp = recordSetID.getRDBKey();
                if (tmp != null)
                {
                    // escape quotes as the key is embedded in a literal
                    call.append(" AND vector_id = '").append(tmp.replace("'", "''")).append("'");
                }

                call.append(" AND rollupType = 'g'"); // gather rollup type
            }

            aParts.setWhereClause(call.toString());
        }


        protected int populate(SqlConnection aCon, PreparedStatement aPreparedStatement, int anIndex)
            throws SQLException, APIException
        {
            // Both bounds are always bound; rows are chosen by itsIntervalStart in [start, end).
            Timestamp start = aCon._getTimestamp(itsStart);
            Timestamp end = aCon._getTimestamp(itsEnd);

            aPreparedStatement.setTimestamp(anIndex++, start);
            aPreparedStatement.setTimestamp(anIndex++, end);
            return anIndex;
        }


        protected void extractResult(SqlConnection aCon, ResultSet aResultSet, int anIndex)
            throws SQLException, APIException
        {
            StringBuilder str = new StringBuilder(600);

            String vectorID = aResultSet.getString(anIndex++);

            RDBBase result;
            if (itsTableName.equals("act_gather"))
            {
                result = BaseUtil.newInstance(itsGatherTimeClass);
            }
            else
            {
                result = BaseUtil.newInstance(itsCallDataClass);
            }

            result.readCustomRDBFields(aResultSet, anIndex);

            // Each row is formatted by the record itself from the export start and its vector id,
            // then written as one line.
            result.outToHistory(itsStart, vectorID, str);
            itsOut.println(str.toString());
        }

        public String getDetails(SqlStatement.StatementEntry anEntry)
        {
            return computeV8TimeRangeString(itsStart, itsEnd, false); // uniquely identify the return set
        }
    }

}
