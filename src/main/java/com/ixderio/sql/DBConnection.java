package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.ClockProfile;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * User APIs for static SQL Records.
 */
public class DBConnection {
    private SqlConnection itsSqlConnection;

    public DBConnection(SqlConnection aSqlConnection) {
        itsSqlConnection = aSqlConnection;
    }

    /**
     * Get SQL connection.
     * 
     * @return the SQL connection.
     */
    public SqlConnection getSqlConnection() {
        return itsSqlConnection;
    }

    /**
     * Fetch present values of the specified fields. If no fields are specified, return all of the row.
     * 
     * @param aFieldsToReturn
     *            Array of SqlField.
     * @return the present field values in the row.
     * 
     * @throws APIException
     *             API generic exception.
     */
    public Vector query(String aTableName, Record.SqlField[] aFieldsToReturn,
            Record.SqlField[] aWhereFields,
            Object[] aWhereValues) throws APIException {
        return this.query(aTableName, aFieldsToReturn, aWhereFields, aWhereValues,
                null);
    }

    /**
     * Fetches present values of the specified fields, possibly using <b>is null</b> conditions.
     * 
     * @param aFieldsToReturn
     *            Array of SqlField.
     * @param aNullCheckInfo
     *            Array indicating whether corresponding SqlField in the WHERE clause is to have IS NULL (true), or IS NOT NULL (false).
     * 
     * @return the present field values in the row.
     * 
     * @throws APIException
     *             API generic exception.
     */
    public Vector query(String aTableName, Record.SqlField[] aFieldsToReturn,
            Record.SqlField[] aWhereFields,
            Object[] aWhereValues,
            Boolean[] aNullCheckInfo) throws APIException {
        StringBuffer stmt = new StringBuffer(512);

        synchronized (stmt) {
            // A null field array selects every column; the rows are then read by the column count
            // from the result metadata.
            if (aFieldsToReturn == null) {
                stmt.append("select * from ").append(aTableName);
            } else {
                stmt.append("select ");
                boolean havePrevious = false;

                // Null entries are left out of the column list, so fields {A, null, B} give
                // "select A,B from T".
                for (int i = 0; i < aFieldsToReturn.length; ++i) {
                    if (aFieldsToReturn[i] == null) {
                        continue;
                    }

                    if (havePrevious) {
                        stmt.append(',');
                    }

                    stmt.append(aFieldsToReturn[i].getName());
                    havePrevious = true;
                }

                stmt.append(" from ").append(aTableName);
            }

            // The where clause is added only when both the field and value arrays are non-null;
            // aWhereValues is indexed in step with aWhereFields.
            if ((aWhereFields != null) && (aWhereValues != null)) {
                stmt.append(" where ");
                boolean havePrevious = false;

                for (int i = 0; i < aWhereFields.length; ++i) {
                    // An entry is left out only when its field is null and it carries no null
                    // check. When aNullCheckInfo is given, it is indexed in step with
                    // aWhereFields.
                    if ((aWhereFields[i] == null) && ((aNullCheckInfo == null) || (aNullCheckInfo[i] == null))) {
                        continue;
                    }

                    if (havePrevious) {
                        stmt.append(" AND ");
                    }

                    stmt.append(aWhereFields[i].getName());

                    // A non-null check entry emits "is null" or "is not null" and takes no
                    // parameter; any other entry gets a "=?" placeholder. Fields {A, B} with
                    // checks {null, true} give "where A=? AND B is null" and bind one value.
                    if ((aNullCheckInfo != null) && (aNullCheckInfo[i] != null)) {
                        if (aNullCheckInfo[i]) {
                            stmt.append(" is null");
                        } else { // !aNullCheckInfo[i]
                            stmt.append(" is not null");
                        }
                    } else {
                        stmt.append("=?");
                    }

                    havePrevious = true;
                }
            }
        } // end synchronized.

        // Now execute the SQL Statement.
        ResultSet result = null;
        PreparedStatement pstmt = null;
        SQLException lastEx = null;
        String stmtStr = stmt.toString();
        // begin profiling
        ClockProfile profile = null;
        if (SqlStatement.profilingEnabled()) {
            profile = SqlStatement.locateProfiler(stmtStr);
        }
        if (profile != null) {
            profile.start();
        }

        try {
            pstmt = itsSqlConnection.getDBConnection().prepareStatement(stmtStr);

            // j is the JDBC parameter index and starts at 1. It advances only for entries that
            // produced "=?" above, so this loop must skip exactly the same entries, in the same
            // order, as the loop that built the where clause; otherwise values bind to the wrong
            // placeholders.
            int j = 1;

            // Bind the WHERE values only when a WHERE clause was built.
            if ((aWhereFields != null) && (aWhereValues != null)) {
                for (int i = 0; i < aWhereFields.length; ++i) {
                    if ((aNullCheckInfo != null) && aNullCheckInfo[i] != null) {
                        continue;
                    }

                    Record.SqlField fieldData = aWhereFields[i];
                    Object value = aWhereValues[i];

                    if (fieldData == null) {
                        continue;
                    }

                    // Rather than have a dump resolver object, just call the setting method by hand.
                    fieldData._setField(pstmt, j++, value);
                }
            }

            result = pstmt.executeQuery();

            Vector retVal = new Vector();

            // All rows are flattened into one Vector, row after row, with one entry per selected
            // column: 2 rows of 3 fields give 6 entries.
            while (result.next()) {
                if (aFieldsToReturn != null) {
                    // The result index counts only non-null fields, so it follows the positions of
                    // the select list built above.
                    int resultIndex = 1;

                    for (int i = 0; i < aFieldsToReturn.length; ++i) {
                        Record.SqlField fieldData = aFieldsToReturn[i];

                        if (fieldData == null) {
                            continue;
                        }

                        // Rather than have a dump resolver object, just call the setting method by hand.
                        retVal.add(fieldData._getField(result, resultIndex++));
                    }
                } else { // ( aFieldsToReturn == null )
                    ResultSetMetaData rsMetaData = result.getMetaData();
                    int columnCount = rsMetaData.getColumnCount();

                    for (int i = 1; i <= columnCount; ++i) {
                        retVal.add(result.getObject(i));
                    }
                }
            }

            return retVal;
        } catch (SQLException sqle) {
            lastEx = sqle;
            SqlException.log(sqle);
            itsSqlConnection.invalidateIfNeeded(sqle);
            throw new SqlException(sqle);
        } finally {
            // stop profiling
            if (profile != null) {
                profile.stop();
            }
            processFinally(lastEx, result, pstmt);
        }
    }

    /**
     * Closes the result set and the prepared statement, logging a close failure when no prior exception occurred.
     */
    protected void processFinally(SQLException aSqlException, ResultSet aResultSet, PreparedStatement aPrepStmt) {
        // Close any resultSet.
        try {
            // Close failures are never rethrown. Each is passed to invalidateIfNeeded, but only
            // the first is logged, and none when the caller already had an exception. The result
            // set is closed before its statement.
            if (aResultSet != null) {
                aResultSet.close();
            }
        } catch (SQLException anyEx) {
            itsSqlConnection.invalidateIfNeeded(anyEx);

            if (aSqlException == null) {
                // No prior exception, so log this one.
                aSqlException = anyEx;
                SqlException.log(anyEx);
            }
        }

        // Close any prepared statement.
        try {
            if (aPrepStmt != null) {
                aPrepStmt.close();
            }
        } catch (SQLException anyEx) {
            itsSqlConnection.invalidateIfNeeded(anyEx);

            if (aSqlException == null) {
                // No prior exception, so log this one.
                aSqlException = anyEx;
                SqlException.log(anyEx);
            }
        }
    }

    /**
     * Update row.
     * 
     * @param aSetFields
     *            Array of SqlField objects.
     * @param aSetValues
     *            Values for the SqlField objects.
     * 
     * @throws APIException
     *             API generic exception.
     */
    public void update(String aTableName, Record.SqlField[] aSetFields, Object[] aSetValues,
            Record.SqlField[] aWhereFields,
            Object[] aWhereValues) throws APIException {
        this.update(aTableName, aSetFields, aSetValues, aWhereFields, aWhereValues,
                null);
    }

    /**
     * Updates the settings in the row.
     * 
     * @param aSetFields
     *            Array of SqlField objects.
     * @param aSetValues
     *            Values for the SqlField objects.
     * @param aNullCheckInfo
     *            Array indicating whether corresponding SqlField in the WHERE clause is to have IS NULL (true), or IS NOT NULL (false).
     * @throws APIException
     *             API generic exception.
     */
    public void update(String aTableName, Record.SqlField[] aSetFields, Object[] aSetValues,
            Record.SqlField[] aWhereFields,
            Object[] aWhereValues,
            Boolean[] aNullCheckInfo) throws APIException {
        StringBuffer stmt = new StringBuffer(512);

        synchronized (stmt) {
            // Only non-null set fields get a "col=?" entry, so fields {A, null, B} give "set
            // A=?,B=?". aSetFields must not be null.
            stmt.append("update ").append(aTableName).append(" set ");
            boolean havePrevious = false;

            for (int i = 0; i < aSetFields.length; ++i) {
                if (aSetFields[i] == null) {
                    continue;
                }

                if (havePrevious) {
                    stmt.append(',');
                }

                stmt.append(aSetFields[i].getName()).append("=?");
                havePrevious = true;
            }

            if ((aWhereFields != null) && (aSetValues != null)) {
                stmt.append(" where ");
                havePrevious = false;

                for (int i = 0; i < aWhereFields.length; ++i) {
                    if ((aWhereFields[i] == null) && ((aNullCheckInfo == null) || (aNullCheckInfo[i] == null))) {
                        continue;
                    }

                    if (havePrevious) {
                        stmt.append(" AND ");
                    }

                    stmt.append(aWhereFields[i].getName());

                    if ((aNullCheckInfo != null) && (aNullCheckInfo[i] != null)) {
                        if (aNullCheckInfo[i]) {
                            stmt.append(" is null");
                        } else { // !aNullCheckInfo[i]
                            stmt.append(" is not null");
                        }
                    } else {
                        stmt.append("=?");
                    }

                    havePrevious = true;
                }
            }
        } // end synchronized.

        // Now execute the SQL Statement.
        PreparedStatement pstmt = null;
        SQLException lastEx = null;
        String stmtStr = stmt.toString();
        // begin profiling
        ClockProfile profile = null;
        if (SqlStatement.profilingEnabled()) {
            profile = SqlStatement.locateProfiler(stmtStr);
        }
        if (profile != null) {
            profile.start();
        }
        try {
            pstmt = itsSqlConnection.getDBConnection().prepareStatement(stmtStr);

            // Set values are bound before where values because their placeholders come first in
            // the statement text.
            int j = 1;

            // Runs over aSetValues but reads aSetFields at the same index, so aSetFields must be
            // at least as long.
            for (int i = 0; i < aSetValues.length; ++i) {
                Record.SqlField fieldData = aSetFields[i];
                Object value = aSetValues[i];

                if (fieldData == null) {
                    continue;
                }

                // Rather than have a dump resolver object, just call the setting method by hand.
                fieldData._setField(pstmt, j++, value);
            }

            for (int i = 0; (aWhereFields != null) && (i < aWhereFields.length); ++i) {
                if ((aNullCheckInfo != null) && (aNullCheckInfo[i] != null)) {
                    continue;
                }

                Record.SqlField fieldData = aWhereFields[i];
                Object value = aWhereValues[i];

                if (fieldData == null) {
                    continue;
                }

                // Rather than have a dump resolver object, just call the setting method by hand.
                fieldData._setField(pstmt, j++, value);
            }

            pstmt.executeUpdate();
            // processFinally closes the statement again; closing an already closed JDBC statement
            // has no effect.
            pstmt.close();
        } catch (SQLException sqle) {
            lastEx = sqle;
            SqlException.log(sqle);
            itsSqlConnection.invalidateIfNeeded(sqle);
            throw new SqlException(sqle);
        } finally {
            // end profiling
            if (profile != null) {
                profile.stop();
            }
            processFinally(lastEx, null, pstmt);
        }
    }

    /**
     * Convenience method for conversion of time.
     * 
     * @param aTimeValue
     *            the time in milliseconds.
     * 
     * @return time as Timestamp.
     */
    public static Timestamp getSqlTime(long aTimeValue) {
        // Zero milliseconds maps to null, so the epoch itself is never returned as a Timestamp:
        // getSqlTime(0) is null, getSqlTime(1000) is one second after the epoch.
        return ((aTimeValue != 0) ? new Timestamp(aTimeValue) : null);
    }

    /**
     * Convenience method for conversion of time.
     * 
     * @param aTimeValue
     *            the time.
     * 
     * @return time as Timestamp.
     */
    public static Timestamp getSqlTime(Long aTimeValue) {
        // A null Long gives null; any other value follows the rule above, so 0L also gives null.
        return ((aTimeValue == null) ? null : getSqlTime(aTimeValue.longValue()));
    }
}
