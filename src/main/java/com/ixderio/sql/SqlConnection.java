package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.ProductSettings;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.soapstation.plugin.inproc.ISqlConnection;
import com.ixderio.util.Resource;
import com.ixderio.util.ResourcePool;
import com.ixderio.util.Shared;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates a connection to a back-end database.
 */
public class SqlConnection extends Resource
        implements ISqlConnection, ISqlConnectionEventNotifier {

    private static List<ErrorStateRule> itsErrorStates;

    /**
     * Check if exception is one of the connection invalid error.
     *
     * @param se The SQLException
     * @return true if the supplied SQLException (or one chained to it) is such an exception.
     */
    public static boolean _isInvalidConnectionException(SQLException se) {
        // Walks the whole getNextException chain. For each link every rule is tried, then the
        // message of its direct cause (one level only) is matched against the configured messages.
        while (se != null) {
            for (ErrorStateRule intf : SqlConnection.getErrorStates()) {
                if (intf.isInErrorState(se)) {
                    return true;
                }
            }

            Throwable cause = se.getCause();
            if (cause != null) {
                if (_isInvalidConnectionMsg(cause.getMessage())) {
                    return true;
                }
            }

            se = se.getNextException();
        }
        return false;
    }

    protected static int kPstmtCacheSize = 30;
    static {
        // if the property is set to an invalid value, it will use
        //    kPstmtCacheSize 30
        Integer _size = Integer.getInteger("com.ixderio.sql.pstmtCacheSize");
        // Integer.getInteger yields null for an absent or non-numeric property, and negative
        // values are ignored, so either way the default of 30 stays; 0 is accepted.
        if (_size != null) {
            int size = (_size).intValue();
            if (size >= 0) {
                kPstmtCacheSize = size;
            }
        }

        // Must run in this static block: _isInvalidConnectionException iterates itsErrorStates and
        // relies on it being non-null.
        initErrorStates();
    }

    /**
     * Default query timeout, which is to have no timeout.
     */
    public static final int DEFAULT_QUERY_TIMEOUT = 0;

    private Connection itsDBConnection;
    private DBType itsDBType;
    // statement cache, keyed by cache key
    protected SQLStmtCache itsCache;

    private static final int SQL_CALLBACK_CONNECTION_CLOSE = 1, SQL_CALLBACK_CONNECTION_ROLLBACK = 2;

    // Map<ISqlCallback, Object>
    protected Map<ISqlCallback, Object> itsISqlCallbacks = Collections.synchronizedMap(new IdentityHashMap<ISqlCallback, Object>());
    private boolean itsAutoCommitIsDirty; // when SqlConnection is acquired reset the autocommit if needed
    protected Integer itsGeneratedKeysType;
    private PreparedStatement itsTestStatement;
    private boolean itIsStale;

    /**
     * Fetches the wrapped JDBC connection.
     */
    public Connection getDBConnection() {
        return itsDBConnection;
    }

    /**
     * Fetches the wrapped SqlConnectionPool instance.
     */
    public SqlConnectionPool getSqlConnectionPool() {
        return (SqlConnectionPool) itsPool;
    }


    /**
     * Sets the type of this instance's underlying database connection.
     */
    public void setDBType(DBType type) {
        itsDBType = type;
    }


    /**
     * Fetches the type of this instance's underlying database connection.
     */
    public DBType getDBType() {
        return itsDBType;
    }

    /**
     * Fetches the stored generated keys type.
     */
    public Integer getGeneratedKeysType() {
        return itsGeneratedKeysType;
    }

    /**
     * Stores the generated keys type.
     */
    public void setGeneratedKeysType(Integer type) {
        itsGeneratedKeysType = type;
    }

    public SqlConnection(ResourcePool<SqlConnection> pool, Connection conn) {
        super(pool);
        itsDBConnection = conn;
        // Until setDBType is called, the OpenEdge retry in isStale and the MySQL adjustment in
        // _getTimestamp are both off.
        itsDBType = DBType.DB_UNKNOWN;
        // The cache size is read when the connection is created; the system property is read only
        // once, at class load.
        itsCache = new SQLStmtCache(1, kPstmtCacheSize);

        if (Log.debugOn())
            Log.log(SqlMessages.DB_CONNECTION_CREATED, itsDBConnection);
        assert itsDBConnection != null : "Created SqlConnection with null connection!";
    }

    @Override
    public boolean acquired(boolean logInvalid) {
        super.acquired(logInvalid);
        if (isInvalid(logInvalid))
            return false;
        try {
            // see if autocommit dirty bit set
            // if so, then reset autocommit to true
            if (itsAutoCommitIsDirty) {
                itsAutoCommitIsDirty = false;
                itsDBConnection.setAutoCommit(true);
            }
            return true;
        } catch (Exception ex) {
            // A failure to restore auto-commit invalidates the connection and reports it as not
            // acquired.
            invalidate();
            return false;
        }
    }

    /**
     * @return true if this connection is stale.  It is stale if preparing
     * or executing a test query results in a SQLException.
     */
    public synchronized boolean isStale() {
        return isStale(true);
    }

    private synchronized boolean isStale(boolean retryOk) {
        // Once stale, a connection stays stale: the flag is never cleared, so the test query is
        // not run again.
        if (itIsStale)
            return true;
        try {
            if (itsTestStatement == null) {
                // use the simplest possible statement
                itsTestStatement = itsDBConnection.prepareStatement("Select count(*) from properties where 1 = 0");
            }
            itsTestStatement.executeQuery().close();
            itIsStale = false;
        } catch (SQLException e2) {
            // on OpenEdge error -20036, re-prepare the test statement and try once more
            if (retryOk && itsTestStatement != null && (getDBType() == DBType.DB_OPENEDGE)
                    && BaseUtil.equals(e2.getSQLState(), "HY000") && e2.getErrorCode() == -20036) {
                try {
                    itsTestStatement.close();
                } catch (SQLException e3) {
                }
                itsTestStatement = null;
                return isStale(false);
            }
            itIsStale = true;
        }
        return itIsStale;
    }

    @Override
    public boolean isInvalid(boolean doFullCheck) {
        if (super.isInvalid(doFullCheck))
            return true;
        if (itsDBConnection == null)
            return true;
        try {
            // check to see if the physical connection is closed
            if (itsDBConnection.isClosed()) {
                invalidate();
                return true;
            }

            // check to see if the connection has been idle too long and should
            // be closed to release the DB connection socket resource.
            long minutes = CommonSettings.SQL_CONNECTION_POOL_IDLE_CHECK._getValue();
            // The setting is clamped to at least one minute; 5 minutes gives an interval of 5 * 60
            // * 1000 = 300000 ms.
            if (minutes < 1)
                minutes = 1;
            long interval = (minutes * 60L) * 1000L;

            // The idle check applies only after a release time has been recorded; until then the
            // value is 0 and idle time is not measured.
            if (itsLastReleaseTime > 0) {
                long nowMS = System.currentTimeMillis();
                long idleTimeMS = nowMS - itsLastReleaseTime;
                if (interval <= idleTimeMS) {
                    if (Log.debugOn())
                        Log.log(SqlMessages.DB_CONNECTION_CLOSING_IDLE, itsDBConnection);
                    invalidate();
                    return true;
                }
            }

            // The test query runs only on a full check, because it costs a database round trip.
            if (doFullCheck && isStale()) {
                if (Log.debugOn())
                    Log.log(SqlMessages.DB_CONNECTION_CLOSING_STALE, itsDBConnection);
                invalidate();
                return true;
            }
        } catch (Exception ex) {
            // if any exception is thrown, consider this a bad connection (mark it invalid)
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        super.close();

        if (itsDBConnection == null)
            return;
        try {
            if (!itWasKilled && Log.debugOn())
                Log.log(SqlMessages.DB_CONNECTION_CLOSED, itsDBConnection);

            if (itsTestStatement != null) {
                itsTestStatement.close();
                itsTestStatement = null;
            }
            // if connection was killed then this is a force close on a
            // maybe locked resource
            itsCache.closeAll(!itWasKilled);
            // Callbacks run before the JDBC connection is closed, so they still see it open.
            invokeCallback(SQL_CALLBACK_CONNECTION_CLOSE);
            // after this point, no method calls must be made on itsDBConnection!
            itsDBConnection.close();
        } catch (Exception e2) {
            if (!itWasKilled)
                Log.debug(SqlMessages.CATALOG, "SqlConnection.close - caught exception", e2);
            try {
                itsDBConnection.close();
            } catch (Exception e3) {
            }
        } finally {
            // Nulled even when a step above throws, so later isInvalid() calls report this
            // instance invalid and close() becomes a no-op.
            itsDBConnection = null;
        }
    }

    public void commit() throws SQLException {
        // Unlike rollback(), no stale check is made; driver errors reach the caller.
        itsDBConnection.commit();
    }

    public void rollback() throws APIException {
        // A stale connection has nothing to roll back; callbacks are then not told of a rollback.
        if (isStale())
            return; // no rollback necessary
        try {
            itsDBConnection.rollback();
            invokeCallback(SQL_CALLBACK_CONNECTION_ROLLBACK);
        } catch (SQLException ex) {
            throw new SqlException(ex);
        }
    }

    /**
     * Creates a Statement instance for the underlying connection.
     * This out-of-context Statement instance can be used in non-query
     * type commands such as ALTER TABLE.
     */
    public Statement createStatement() throws SQLException {
        // Not cached: the caller owns this statement and must close it, because close() only
        // releases cached statements.
        return itsDBConnection.createStatement();
    }

    /**
     * Creates a PreparedStatement instance for the underlying connection.
     * This out-of-context PrepardStatement instance can be used in non-query
     * type commands such as ALTER TABLE.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Not cached: the caller owns this statement and must close it.
        return itsDBConnection.prepareStatement(sql);
    }

    /**
     * Retrieve a prepared statement from the cache.
     * Retrieve it by cache key, if present
     * return it.  If not present, it is prepared and saved in the cache.
     * @param sql The cache key of the statement
     * @param query The SQL query used to create the statement if the
     * same statement is not already in the cache.
     */
    public PreparedStatement prepareStatement(String sql, Object query) throws SQLException {
        PreparedStatement pstmt = retrievePreparedStatement(sql);
        if (pstmt == null) {
            // query.toString() is evaluated only on a cache miss. The cache key and the SQL are
            // separate, so two different queries sharing a key both get the first statement
            // prepared.
            pstmt = prepareStatement(query.toString());
            savePreparedStatement(sql, pstmt);
        }
        return pstmt;
    }

    public PreparedStatement prepareStatementForUpdate(String sql, Object query) throws APIException {
        // Shares the cache with prepareStatement(String, Object); if a plain statement is already
        // cached under this key, that statement is returned, not a scrollable updatable one.
        PreparedStatement pstmt = retrievePreparedStatement(sql);
        if (pstmt == null) {
            try {
                pstmt = itsDBConnection.prepareStatement(query.toString(),
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
            } catch (SQLException ex) {
                throw new SqlException(ex);
            }
            savePreparedStatement(sql, pstmt);
        }
        return pstmt;
    }

    /**
     * Gets the auto commit state for the underlying connection.
     * Does not check if underlying connection is stale.
     * Returns false if the underlying connection has been closed.
     *
     * @return Whether or not auto commit is set
     * @throws APIException if auto commit could not be retrieved
     */
    public boolean isAutoCommit() throws APIException {
        if (itsDBConnection == null)
            return false;
        try {
            return (itsDBConnection.getAutoCommit());
        } catch (SQLException ex) {
            throw new SqlException(ex);
        }
    }

    public void setAutoCommit(boolean state) throws SQLException {
        // mark the autocommit as dirty when it is turned off
        itsAutoCommitIsDirty = !state;
        // now reset the autocommit state
        itsDBConnection.setAutoCommit(state);
    }

    private static List<ErrorStateRule> getErrorStates() {
        return itsErrorStates;
    }

    private static void initErrorStates() {
        itsErrorStates = new ArrayList<ErrorStateRule>();

        // HY000 with error codes 0, 2396 or 1012
        {
            itsErrorStates.add(new ErrorStateRule() {
                @Override

                public boolean isInErrorState(SQLException se) {
                    if (BaseUtil.equals(se.getSQLState(), "HY000")) {
                        if (se.getErrorCode() == 0)
                            return true;

                        if (se.getErrorCode() == 2396)
                            return true;

                        if (se.getErrorCode() == 1012)
                            return true;
                    }

                    return false;
                }
            });
        }
        // SQL state class 08: connection exception
        {
            itsErrorStates.add(new ErrorStateRule() {
                @Override

                public boolean isInErrorState(SQLException se) {
                    if (BaseUtil.startWith(se.getSQLState(), "08"))
                        return true;

                    return false;
                }
            });
        }
        // XCL16 with error code 20000, and HY000 with error codes -219901 or -20014
        {
            itsErrorStates.add(new ErrorStateRule() {
                @Override

                public boolean isInErrorState(SQLException se) {
                    if (BaseUtil.equals(se.getSQLState(), "XCL16") && se.getErrorCode() == 20000)
                        return true;

                    return false;
                }
            });

            itsErrorStates.add(new ErrorStateRule() {
                @Override

                public boolean isInErrorState(SQLException se) {
                    if (BaseUtil.equals(se.getSQLState(), "HY000")) {
                        switch (se.getErrorCode()) {
                            case -219901:
                            case -20014:
                                return true;
                        }
                    }
                    return false;
                }
            });
        }
        // messages configured as invalid connection messages
        {
            itsErrorStates.add(new ErrorStateRule() {
                @Override

                public boolean isInErrorState(SQLException se) {
                    return _isInvalidConnectionMsg(se.getMessage());
                }
            });
        }
    }

    /**
     * If the input has a nested SQLException and this connection is stale,
     * then invalidate the connection for clean up.
     *
     * @param ex
     * @return true if invalidation occurred, false if not.
     */
    public boolean invalidateIfNeeded(APIException ex) {
        SQLException nsex = null;
        Throwable nested = ex._getNested();
        // Only a directly nested SQLException is considered; deeper causes are not unwrapped.
        if (nested instanceof SQLException)
            nsex = (SQLException) nested;
        else
            return false;
        return invalidateIfNeeded(nsex);
    }

    public boolean invalidateIfNeeded(SQLException ex) {
        // The exception itself is not inspected; whether the connection is invalidated rests only
        // on the stale test query.
        if (!isStale())
            return false;
        if (Log.debugOn())
            Log.log(SqlMessages.DB_CONNECTION_INVALID, itsDBConnection);

        // The pool is notified before this connection invalidates itself.
        if (itsPool != null)
            itsPool.invalidateUnusedIfNeeded(true);
        if (Log.debugOn())
            Log.log(SqlMessages.DB_CONNECTION_CLOSING_STALE, itsDBConnection);
        invalidate();
        return true;
    }

    private static boolean _isInvalidConnectionMsg(String msg) {
        if (BaseUtil.isBlank(msg))
            return false;

        VectorOfString msgs = null;

        // Any failure to read the settings is treated as no configured messages, so only the
        // SQLState rules apply.
        try {
            ProductSettings prodSettings = (ProductSettings) Shared.designConfigMgr().get("com.ixderio.ProductSettings.KEYID");
            msgs = prodSettings.getInvalidDBConnectionMsgs();
        } catch (Exception e) {
        }

        if (!BaseUtil.isBlank(msgs)) {
            // Matching is a substring test against the lowercased message.
            msg = msg.toLowerCase();

            for (int i = 0; i < msgs.size(); i++) {
                if (msg.indexOf(msgs.typedGet(i)) >= 0)
                    return true;
            }
        }

        return false;
    }

    /**
     * Obtains a maximum value given a table definition.
     * @param tableName The name of the target table.
     * @param columnName The column whose maximum value is searched for.
     */
    public long _getMaxLong(String tableName, String columnName)
            throws APIException {
        return _getMaxLong(tableName, columnName, 0, Long.MAX_VALUE);
    }

    /**
     * Obtains a maximum within a range value given a table definition.
     * @param tableName The name of the target table.
     * @param columnName The column whose maximum value is searched for.
     * @param minLong The minimum value the column can have.
     * @param maxLong The maximum value the column can have.
     */
    public long _getMaxLong(String tableName, String columnName, long minLong, long maxLong)
            throws APIException {
        ResultSet rset = null;
        Statement stmnt = null;
        SqlException ex = null;

        StringBuffer sb = new StringBuffer(512);
        synchronized (sb) {
            sb.append("select max(").append(columnName).append(") from ").append(tableName);
            sb.append(" where ").append(columnName).append(">=").append(minLong);
            // The upper bound is added only below Long.MAX_VALUE. For column id, table t, min 0
            // and max 50 this gives "select max(id) from t where id>=0 and id<=50".
            if (maxLong < Long.MAX_VALUE)
                sb.append(" and ").append(columnName).append("<=").append(maxLong);
            String sql = sb.toString();

            ClockProfile profile = null;
            if (SqlStatement.profilingEnabled()) profile = SqlStatement.locateProfiler(sql);
            if (profile != null) profile.start();
            try {
                stmnt = itsDBConnection.createStatement();
                rset = stmnt.executeQuery(sql);
                if (rset != null) {
                    if (rset.next())
                        return Math.max(minLong, rset.getLong(1));
                }
            } catch (SQLException e) {
                invalidateIfNeeded(e);
                ex = new SqlException(e);
                throw ex;
            } finally {
                if (profile != null) profile.stop();
                processFinally(ex, rset, stmnt);
            }
        }
        return minLong;
    }

    /**
     * Closes a result-set and statement object, if open.  A failure while
     * closing either object is logged if no Exception was passed in, and
     * may invalidate the connection.
     * @param e The Exception reference, or null if one does not exist.
     * @param rset The ResultSet reference, or null if one does not exist.
     * @param stmnt The Statement reference, or null if one does not exist.
     */
    protected void processFinally(Exception e, ResultSet rset, Statement stmnt) {
        // Each close is attempted separately, so a failure closing the result set still lets the
        // statement close. A close failure is logged only when no earlier exception was passed in.
        try {
            if (rset != null)
                rset.close();
        } catch (SQLException ex2) {
            if (e == null) {
                e = ex2;
                Log.log(new SqlException(ex2));
            }
            invalidateIfNeeded(ex2);
        }

        try {
            if (stmnt != null)
                stmnt.close();
        } catch (SQLException ex2) {
            if (e == null) {
                e = ex2;
                Log.log(new SqlException(ex2));
            }
            invalidateIfNeeded(ex2);
        }
    }

    //-----------------------------------------------------------------------------------------
    // INSERT RECORDS to database
    //-----------------------------------------------------------------------------------------

    /**
     * Inserts data into the database based on meta data.
     * @param recordName The name of the table.
     * @param fields The list of fields and values to append to a new record instance.
     * @param values The list of values to set into the fields.
     * @throws APIException if the record could not be inserted.
     */
    public void insertRecord(String recordName, Record.SqlField[] fields, Object[] values)
            throws APIException {
        try {
            insert(recordName, fields, values);
        } catch (SQLException ex2) {
            if (invalidateIfNeeded(ex2))
                throw new BadSqlConnectionException(ex2);
            else
                throw new SqlException(ex2);
        }
    }


    /**
     * Inserts records into the database based on meta data.
     * @param recordName The name of the table.
     * @param fields The list of fields and values to append to a new record instance.
     * @param values The list data to use to instantiate new record instances.
     * @throws APIException if the record could not be inserted.
     */
    public void insertRecordBatch(String recordName, Record.SqlField[] fields, List<?> values)
            throws APIException {
        try {
            insertBatch(recordName, fields, values, DEFAULT_QUERY_TIMEOUT);
        } catch (SQLException ex2) {
            if (invalidateIfNeeded(ex2))
                throw new BadSqlConnectionException(ex2);
            else
                throw new SqlException(ex2);
        }
    }

    /**
     * Inserts data into the database based on meta data.
     * @param query The name of the target table.
     * @param binding The column bindings to use for adding the input data.
     * @param data The data to add to the target table.
     * @throws SQLException if the operation could not be performed.
     */
    public void insert(String query, Record.SqlField[] binding, Object[] data)
            throws SQLException, APIException {
        // call insertBatch for single record insert because insertBatch caches the PreparedStatement
        insertBatch(query, binding, Collections.singletonList(data), DEFAULT_QUERY_TIMEOUT);
    }

    /**
     * Inserts data into the database based on meta data.
     * @param query The name of the target table.
     * @param binding The column bindings to use for adding the input data.
     * @param data The data to add to the target table.
     * @param queryTimeout the queryTimeout in seconds for this statement
     * @throws SQLException if the operation could not be performed.
     */
    public void insertBatch(String query, Record.SqlField[] binding, List<?> data, int queryTimeout)
            throws SQLException, APIException {
        // Read before the empty check, but auto-commit is only changed when there are rows. When
        // it was on, the whole batch runs as one transaction: it is turned off here, committed
        // after executeBatch, rolled back on SQLException, and turned back on in finally.
        boolean myCommit = isAutoCommit();
        int numRows = BaseUtil.size(data);
        if (numRows == 0)
            return;
        // Only the first row decides the mode, so every row must be of the same kind; mixing
        // ISqlBatchInsertItem rows with Object[] rows fails with a ClassCastException partway
        // through the batch.
        boolean usingProvider = (data.get(0) instanceof ISqlBatchInsertItem);

        if (myCommit)  // turn autocommit off until commit/rollback happens
            this.setAutoCommit(false);

        // Prep for perf/stress testing
        ClockProfile.Size size = null;
        if (SqlStatement.profilingEnabled())
            size = SqlStatement.locateProfiler("SQL: Insert into Table: " + query, "#Rows");
        if (size != null) size.start(numRows);

        // If statement tracing is turned on, set up a new message-
        boolean isTracingStatements = CommonSettings.SQL_CONNECTION_TRACE_STATEMENTS.isTrue();
        StringBuffer sb = isTracingStatements ? new StringBuffer() : null;
        try {
            if (isTracingStatements) {
                sb.append("Creating record using connection ");
                toString(sb);
                sb.append(".\n");
            }
            PreparedStatement pstmt = retrieveInsertPreparedStatement(query, query, binding, sb);
            pstmt.clearBatch();
            pstmt.clearParameters();
            pstmt.setQueryTimeout(queryTimeout);

            for (int i = 0; i < numRows; ++i) {
                // Placeholder numbering restarts at 1 for every row, since each row is one
                // addBatch() of the same statement.
                int k = 1;
                if (usingProvider) {
                    @SuppressWarnings("null") ISqlBatchInsertItem builder = (ISqlBatchInsertItem) data.get(i);
                    builder.populateStatement(this, pstmt, k);
                } else {
                    Object[] vals = (Object[]) data.get(i);

                    for (int j = 0; j < binding.length; j++) {
                        Record.SqlField next = binding[j];
                        // vals is indexed by binding position, not by placeholder, so each row
                        // array must be as long as binding and carries an ignored slot for every
                        // PK_AUTO_INC field. For binding [id(auto), name, ts] and vals [x, "a",
                        // t], "a" goes to placeholder 1 and t to placeholder 2.
                        if (next.getType().equals(SqlFieldType.PK_AUTO_INC))
                            continue;
                        next._setField(pstmt, k, vals[j], getDBType());
                        k++;
                    }
                }
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.clearParameters();

            if (myCommit)
                commit();

            // If tracing is turned on, then append to the
            // completion notice that this statement executed with
            // no error.
            if (isTracingStatements) {
                sb.append("Completed successfully.");
            }
        } catch (SQLException ex) {
            // If tracing is turned on, then append to the
            // completion notice that this statement executed with
            // an error.
            if (isTracingStatements) {
                sb.append("Inserting the record failed.\n");
                sb.append(APIException.stackDump(ex));
            }
            if (myCommit)
                rollback(); // if auto-commit is on we need to rollback

            throw ex;
        } finally {
            if (size != null) size.stop();
            if (myCommit)
                this.setAutoCommit(true);  // reset auto-commit if needed

            // If tracing is turned on, output completion message:
            if (isTracingStatements) {
                Log.forceDebug(SqlMessages.CATALOG, sb);
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    // GENERIC PREPARED STATEMENT BUILDING METHODS
    //-----------------------------------------------------------------------------------------

    /**
     * Retrieves a prepared statement for inserting records into the database.
     * This is only for situations where multiple iterations will be done for
     * the same statement.  The cacheKey parameter may be null,
     * in which case the string given by the table parameter
     * will be used in its place as
     * the key for the cache.  If the key is in the cache, the prepared statement
     * from there will be returned.  If the key is not in the cache, the prepared
     * statement will be generated and then stored in the cache before being
     * returned.
     * @param table The name of the target table for which insert statements will be
     * generated.
     * @param cacheKey The key with which to identify this request in the Cache.
     * null to use table name.
     * @param fields The list of fields describing which columns should have values
     * set into them, as well as the meta data for data types and domain sizes.
     * (used to generate the statement, but not for caching, so columns in the
     * table that are not referenced here will not be set in the prepared statement
     * when it is cached, and those that are will be set).
     * @param optionalSqlSink A StringBuffer which will be populated with the SQL string if non-null
     * @return A PreparedStatement with enough placeholders for setting all the columns specified.
     * @throws SQLException if this driver is unable to create a PreparedStatement for the requested
     * list of columns.
     */
    public PreparedStatement retrieveInsertPreparedStatement(String table, String cacheKey, Record.SqlField[] fields,
                                                             StringBuffer optionalSqlSink) throws SQLException {
        // The key defaults to the table name, so two different field lists for one table must use
        // different keys or they share the first statement.
        if (cacheKey == null)
            cacheKey = table;

        // If there was a matching entry, return the prepared statement:
        PreparedStatement pstmt = retrievePreparedStatement(cacheKey);
        if (pstmt != null) {
            return pstmt;
        }
        // Form the "insert" prepared statement for the given table fields:
        StringBuffer sb = new StringBuffer(128);
        StringBuffer args = new StringBuffer(64);

        synchronized (sb) {
            synchronized (args) {
                sb.append("INSERT INTO ").append(table).append('(');
                int k = 0;
                for (int i = 0; i < fields.length; ++i) {
                    // Auto-increment keys are left for the database to fill. For fields [id(auto),
                    // name, ts] on table t this builds "INSERT INTO t(name,ts) VALUES(?,?)".
                    if (fields[i].getType().equals(SqlFieldType.PK_AUTO_INC))
                        continue;
                    if (k > 0) {
                        sb.append(',');
                        args.append(',');
                    }
                    sb.append(fields[i].getName());
                    args.append('?');
                    ++k;
                }
                sb.append(") VALUES(").append(args).append(")");
            }
            // The sink is filled only when a statement is built, not on a cache hit.
            if (optionalSqlSink != null) optionalSqlSink.append(sb);
        }
        PreparedStatement ret = this.itsDBConnection.prepareStatement(sb.toString());
        savePreparedStatement(cacheKey, ret);
        return ret;
    }


    /**
     * Retrieves a prepared statement for updating records in the database.
     * This is only for situations where multiple iterations will be done for
     * the same statement.  The cacheKey parameter may be null,
     * in which case the string given by the table parameter
     * will be used in its place as
     * the key for the cache.  If the key is in the cache, the prepared statement
     * from there will be returned.  If the key is not in the cache, the prepared
     * statement will be generated and then stored in the cache before being
     * returned.
     * @param table The name of the target table for which update statements will be
     * generated.
     * @param cacheKey The key with which to identify this request in the Cache.
     * null to use table name.
     * @param setFields The list of fields describing which columns should have a
     * value set into them, as well as the meta data for data types and domain
     * sizes.  These columns only participate in the "SET x=y,z=a" portion of the
     * statement.
     * @param whereFields The list of fields describing which columns this update
     * is keyed by.  That is, these columns participate in the "WHERE w=3 AND v=0"
     * portion of the statement.
     * @param optionalSqlSink A StringBuffer which will be populated with the SQL string if non-null
     * @return A PreparedStatement with enough placeholders for setting all the columns specified.
     * @throws APIException if this driver is unable to create a PreparedStatement for the requested
     * list of columns.
     */
    public PreparedStatement retrieveUpdatePreparedStatement(String table,
                                                             String cacheKey,
                                                             Record.SqlField[] setFields,
                                                             Record.SqlField[] whereFields,
                                                             StringBuffer optionalSqlSink)
            throws APIException {
        // If the caller didn't specify a key, use the table name:
        if (cacheKey == null)
            cacheKey = table;

        // See if this is one we already have:
        PreparedStatement pstmt = retrievePreparedStatement(cacheKey);
        if (pstmt != null)
            return pstmt;

        // Form the "UPDATE record SET..." portion, and put it in a StringBuffer:
        StringBuffer sb = new StringBuffer(128);
        synchronized (sb) {
            sb.append("UPDATE ").append(table).append(" SET ");

            int k = 0;
            for (int i = 0; i < setFields.length; ++i) {
                // PK_AUTO_INC fields are skipped in SET but not in WHERE. Placeholders are
                // numbered SET first, then WHERE, as in "UPDATE t SET a=?,b=? WHERE id=?".
                if (setFields[i].getType().equals(SqlFieldType.PK_AUTO_INC))
                    continue;
                if (k > 0)
                    sb.append(',');
                sb.append(setFields[i].getName()).append("=?");
                ++k;
            }
            // Add the "WHERE" constraint fields to the same StringBuffer:
            if (BaseUtil.size(whereFields) > 0) {
                sb.append(" WHERE ");

                k = 0;
                for (int i = 0; i < whereFields.length; ++i) {
                    if (k > 0)
                        sb.append(" AND ");
                    sb.append(whereFields[i].getName()).append("=?");
                    ++k;
                }
            }
            if (optionalSqlSink != null) optionalSqlSink.append(sb);
        }

        // Now we finally convert them to a real prepared statement:
        PreparedStatement ret;
        try {
            ret = this.itsDBConnection.prepareStatement(sb.toString());
        } catch (SQLException ex) {
            throw new SqlException(ex);
        }
        savePreparedStatement(cacheKey, ret);
        return ret;
    }


    //-----------------------------------------------------------------------------------------

    /**
     * Executes a query and collects the values of all columns of all
     * returned rows, in order, into a single list.
     * @param sql The query to execute.
     * @return The column values of all rows, or null if no values were returned.
     * A value of null inside the list implies that the field value was null.
     */
    public List<Object> select(String sql) throws APIException {
        ResultSet rset = null;
        Statement stmnt = null;
        SqlException ex = null;

        ClockProfile profile = null;
        if (SqlStatement.profilingEnabled()) profile = SqlStatement.locateProfiler(sql);
        if (profile != null) profile.start();

        // If statement tracing is on, get a buffer and initialize a message:
        boolean isTracingStatements = CommonSettings.SQL_CONNECTION_TRACE_STATEMENTS.isTrue();
        StringBuffer sb = isTracingStatements ? new StringBuffer() : null;

        try {
            List<Object> buffer = null;

            // If trace is enabled, then prepare a trace message.
            if (isTracingStatements) {
                sb.append("Selecting record using connection ");
                toString(sb);
                sb.append(".\n");
            }
            stmnt = itsDBConnection.createStatement();
            rset = stmnt.executeQuery(sql);

            if (rset != null) {
                // Values are flattened row by row: 2 rows of 3 columns give 6 entries, and callers
                // must know the column count to split them. buffer stays null when no row is
                // returned.
                while (rset.next()) {
                    int numCol = rset.getMetaData().getColumnCount();

                    for (int i=1; i <= numCol; i++) {
                        if (buffer==null) buffer = new ArrayList<Object>();
                        Object obj = rset.getObject(i);
                        buffer.add(obj);
                    }
                }
            }

            // If trace is enabled, then append a completion notice.
            if (isTracingStatements) {
                sb.append("Completed successfully.\n\n");
            }
            return buffer;
        } catch (SQLException e) {
            // If tracing is turned on, then append to the
            // completion notice that this statement executed with
            // an error and the trace will be reported later on from the
            // finally clause.
            if (isTracingStatements) {
                sb.append("Selecting the record failed.\n\n");
                sb.append(APIException.stackDump(e));
            }
            invalidateIfNeeded(e);
            ex = new SqlException(e);
            throw ex;
        } finally {
            if (profile != null) profile.stop();
            processFinally(ex, rset, stmnt);

            // If trace is enabled, then output the message.
            if (isTracingStatements) {
                Log.forceDebug(SqlMessages.CATALOG, sb);
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    // MISC SQL FUNCTIONS
    //-----------------------------------------------------------------------------------------

    /**
     * Converts a long millisecond value since 1970 into a java.sql.Timestamp instance.
     */
    public Timestamp _getTimestamp(long millis) {
        return (SqlConnection._getTimestamp(millis, itsDBType));
    }

    /**
     * Converts a long millisecond value since 1970 into a java.sql.Timestamp instance.
     */
    public static Timestamp _getTimestamp(long millis, DBType connType) {
        // For MySQL the current default-zone DST offset is added: 3600000 ms while daylight time
        // is in effect, 0 otherwise.
        if (connType == DBType.DB_MYSQL) {
            Calendar cal = new GregorianCalendar();
            int offset = cal.get(Calendar.DST_OFFSET);
            return new Timestamp(millis + offset);
        } else {
            return new Timestamp(millis);
        }
    }

    public static String fetchStringValueForBoolean(boolean boolVal) {
        // Booleans are stored as the strings "1" and "0".
        return boolVal ? "1" : "0";
    }

    /**
     * Retrieve a prepared statement from the cache by key.
     * @param key The cache key of the statement
     * @return The cached statement, or null if not present.
     */
    public PreparedStatement retrievePreparedStatement(Object key) {
        return (PreparedStatement) retrieveCacheEntry(key);
    }


    /**
     * Retrieves cached item by key object.
     * @param key
     */
    public Object retrieveCacheEntry(Object key) {
        return itsCache.get(key);
    }

    /**
     * Save a prepared statement to the cache.
     * @param key The key which uniquely identifies the SQL query
     * @param pstmt The prepared statement to be cached
     */
    public void savePreparedStatement(Object key, PreparedStatement pstmt) {
        saveCacheEntry(key, pstmt);
    }


    /**
     * Save an entry to the cache.
     * @param key The key which uniquely identifies the entry
     * @param obj The object to be cached
     */
    public void saveCacheEntry(Object key, Object obj) {
        itsCache.put(key, obj);
    }


    /**
     * Removes a cache entry by key.
     */
    public void removeCacheEntry(Object key) {
        itsCache.remove(key);
    }


    /**
     * Converts the connection to a human readable string
     */
    public void toString(StringBuffer sb) {
        // Requires an open connection; after close() the wrapped connection is null.
        sb.append(itsDBConnection.toString()).append(" at ").append(((SqlConnectionPool) itsPool).getUrl());
    }

    /**
     * Returns the underlying JDBC Connection, if any.
     */
    public Connection getRawConnection() {
        return itsDBConnection;
    }

    public void registerCallback(ISqlCallback ISqlCallback) {
        // Keyed by identity: registering the same object twice keeps one entry, while equal but
        // distinct objects each get their own.
        itsISqlCallbacks.put(ISqlCallback, null);
    }

    public void unRegisterCallback(ISqlCallback ISqlCallback) {
        itsISqlCallbacks.remove(ISqlCallback);
    }

    private void invokeCallback(int context) {
        // Callbacks are copied first, so a callback may register or unregister during notification
        // without disturbing the loop.
        ISqlCallback[] callbacks = (itsISqlCallbacks.keySet()).toArray(new ISqlCallback[0]);

        for (int i = 0; i < callbacks.length; i++) {
            if (context == SQL_CALLBACK_CONNECTION_CLOSE) {
                callbacks[i].connectionClosed();
            } else {
                callbacks[i].connectionRolledBack();
            }
        }
    }

    /**
     * One test per recognized kind of connection failure; a match in any rule makes the exception
     * count as an invalid connection.
     */
    interface ErrorStateRule {
        boolean isInErrorState(SQLException ex);
    }
}
