/*
 * Base class for statements that render their SQL text for the connection's database type, open a
 * plain JDBC Statement for it and run it. execute(SqlConnection) fetches an entry through
 * retrieve, optionally logs it, runs the subclass's execute(c, entry) and closes the statement in
 * a finally block. When profiling is on, each run is timed under a profile shared by every
 * statement with the same key. Subclasses supply buildSqlStatementString and the two-argument
 * execute.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SqlMessages;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SqlStatement extends SqlTxBase
{
    /**
     * These flags are read once, when the class is initialised, from JVM system properties; each
     * is true only if its property is set to "true", ignoring case.
     */
    protected static boolean LOG_SQL = Boolean.getBoolean("com.ixderio.sql.Log");
    protected static boolean TRACE_SQL = Boolean.getBoolean("com.ixderio.sql.Trace");
    protected static boolean PROFILE_SQL = Boolean.getBoolean("com.ixderio.sql.Profile");

    /**
     * Stays null unless ClockProfile.enabled() and PROFILE_SQL were both true at class load, and
     * that null check is the profiling switch used by profilingEnabled and execute.
     */
    protected static Map<String, ClockProfile> itsClockProfileCache;

    static {
        if (ClockProfile.enabled() && PROFILE_SQL)
            itsClockProfileCache = new HashMap<>();
    }

    public static boolean profilingEnabled()
    {
        return itsClockProfileCache != null;
    }

    /**
     * Returns the single profile kept for this SQL text, creating it on first use; the lock makes
     * concurrent callers with the same text share one object, named with a "SQL: " prefix.
     */
    public static SqlStatementClockProfile locateProfiler(String SQL)
    {
        SqlStatementClockProfile p;
        synchronized (itsClockProfileCache) {
            p = (SqlStatementClockProfile) itsClockProfileCache.get(SQL);
            if (p == null) {
                p = new SqlStatementClockProfile("SQL: " + SQL);
                itsClockProfileCache.put(SQL, p);
            }
        }
        return p;
    }

    /**
     * Same lookup-or-create as above, but it stores a ClockProfile.Size tagged with the given type
     * under the SQL text.
     */
    public static ClockProfile.Size locateProfiler(String SQL, String type)
    {
        ClockProfile.Size p;
        synchronized (itsClockProfileCache) {
            p = (ClockProfile.Size) itsClockProfileCache.get(SQL);
            if (p == null) {
                p = new ClockProfile.Size("SQL: " + SQL, type);
                itsClockProfileCache.put(SQL, p);
            }
        }
        return p;
    }

    /**
     * Pairs the rendered SQL with the JDBC statement made for it; toString yields the SQL, so
     * traces and error messages show the text.
     */
    protected static class StatementEntry implements SQLStmtCache.IStatementEntry
    {
        protected String itsSQL;
        protected Statement itsStatement;

        public StatementEntry(String sql, Statement stmt)
        {
            itsSQL = sql;
            itsStatement = stmt;
        }

        public String getSQL()
        {
            return itsSQL;
        }

        public Statement getStatement()
        {
            return itsStatement;
        }

        @Override
        public String toString()
        {
            return getSQL();
        }
    }

    /**
     * No connection is at hand here, so the SQL is rendered for DB_UNKNOWN; a rendering failure is
     * logged and its text returned instead of being thrown.
     */
    @Override
    public String toString()
    {
        try {
            return buildSqlStatementString(DBType.DB_UNKNOWN);
        } catch (Exception e) {
            Log.log(ApplicationMessages.EXCEPTION, e);
            return e.toString();
        }
    }

    /**
     * Hook used by execute to obtain the entry; execute closes whatever this returns once the run
     * ends.
     */
    public StatementEntry retrieve(SqlConnection c) throws SQLException, APIException
    {
        return buildStatement(c);
    }

    /**
     * A failure while closing is only logged, so a close in execute's finally block never replaces
     * an exception thrown by the statement itself.
     */
    public void closeStatement(StatementEntry se)
    {
        assert se != null && se.getStatement() != null && se.getStatement() instanceof Statement : "Expected Statement, got " + se.getStatement().getClass().getName();
        if (se != null && se.getStatement() != null) {
            try {
                se.getStatement().close();
            } catch (Exception e) {
                Log.log(ApplicationMessages.EXCEPTION, e);
            }
        }
    }

    public void remove(SqlConnection c) throws SQLException, APIException
    {}

    /**
     * The order is fixed: build, trace, run (timed when profiling), then close in finally, so the
     * statement is released even when the run throws.
     */
    @Override
    public void execute(SqlConnection c) throws SQLException, APIException
    {
        StatementEntry stmt = retrieve(c);
        if (TRACE_SQL)
            Log.forceDebug(SqlMessages.CATALOG, "SQL Statement Trace: " + stmt);
        try {
            if (itsClockProfileCache == null)
                execute(c, stmt);
            else {
                // The key defaults to the SQL text, so all runs of identical SQL add to one
                // profile; details are recorded before start so that step is not timed.
                SqlStatementClockProfile p = locateProfiler(getProfilerKey(stmt));
                p.addDetails(getDetails(stmt));
                p.start();
                try {
                    execute(c, stmt);
                } finally {
                    p.stop();
                }
            }
        } finally {
            closeStatement(stmt);
        }
    }

    public String getProfilerKey(StatementEntry se)
    {
        return se.getSQL();
    }

    /**
     * Returning null means no detail is recorded, because addDetails skips blank strings.
     */
    public String getDetails(StatementEntry se)
    {
        return null;
    }

    protected abstract void execute(SqlConnection c, StatementEntry stmt) throws SQLException, APIException;

    /**
     * The SQL is rendered for this connection's database type before the JDBC statement is created
     * from the connection.
     */
    protected StatementEntry buildStatement(SqlConnection c) throws SQLException, APIException
    {
        final String sql = buildSqlStatementString(c.getDBType());
        if (LOG_SQL)
            Log.forceDebug(SqlMessages.CATALOG, "SQL Statement: " + sql);
        return new StatementEntry(sql, c.createStatement());
    }

    protected abstract String buildSqlStatementString(DBType dbType) throws APIException;

    /**
     * Adds to the inherited cache profile a list of distinct detail messages that are printed once
     * with the next report and then dropped.
     */
    protected static class SqlStatementClockProfile extends ClockProfile.Cache
    {
        protected List<String> itsMessages = new ArrayList<>();

        public SqlStatementClockProfile(String name)
        {
            super(name);
        }

        /**
         * Each collected message goes on its own tab-indented line after the base report, after
         * which the list is emptied: with 12 messages a fresh list replaces it, with 3 it is
         * cleared in place.
         */
        @Override
        protected synchronized void message(StringBuilder buffer)
        {
            super.message(buffer);
            int n = BaseUtil.size(itsMessages);
            if (n == 0)
                return;
            for (int i = 0; i < n; i++)
                buffer.append("\n\t").append(itsMessages.get(i));
            if (n > 10)
                itsMessages = new ArrayList<>();
            else
                itsMessages.clear();
        }

        /**
         * Blank strings are ignored and an equal string already listed is not added again, so a
         * repeated detail appears once per report.
         */
        protected void addDetails(String s)
        {
            if (BaseUtil.isBlank(s))
                return;
            synchronized (this) {
                if (!itsMessages.contains(s))
                    itsMessages.add(s);
            }
        }
    }
}
