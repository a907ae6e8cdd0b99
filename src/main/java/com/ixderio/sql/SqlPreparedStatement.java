/*
 * Base for statements run as a JDBC PreparedStatement cached on the connection. retrieve looks the
 * entry up by getPreparedStatementKey, which by default is the SQL text for the database type. On
 * a miss it builds one through buildStatement and prepareStatement. The final execute binds
 * parameters with populate from index 1, runs the subclass's execute, and always clears parameters
 * afterwards. The public execute hands off to the superclass, and on one OpenEdge error it drops
 * the cached statement and retries once.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.SqlMessages;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class SqlPreparedStatement extends SqlStatement {
    
    /**
     * The failure flag tells clearParameters that an exception is already propagating, so a second
     * error while clearing does not replace the original one.
     */
    protected final void execute(SqlConnection connection, StatementEntry entry) throws SQLException, APIException {
        PreparedStatement pstmt = (PreparedStatement) entry.getStatement();
        boolean failure = false;
        try {
            // JDBC parameters are 1-based; populate returns the next free index so that nested
            // statements can keep binding after it.
            populate(connection, pstmt, 1);

            execute(connection, entry, pstmt);
        } catch (APIException e) {
            failure = true;
            throw e;
        } catch (SQLException e) {
            failure = true;
            throw e;
        } finally {
            clearParameters(pstmt, failure);
        }
    }

    public void execute(SqlConnection connection) throws SQLException, APIException {
        execute(connection, true);    // allow retry
    }
    
    /**
     * A retry happens only for OpenEdge with SQLState HY000 and error code -20036. The cached
     * entry is removed so the next run prepares the statement afresh. The retry passes false, so a
     * repeated failure is rethrown instead of looping. Every other SQLException is rethrown
     * unchanged.
     */
    public void execute(SqlConnection connection, boolean allowRetry) throws SQLException, APIException {
        try {
            super.execute(connection);
        } catch (SQLException e) {
            if (allowRetry) {
                if (connection.getDBType() == DBType.DB_OPENEDGE) {
                    // On OpenEdge error HY000/-20036 remove the cached preparedStatement
                    // and retry once
                    if (BaseUtil.equals(e.getSQLState(), "HY000") && e.getErrorCode() == -20036) {
                        remove(connection);
                        // Retry execution
                        execute(connection, false);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    protected abstract int populate(SqlConnection connection, PreparedStatement pstmt, int index)
        throws SQLException, APIException;

    protected abstract void execute(SqlConnection connection, StatementEntry entry, PreparedStatement pstmt) throws SQLException, APIException;
    
    /**
     * When error is true, a failure to clear is swallowed so that it cannot hide the exception
     * already being thrown.
     */
    protected void clearParameters(PreparedStatement pstmt, boolean error) throws SQLException, APIException {
        if (pstmt != null) {
            try {
                pstmt.clearParameters();
            } catch (SQLException e) {
                if (!error) throw e;
            }
        }
    }
    
    /**
     * The SQL is built for the connection's database type and then prepared through
     * prepareStatement, which subclasses can override to request generated keys.
     */
    protected StatementEntry buildStatement(SqlConnection connection) throws SQLException, APIException {
        String sql = buildSqlStatementString(connection.getDBType());
        
        if (LOG_SQL) {
            Log.forceDebug(SqlMessages.CATALOG, "SQL Statement: " + sql);
        }
        
        return new StatementEntry(sql, prepareStatement(connection, sql));
    }
    
    protected Statement prepareStatement(SqlConnection connection, String sql) throws SQLException, APIException {
        return connection.prepareStatement(sql);
    }
    
    /**
     * The cache key must be the same one that remove computes; otherwise a removed entry would
     * stay cached and keep being reused.
     */
    public StatementEntry retrieve(SqlConnection connection) throws SQLException, APIException {
        Object stmtKey = getPreparedStatementKey(connection.getDBType());
        
        StatementEntry entry = (StatementEntry) connection.retrieveCacheEntry(stmtKey);
        if (entry == null) {
            // Didn't exist in cache - so create statement
            entry = buildStatement(connection);
            // Save in cache for future
            connection.saveCacheEntry(stmtKey, entry);
        }
        return entry;
    }

    public void closeStatement(StatementEntry entry) {
        assert(entry != null && entry.getStatement() != null && entry.getStatement() instanceof PreparedStatement) :
            "Expected PreparedStatement, got " + entry.getStatement().getClass().getName();
    }

    public void remove(SqlConnection connection) throws SQLException, APIException {
        // Delete statement from cache
        connection.removeCacheEntry(getPreparedStatementKey(connection.getDBType()));
    }
    
    /**
     * The default key is the SQL text, so statements that generate identical SQL on one connection
     * share a single cached PreparedStatement.
     */
    public Object getPreparedStatementKey(DBType type) throws APIException {
        return buildSqlStatementString(type);
    }
}
