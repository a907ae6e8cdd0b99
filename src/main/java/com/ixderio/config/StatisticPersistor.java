/*
 * Writes gathered statistics into database tables and tracks each gather with a start marker row
 * in the properties table. persistStatsInternal splits each table's cached records into insert
 * batches and runs each as a PersistStatsJob. For a regular gather, these jobs go to one static
 * thread pool shared by every instance; otherwise they run on the caller's thread.
 * completePersistence must come last: it waits for the pool, rethrows any failure a job stored
 * through abort, writes the gather times, records the last gather time and deletes the marker. The
 * static cleanFailedGather methods later use leftover markers to delete that interval's statistics
 * rows.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Clock;
import com.ixderio.ClockCounter;
import com.ixderio.ClockProfile;
import com.ixderio.CommonSettings;
import com.ixderio.LGSSettings;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.sql.DBConfig;
import com.ixderio.sql.DBType;
import com.ixderio.sql.ISqlSelectBuilder;
import com.ixderio.sql.Record;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.sql.SqlPreparedStatement;
import com.ixderio.sql.SqlSelectStatement;
import com.ixderio.sql.SqlStatement;
import com.ixderio.sql.StatisticRecord;
import com.ixderio.sql.statements.SqlInsertRecordBatch;
import com.ixderio.sql.statements.SqlSelectPropertyValue;
import com.ixderio.util.HashKeyBase;
import com.ixderio.util.IQueue;
import com.ixderio.util.Job;
import com.ixderio.util.ListQueue;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.Shared;
import com.ixderio.util.ThreadPool;
import com.ixderio.util.UIDGenerator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StatisticPersistor<G extends RDBBase, T extends RDBBase> {
    /**
     * Thread cap used when the PERSIST_STATS_THREAD setting is 0; persistStats may replace it with
     * a value derived from the database's connection limit, and the instance keeps that value for
     * later calls.
     */
    private int itsDefaultMaxPersistStatsThread = 3;

    /**
     * Start of the gathered interval; it stays 0 when built from a gather time list, which turns
     * off the interval check in persistStatsInternal and the marker handling in
     * completePersistence.
     */
    private long itsIntervalStart;
    /**
     * Non-null only for a regular gather; isRegularGather tests it, so it decides between pool and
     * inline jobs, and completePersistence clears it at the end.
     */
    private TimeInterval itsRegularGatherInterval;
    private Marker itsMarker;

    private List<G> itsGatherTimes;
    /**
     * First failure stored by abort, mostly from a job whose retries ran out; testAborted rethrows
     * it to the caller.
     */
    private APIException itsAbortedException;

    private static ClockProfile itsProfilePersistStatData = new ClockProfile("Gather.persistStatData");
    /**
     * One pool for all instances, created with 1 to 3 threads and started when the class loads;
     * persistStats resizes it before each regular gather.
     */
    private static PersistStatsThreadPool itsPersistStatsThreadPool;

    private static UIDGenerator itsGUIDGenerator = RecordSetID.itsRecSetIDGenerator;

    private static final String LAST_FLOWMAP_GATHER_START_TIME = "LastFlowMapGatherStartTime";
    /**
     * Markers and the last flow map start time are stored as text in this pattern, so values read
     * back keep whole seconds only; all use goes through the synchronized helpers below, since
     * SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat MARKER_DATE_FORMATTER;

    private static final String[] REGULAR_GATHER_STATS_TABLES;
    private static final String[] FLOWMAP_GATHER_STATS_TABLES;

    static {
        MARKER_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Tables cleared by cleanFailedGatherInternal for a failed regular gather; SqlDeleteStats
        // adds a rollup type filter for act_gather.
        REGULAR_GATHER_STATS_TABLES = new String[] {
            "act_lgoc_stats_g",
            "act_subn_stats_g",
            "act_dmsd_stats_g",
            "act_gather"
        };

        FLOWMAP_GATHER_STATS_TABLES = new String[] {
            "act_lgoc_stats_f",
            "act_subn_stats_f",
        };

        itsPersistStatsThreadPool = new PersistStatsThreadPool("Persists thread pool", 1, 3);
        itsPersistStatsThreadPool.start();
    }

    /**
     * Sets no marker and no regular interval, so jobs run on the calling thread and
     * completePersistence only writes the given gather times.
     */
    public StatisticPersistor(List<G> gatherTimes) {
        itsGatherTimes = gatherTimes;
    }

    public StatisticPersistor(long intervalStart, G regularGatherTime) {
        itsIntervalStart = intervalStart;
        // A null gather time means a flow map gather, and the marker is then named after the
        // current thread, so flow map gathers on different threads keep separate rows.
        itsMarker = new Marker(regularGatherTime == null, itsIntervalStart);
        if (regularGatherTime != null) {
            itsGatherTimes = Collections.singletonList(regularGatherTime);
            itsRegularGatherInterval = regularGatherTime.fetchInterval();
        }

        // Writes the marker row before any statistics; a failure here is only logged, and
        // persistence goes on without a marker.
        persistingStart();
    }

    public void persistStats(StatsCacheCollection<G,T> cacheCollection, boolean completePersistence)
        throws APIException {
        // Stops at once if an earlier batch on this instance already failed.
        testAborted();

        if (isRegularGather()) {
            int maxTP = LGSSettings.PERSIST_STATS_THREAD._getValue();
            // 0 means the cap comes from the database: a limit of 2 or fewer connections gives 1
            // thread, 3 gives 2, and 5 or more gives 3 (min(5 - 1, 3)); if the config is missing,
            // disabled, has no limit or cannot be read, the previous value, 3 at first, is kept.
            if (maxTP == 0) {
                try {
                    DBConfig dbConfig = (DBConfig) Shared.designConfigMgr().findByKey("Server.DBConfig");
                    if (dbConfig != null &&
                        !BaseData.booleanValue(dbConfig.getIsDisabled()) &&
                        dbConfig.getMaxConnections() != null) {
                        int maxConn = dbConfig.getMaxConnections();
                        itsDefaultMaxPersistStatsThread = maxConn <= 2 ? 1 : Math.min(maxConn - 1, 3);
                    }
                } catch (APIException ex) {
                    // Use the default value;
                }
                maxTP = itsDefaultMaxPersistStatsThread;
            }
            // Resizes the shared static pool, so the new cap applies to every instance.
            itsPersistStatsThreadPool.setMaxThreads(maxTP);
        }

        PersistenceMapperFactory.current().persistStatistics(this, cacheCollection);

        // Callers passing false must call completePersistence later to wait for the jobs and
        // delete the marker.
        if (completePersistence) {
            completePersistence();
        }
    }

    /**
     * Inserts the cached statistics, table by table, in batches.
     */
    public void persistStatsInternal(StatsCacheCollection<G,T> cacheCollection) throws APIException {
        // A batch size of 0 means no split: every record of a table goes in one batch.
        int batchSize = CommonSettings.STATISTIC_INSERT_BATCH_MAX_SIZE._getValue();
        boolean log = CommonSettings.LOG_STATISTIC_PERSISTENCE_DETAILS.isTrue();

        String[] tableIDArray = cacheCollection.getTableIDArray();
        int cnt = BaseUtil.size(tableIDArray);
        for (int i = 0; i < cnt; ++i) {
            String tableName = tableIDArray[i];
            Record.SqlField[] fields = StatisticRecord.getFields(tableName);
            // Per-table counters exist only when detail logging is on; each use below checks for
            // null.
            PersistStatsInfo stats = log ? new PersistStatsInfo(tableName) : null;

            // Create the batch.
            int currentBatchSize = 0;
            SqlInsertRecordBatch batch = new SqlInsertRecordBatch(
                    tableName, fields,
                    batchSize == 0 ? 10000 : batchSize,
                    CommonSettings.STATISTIC_INSERT_BATCH_INSERT_QUERY_TIMEOUT._getValue());

            StatsCacheCollection.StatsCacheForTable tableStatsCache =
                    cacheCollection.getStatsCacheFor(tableName);

            String[] vectorIDArray = tableStatsCache.getVectorIDArray();
            int vectorIDCnt = BaseUtil.size(vectorIDArray);

            // Counts the records first, so PersistStatsInfo can tell when the last batch has been
            // stored and log its summary.
            if (stats != null) {
                int recordCnt = 0;
                for (int k = 0; k < vectorIDCnt; ++k) {
                    Object[] records = tableStatsCache.getStatsArrayFor(vectorIDArray[k]);
                    recordCnt += BaseUtil.size(records);
                }
                stats.setNumberOfRecords(recordCnt, batchSize);
            }

            for (int j = 0; j < vectorIDCnt; ++j) {
                String vectorKey = vectorIDArray[j];
                RDBBase[] records = tableStatsCache.getStatsArrayFor(vectorKey);
                int cnt1 = BaseUtil.size(records);
                for (int r = 0; r < cnt1; ++r) {
                    RDBBase statRecord = records[r];
                    // Each record must belong to the interval this persistor was built for; the
                    // check is skipped when that start is 0.
                    assert itsIntervalStart == 0 || itsIntervalStart == statRecord.fetchIntervalStart() :
                        "Stat start: " + new Date(statRecord.fetchIntervalStart()) +
                            " Gather start: " + new Date(itsIntervalStart);
                    // Records without a key get a freshly generated one before they are queued.
                    if (BaseUtil.isBlank(statRecord.getRDBKey())) {
                        statRecord.setRDBKey(getStatsKey());
                    }

                    batch.add(new StatisticRecord.StatisticsBatchInsertItem(vectorKey, records[r]));

                    ++currentBatchSize;
                    if (batchSize != 0 && currentBatchSize == batchSize) { // 0 keeps a single batch per table
                        // A full batch is handed off at once and a new one begun; with batchSize
                        // 10 and 25 records, jobs go out after records 10 and 20, and the last 5
                        // leave with the leftover batch below.
                        addJob(batch, stats);
                        batch = new SqlInsertRecordBatch(
                                tableName, fields,
                                batchSize == 0 ? 10000 : batchSize,
                                CommonSettings.STATISTIC_INSERT_BATCH_INSERT_QUERY_TIMEOUT._getValue());
                        currentBatchSize = 0;
                    }
                }
            }

            // Is there leftover data.
            if (currentBatchSize > 0) {
                addJob(batch, stats);
            }
        }
    }

    /**
     * Inserts the given gather time records.
     */
    public void persistGatherTimesInternal(List<? extends RDBBase> gatherTimes) throws APIException {
        int cnt = BaseUtil.size(gatherTimes);

        // All gather time rows go into the vector table of the gather record set, one update per
        // record.
        RecordSetID rsID = PersistenceMapperFactory.getGatherRecordSetID();
        for (int i = 0; i < cnt; ++i) {
            RDBBase record = gatherTimes.get(i);
            if (BaseUtil.isBlank(record.getRDBKey())) {
                record.setRDBKey(getStatsKey());
            }
            SqlConnectionPool.update(
                "Server.DBConfig",
                new RDBMapper.SqlInsertVecItemStatement(
                    record,
                    rsID._getVecTableName(),
                    rsID.getRDBKey(),
                    MegaInterval.getGatherMegaInterval(),
                    false));
        }
    }

    /**
     * Regular gathers queue the job on the shared pool; other gathers run it here, and the abort
     * check after it turns a failure the job stored into an exception for this caller.
     */
    private void addJob(SqlInsertRecordBatch batch, PersistStatsInfo stats) throws APIException {
        PersistStatsJob persistStatsJob = new PersistStatsJob(batch, stats, this);
        if (isRegularGather()) {
            testAborted();
            try {
                itsPersistStatsThreadPool.run(persistStatsJob, 0);
            } catch (InterruptedException ex) {
                // An interrupt while queueing is stored as the abort cause too, so queued jobs see
                // the abort and stop before their next attempt.
                APIException ex2 = new APIException(ex, ApplicationMessages.INTERRUPTED_EX);
                abort(ex2);
                throw ex2;
            }
        } else {
            persistStatsJob.run();
            testAborted();
        }
    }

    public void completePersistence() throws APIException {
        try {
            if (isRegularGather()) {
                while (!isAborted() && !itsPersistStatsThreadPool.waitUntilDone(1000)) ;
            }
        } catch (InterruptedException ex) {
            APIException ex2 = new APIException(ex, ApplicationMessages.INTERRUPTED_EX);
            abort(ex2);
            throw ex2;
        }

        testAborted();
        // Gather times are written only after every statistics batch has succeeded.
        if (BaseUtil.size(itsGatherTimes) != 0) {
            PersistenceMapperFactory.current().persistGatherTimes(this, itsGatherTimes);
        }
        itsGatherTimes = null; // Make sure it is not accidentally reused.

        // Records the finished interval as the last gather: the regular interval, or, for a flow
        // map gather, its start time in the properties table.
        if (isRegularGather()) {
            MegaInterval.setLastGatherTime(itsRegularGatherInterval);
        } else if (itsIntervalStart != 0) {
            setLastFlowMapGatherStartTime(itsIntervalStart);
        }

        // The marker is deleted only after everything else succeeds, so a run that stops earlier
        // leaves it for cleanFailedGather to find.
        if (itsIntervalStart != 0) {
            persistingEnd(itsMarker);
        }

        itsRegularGatherInterval = null;
    }

    private void abort(APIException ex) {
        itsAbortedException = ex;
    }

    private boolean isAborted() {
        return itsAbortedException != null;
    }

    private void testAborted() throws APIException {
        if (isAborted()) {
            throw itsAbortedException;
        }
    }

    public boolean isRegularGather() {
        return itsRegularGatherInterval != null;
    }

    /**
     * Keys come from the record set ID generator shared with RecordSetID.
     */
    public static String getStatsKey() {
        return itsGUIDGenerator.generate();
    }

    private static String formatMarkerDate(long time) {
        synchronized (MARKER_DATE_FORMATTER) {
            return MARKER_DATE_FORMATTER.format(new Timestamp(time));
        }
    }

    private static Date parseMarkerDate(String value) throws ParseException {
        synchronized (MARKER_DATE_FORMATTER) {
            return MARKER_DATE_FORMATTER.parse(value);
        }
    }

    private void persistingStart() {
        try {
            itsMarker.persist();
        } catch (APIException e) {
            Log.log(SqlMessages.PROPERTY_TABLE_ACCESS, "Persistence of " + itsMarker.itsName, e);
        }
    }

    /**
     * Returns false when the marker row could not be deleted; the error is logged, not thrown.
     */
    private static boolean persistingEnd(Marker marker) {
        try {
            marker.undoPersist();
            return true;
        } catch (APIException e) {
            Log.log(SqlMessages.PROPERTY_TABLE_ACCESS, "Delete of " + marker.itsName, e);
            return false;
        }
    }


    /**
     * Cleanup the last failed gather.
     */
    public static synchronized void cleanFailedGatherInternal(long intervalStart, boolean isFlowMap)
        throws APIException {
        // Deletes every row of the chosen tables whose interval start equals the given time, one
        // statement per table.
        String[] tables = isFlowMap ? FLOWMAP_GATHER_STATS_TABLES : REGULAR_GATHER_STATS_TABLES;
        int cnt = BaseUtil.size(tables);
        for (int i = 0; i < cnt; ++i) {
            SqlConnectionPool.update(
                "Server.DBConfig",
                new SqlDeleteStats(intervalStart, tables[i]));
        }
    }

    /**
     * Cleanup the last failed gather.
     */
    public static synchronized boolean cleanFailedGather(long markerValue, boolean isFlowMapMarker) {
        // Rebuilds a marker from a stored time; for a flow map, its name comes from the current
        // thread.
        return cleanFailedGather(new Marker(isFlowMapMarker, markerValue));
    }

    /**
     * Cleanup the last failed gather.
     */
    public static synchronized boolean cleanFailedGather(Marker marker) {
        if (marker.itIsFlowMap) {
            Log.log(SqlMessages.CLEANUP_FLOWMAP_GATHER_ENTRIES, new Date(marker.itsValue));
        } else {
            Log.log(SqlMessages.CLEANUP_GATHER_ENTRIES, new Date(marker.itsValue));
        }

        // Deletes the interval's statistics first and the marker only afterwards, so if the
        // statistics delete fails the marker stays for a later try; either failure returns false.
        try {
            PersistenceMapperFactory.current().cleanFailedGathers(marker.itsValue, marker.itIsFlowMap);
        } catch (APIException e) {
            Log.log(e);
            return false;
        }
        if (!persistingEnd(marker)) {
            return false;
        }

        return true;
    }

    /**
     * Cleanup all failed gathers of the given kind.
     */
    public static synchronized boolean cleanFailedGathers(boolean isFlowMapMarker) {
        // With no thread excluded, every flow map marker is cleaned.
        return cleanFailedGathers(isFlowMapMarker, new ArrayList(0));
    }

    /**
     * Cleanup all failed gathers of the given kind, skipping the flow map ones of excluded threads other than
     * the current one.
     */
    public static synchronized boolean cleanFailedGathers(boolean isFlowMapMarker, List<String> excludedThreadNames) {
        List<Marker> markers = null;
        try {
            markers = Marker.getMarkers(isFlowMapMarker);
        } catch (APIException e) {
            Log.log(e);
            return false;
        }

        // No markers means there is nothing to clean, which counts as success.
        if (BaseUtil.isBlank(markers)) {
            return true;
        }

        if (!isFlowMapMarker) {
            // Only the first regular marker found is cleaned.
            return cleanFailedGather(markers.get(0));
        }

        String currentThreadName = Thread.currentThread().getName();
        for (Marker marker : markers) {
            String markerThreadName = marker.itsThreadName;

            // Markers of excluded threads other than this one are skipped, and markers with no
            // thread name are always cleaned; any other marker is cleaned too, and the first
            // failed cleanup ends the loop with false.
            if (markerThreadName != null &&
                excludedThreadNames.contains(markerThreadName) &&
                !currentThreadName.equals(markerThreadName) ||
                cleanFailedGather(marker)) {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Returns the time of the last FlowMap gather, but first sets it if needed.
     */
    public static synchronized long getLastFlowMapGatherStartTime(boolean setIfNeeded) throws APIException {
        SqlSelectPropertyValue sql = new SqlSelectPropertyValue(LAST_FLOWMAP_GATHER_START_TIME);
        SqlConnectionPool.query("Server.DBConfig", sql);
        String result = sql.getResult();

        long lastGatherTime;
        // A missing property is inserted with the current time and cached in MegaInterval when
        // setIfNeeded is true; otherwise 0 is returned, and an unparsable stored value also gives
        // 0.
        if (result == null) {
            if (setIfNeeded) {
                lastGatherTime = System.currentTimeMillis();
                SqlConnectionPool.query(
                    "Server.DBConfig",
                    new InsertIntoProperties(
                        LAST_FLOWMAP_GATHER_START_TIME,
                        formatMarkerDate(lastGatherTime)));

                MegaInterval.setLastFlowMapGatherStartTime(lastGatherTime);
            } else {
                lastGatherTime = 0L;
            }
        } else {
            try {
                lastGatherTime = parseMarkerDate(result).getTime();
            } catch (ParseException e) {
                Log.log(ApplicationMessages.PARSE_DATE_FAILED, new Object[]{ result }, e);
                lastGatherTime = 0L;
            }
        }

        return lastGatherTime;
    }

    public static void setLastFlowMapGatherStartTime(long lastGatherTime) throws APIException {
        // Make sure at least a value has been set before attempting to update it.
        if (MegaInterval.getLastFlowMapGatherStartTime() == 0L) {
            getLastFlowMapGatherStartTime(true);
        }

        // The UPDATE changes only an existing row, which is why the check above inserts one first.
        SqlConnectionPool.update(
                "Server.DBConfig",
                new UpdateProperty(
                        LAST_FLOWMAP_GATHER_START_TIME,
                        formatMarkerDate(lastGatherTime)));

        // Keeps the value cached in MegaInterval in step with the stored one.
        MegaInterval.setLastFlowMapGatherStartTime(lastGatherTime);
    }


    /**
     * In-memory form of a gather start row in the properties table: the name tells a regular
     * gather from a flow map one, and the value holds the start time as text.
     */
    private static class Marker {
        private String itsName;
        private long itsValue;
        private String itsValueString;
        private boolean itIsFlowMap;
        private String itsThreadName; // Only set for flow map

        private static final String REGULAR_GATHER_STARTED_NAME = "GatherStarted";
        private static final String FLOWMAP_GATHER_STARTED_PREFIX = "FlowMapGatherStarted";
        private static final String FLOWMAP_GATHER_NAME_SEPARATOR = "_";

        /**
         * Length of the prefix plus separator, 21, where a flow map marker's thread name begins.
         */
        private static final int FLOWMAP_SUFFIX_OFFSET_START =
            FLOWMAP_GATHER_STARTED_PREFIX.length() + FLOWMAP_GATHER_NAME_SEPARATOR.length();

        public Marker(String name, String startTime) {
            itsName = name;
            try {
                // If the stored text cannot be parsed, the error is logged and the time stays 0.
                itsValue = parseMarkerDate(startTime).getTime();
            } catch (ParseException e) {
                Log.log(ApplicationMessages.PARSE_DATE_FAILED, new Object[] { startTime }, e);
            }
            itsValueString = startTime;

            itIsFlowMap = itsName.startsWith(FLOWMAP_GATHER_STARTED_PREFIX);
            itsThreadName = getThreadNameFromPropertyName(name);
        }

        public Marker(boolean isFlowMap, long startTime) {
            // A flow map name includes the current thread, e.g. FlowMapGatherStarted_worker-1 for
            // a thread named worker-1.
            itsName = getPropertyName(isFlowMap);
            itsValue = startTime;
            itsValueString = formatMarkerDate(itsValue);

            itIsFlowMap = isFlowMap;
            if (itIsFlowMap) {
                itsThreadName = Thread.currentThread().getName();
            }
        }

        public void persist() throws APIException {
            SqlConnectionPool.update(
                "Server.DBConfig",
                new InsertIntoProperties(itsName, itsValueString));
        }

        public void undoPersist() throws APIException {
            SqlConnectionPool.update(
                    "Server.DBConfig",
                    new DeleteFromProperty(itsName));

        }

        private static String getPropertyName(boolean isFlowMapMarker) {
            if (isFlowMapMarker) {
                String threadName = Thread.currentThread().getName();
                return FLOWMAP_GATHER_STARTED_PREFIX + FLOWMAP_GATHER_NAME_SEPARATOR + threadName;
            }
            return REGULAR_GATHER_STARTED_NAME;
        }

        private static String getThreadNameFromPropertyName(String name) {
            // The name must be longer than 21 characters, so a bare prefix, or the prefix plus
            // separator, gives null; FlowMapGatherStarted_worker-1 gives worker-1.
            if (name.length() > FLOWMAP_SUFFIX_OFFSET_START && name.startsWith(FLOWMAP_GATHER_STARTED_PREFIX)) {
                return name.substring(FLOWMAP_SUFFIX_OFFSET_START);
            }
            return null;
        }

        /**
         * Reads every marker row of the requested kind; returns null rather than an empty list
         * when no row matches, because the list is only created when the first row is extracted.
         */
        private static List<Marker> getMarkers(boolean isFlowMap) throws APIException {
            class SqlTx extends SqlSelectStatement {
                public List<Marker> itsResults;

                public Object getPreparedStatementKey(DBType dbType) throws APIException {
                    return isFlowMap ? "GetFailedRegularGatherMakers" : "GetFailedFlowMapMarkers";
                }

                public void computeSelectParts(ISqlSelectBuilder.ISelectParts sqlParts) throws APIException {
                    sqlParts.setFields("name, value");
                    sqlParts.setFromClause("properties");
                    if (isFlowMap) {
                        // Flow map markers are matched by name prefix, since each name also
                        // carries a thread name.
                        sqlParts.setWhereClause("name like '" + FLOWMAP_GATHER_STARTED_PREFIX + "%'");
                    } else {
                        sqlParts.setWhereClause("name = '" + REGULAR_GATHER_STARTED_NAME + "'");
                    }
                }

                protected void extractResult(SqlConnection conn, ResultSet result, int index)
                        throws SQLException, APIException {
                    if (itsResults == null) {
                        itsResults = new ArrayList<Marker>();
                    }
                    // Reads name, then value, in select order, advancing the column index.
                    String name = result.getString(index++);
                    String value = result.getString(index++);
                    itsResults.add(new Marker(name, value));
                }
            }

            SqlTx sqlTx = new SqlTx();
            SqlConnectionPool.query("Server.DBConfig", sqlTx);
            return sqlTx.itsResults;
        }
    }

    /**
     * Inserts one batch, retrying on failure; it reports success to the optional per-table
     * counters and failure to the owning persistor through abort.
     */
    public static class PersistStatsJob<G extends RDBBase, T extends RDBBase> extends Job {
        private final SqlInsertRecordBatch itsBatch;
        private final PersistStatsInfo itsStatsInfo;
        private final StatisticPersistor<G,T> itsStatsPersistor;

        public PersistStatsJob(
                SqlInsertRecordBatch batch,
                PersistStatsInfo statsInfo,
                StatisticPersistor<G,T> statsPersistor) {
            itsBatch = batch;
            itsStatsInfo = statsInfo;
            itsStatsPersistor = statsPersistor;
        }

        public void run() {
            APIException lastException = null;

            int maxRetry = CommonSettings.STATISTIC_PERSISTENCE_MAX_RETRY._getValue();
            // Makes maxRetry + 1 attempts in all: with maxRetry 2, three tries before giving up.
            for (int count = 0; count <= maxRetry; ++count) {
                // Once the persistor is aborted, this job quits without another try.
                if (itsStatsPersistor.isAborted()) {
                    return;
                }

                if (itsStatsInfo != null && count > 0) {
                    itsStatsInfo.markRetry();
                }

                ClockCounter clockCounter =
                    itsStatsInfo != null ? new ClockCounter() : null;
                itsProfilePersistStatData.start();
                try {
                    SqlConnectionPool.update("Server.DBConfig", itsBatch);
                    if (itsStatsInfo != null) {
                        clockCounter.stop();
                        itsStatsInfo.persistedRecord(itsBatch.size(), clockCounter.toMicro());
                    }
                    return;
                } catch (APIException ex) {
                    lastException = ex;
                    // Failures are logged only until the persistor is aborted.
                    if (!itsStatsPersistor.isAborted()) {
                        Log.log(SqlMessages.STAT_PERSISTENCE_FAILURE, ex);
                    }
                } finally {
                    itsProfilePersistStatData.stop();
                }
            }

            // Reached only when every attempt failed; the stored exception makes later testAborted
            // calls throw.
            itsStatsPersistor.abort(new APIException(lastException, SqlMessages.STAT_PERSISTENCE_FAILURE));
        }
    }

    /**
     * Per-table counters shared by the jobs of one table; the methods are synchronized because
     * jobs may finish on different pool threads.
     */
    public static class PersistStatsInfo {
        public String itsTableName;
        private int itsBatchCount;
        private int itsRecordCount;
        private int itsPersistedRecordCount;
        private long itsTotalTime;
        private int itsTotalRetries;

        public PersistStatsInfo(String tableName) {
            itsTableName = tableName;
        }

        public synchronized void persistedRecord(int cnt, long time) {
            itsPersistedRecordCount += cnt;
            itsTotalTime += time;

            // Logs a summary once the persisted count reaches the total; the average is total time
            // divided by batch count, e.g. 30000 microseconds over 3 batches gives 10000.
            if (itsPersistedRecordCount == itsRecordCount) {
                StringBuffer buffer = new StringBuffer(128);
                long averageBatchTime = itsTotalTime / itsBatchCount;
                buffer.append(itsTableName).append(": ").append(itsBatchCount);
                buffer.append(" batch").append(itsBatchCount == 1 ? "" : "es");
                buffer.append(", ").append(itsRecordCount).append(" records");
                if (itsTotalRetries > 0) {
                    buffer.append(", Retries count: ").append(itsTotalRetries);
                }
                buffer.append(", time: ").append(Clock.toStringFromMicro(itsTotalTime)).append(" ms");
                buffer.append(" (avg batch time: ");
                buffer.append(Clock.toStringFromMicro(averageBatchTime)).append(")\n");
                Log.forceDebug(SqlMessages.CATALOG, buffer.toString());
            }
        }

        public synchronized void setNumberOfRecords(int cnt, int batchSize) {
            itsRecordCount = cnt;
            if (batchSize == 0) {
                // Without a batch size all records go in a single batch.
                itsBatchCount = cnt > 0 ? 1 : 0;
                return;
            }
            // Rounds up: 25 records with batch size 10 give 2 full batches, and since 25 > 20 a
            // third is added.
            itsBatchCount = cnt / batchSize;
            itsBatchCount += cnt > itsBatchCount * batchSize ? 1 : 0;
        }

        public synchronized void markRetry() {
            ++itsTotalRetries;
        }
    }

    /**
     * Deletes one table's statistics rows for a given interval start through a prepared statement.
     */
    protected static class SqlDeleteStats extends SqlPreparedStatement {
        protected long itsIntervalStart;
        protected String itsTableName;
        protected SqlDeleteStatsHashKey itsStatementKey;

        private static class SqlDeleteStatsHashKey extends HashKeyBase {
            public SqlDeleteStatsHashKey(String key) {
                super(key);
            }
        }

        public SqlDeleteStats(long intervalStart, String tableName) {
            itsIntervalStart = intervalStart;
            itsTableName = tableName;
            // Keyed by table name, so each table has its own prepared statement key.
            itsStatementKey = new SqlDeleteStatsHashKey(tableName);
        }

        public Object getPreparedStatementKey(DBType dbType) throws APIException {
            return itsStatementKey;
        }

        protected void execute(
                SqlConnection conn, StatementEntry entry, PreparedStatement prepStmt) throws SQLException, APIException {
            prepStmt.execute();
        }

        protected int populate(SqlConnection conn, PreparedStatement prepStmt, int index)
                throws SQLException, APIException {
            // Binds the interval start, converted to a timestamp by the connection, to the single
            // placeholder.
            prepStmt.setTimestamp(
                index++,
                conn._getTimestamp(itsIntervalStart));

            return index;
        }

        protected String buildSqlStatementString(DBType dbType) throws APIException {
            StringBuffer sqlBuffer = new StringBuffer(100);
            sqlBuffer.append("DELETE FROM ").append(itsTableName).append(" WHERE ");
            // act_gather rows are further limited to rollup type 'g'.
            if (itsTableName.equals("act_gather")) {
                sqlBuffer.append("rollupType = 'g' AND ");
            }

            sqlBuffer.append("itsIntervalStart = ?");
            return sqlBuffer.toString();
        }
    }

    public static class PersistStatsThreadPool extends ThreadPool {
        public PersistStatsThreadPool(String appCtxName, int minThread, int maxThread) {
            super(appCtxName, minThread, maxThread);
        }

        protected IQueue buildQueue() {
            return new ListQueue();
        }
    }

    /**
     * Binds name, then value, by position, so it relies on the properties table's first two
     * columns being in that order.
     */
    public static class InsertIntoProperties extends SqlPreparedStatement {
        private String itsName;
        private String itsValue;

        public InsertIntoProperties(String name, String value) {
            itsName = name;
            itsValue = value;
        }

        protected void execute(SqlConnection conn, StatementEntry entry, PreparedStatement stmt)
            throws SQLException, APIException {
            stmt.execute();
        }

        protected int populate(SqlConnection conn, PreparedStatement stmt, int index)
            throws SQLException, APIException {
            stmt.setString(index++, itsName);
            stmt.setString(index++, itsValue);
            return index;
        }

        protected String buildSqlStatementString(DBType dbType) throws APIException {
            return "INSERT INTO properties VALUES(?, ?)";
        }
    }

    private static class DeleteFromProperty extends SqlPreparedStatement {
        String itsName;

        private DeleteFromProperty(String name) {
            itsName = name;
        }

        protected void execute(SqlConnection conn, StatementEntry entry, PreparedStatement stmt)
            throws SQLException, APIException {
            stmt.execute();
        }

        protected int populate(SqlConnection conn, PreparedStatement stmt, int index)
            throws SQLException, APIException {
            stmt.setString(index++, itsName);
            return index;
        }

        protected String buildSqlStatementString(DBType dbType) throws APIException {
            return "DELETE FROM properties WHERE name = ?";
        }
    }

    private static class UpdateProperty extends SqlPreparedStatement {
        String itsName;
        String itsValue;

        public UpdateProperty(String name, String value) {
            itsName = name;
            itsValue = value;
        }

        protected void execute(SqlConnection conn, StatementEntry entry, PreparedStatement stmt)
                throws SQLException, APIException {
            stmt.execute();
        }

        protected int populate(SqlConnection conn, PreparedStatement stmt, int index)
                throws SQLException, APIException {
            // The value comes first to match the SET placeholder, which precedes the WHERE one.
            stmt.setString(index++, itsValue);
            stmt.setString(index++, itsName);
            return index;
        }

        protected String buildSqlStatementString(DBType dbType) throws APIException {
            return "UPDATE properties SET value = ? WHERE name = ?";
        }
    }
}
