/*
 * Defines the column names of a statistics table and builds, per table name, a cached array of
 * typed field descriptors for them. The array holds the three key string columns first, then eight
 * long counters and interval bounds, then six groups of sum, sum of squares, minimum and maximum
 * for each measured value. StatisticsBatchInsertItem fills one insert row: it binds the key, the
 * vector ID and a constant roll-up type, then lets the RDBBase object bind its own values from the
 * next parameter index.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.config.RDBBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class StatisticRecord extends Record
{
    // Roll-up type
    public static final String ROLLUP_TYPE = "rollupType";

    // PK
    public static final String PK = "pk";

    // Vector ID
    public static final String VECTOR_ID = "vector_id";

    public static final String TOTAL_CALLS = "itsTotalCalls";
    public static final String TOTAL_FAULTS = "itsTotalFaults";
    public static final String TOTAL_SECURITY_FAULTS = "itsTotalSecurityFaults";
    public static final String INTERVAL_START = "itsIntervalStart";
    public static final String INTERVAL_END = "itsIntervalEnd";
    public static final String ALARM_COUNT = "itsAlarmCount";
    public static final String WARNING_COUNT = "itsWarningCount";
    public static final String SLA_INCIDENT_COUNT = "itsSLAIncidentCount";

    // statistics
    public static final String CO_TIME_SUM = "CoTimeSum";
    public static final String CO_TIME_SUM_SQUARE = "CoTimeSumSquare";
    public static final String CO_TIME_MIN = "CoTimeMin";
    public static final String CO_TIME_MAX = "CoTimeMax";

    public static final String REL_TIME_SUM = "RelTimeSum";
    public static final String REL_TIME_SUM_SQUARE = "RelTimeSumSquare";
    public static final String REL_TIME_MIN = "RelTimeMin";
    public static final String REL_TIME_MAX = "RelTimeMax";

    public static final String RESP_TIME_SUM = "RespTimeSum";
    public static final String RESP_TIME_SUM_SQUARE = "RespTimeSumSquare";
    public static final String RESP_TIME_MIN = "RespTimeMin";
    public static final String RESP_TIME_MAX = "RespTimeMax";

    public static final String TOT_BYTE_TIME_SUM = "TotByteSum";
    public static final String TOT_BYTE_TIME_SUM_SQUARE = "TotByteSumSquare";
    public static final String TOT_BYTE_TIME_MIN = "TotByteMin";
    public static final String TOT_BYTE_TIME_MAX = "TotByteMax";

    public static final String TOT_REC_TIME_SUM = "TotRecSum";
    public static final String TOT_REC_TIME_SUM_SQUARE = "TotRecSumSquare";
    public static final String TOT_REC_TIME_MIN = "TotRecMin";
    public static final String TOT_REC_TIME_MAX = "TotRecMax";

    public static final String VALUE_TIME_SUM = "ValueSum";
    public static final String VALUE_TIME_SUM_SQUARE = "ValueSumSquare";
    public static final String VALUE_TIME_MIN = "ValueMin";
    public static final String VALUE_TIME_MAX = "ValueMax";

    /**
     * Cache of field arrays keyed by table name; guarded by synchronizing on the map itself in
     * getFields.
     */
    private static Map<String, SqlField[]> itsFieldsMap = new HashMap<>();

    /**
     * Builds the array once per table name and returns that same array to every later caller, so
     * callers share it rather than getting a copy.
     */
    public static SqlField[] getFields(String tableName)
    {
        synchronized (itsFieldsMap) {
            SqlField[] fields = itsFieldsMap.get(tableName);
            if (fields == null) {
                int ix = 0;
                // Size 35 is exactly what the code below fills: 3 string columns, 8 long columns
                // and 6 groups of 4, i.e. 3 + 8 + 24.
                fields = new SqlField[35];
                fields[ix++] = StringSqlField.create(tableName, PK, 24);
                fields[ix++] = StringSqlField.create(tableName, VECTOR_ID, 24);
                fields[ix++] = StringSqlField.create(tableName, ROLLUP_TYPE, 1);

                fields[ix++] = new LongSqlField(tableName, TOTAL_CALLS);
                fields[ix++] = new LongSqlField(tableName, TOTAL_FAULTS);
                fields[ix++] = new LongSqlField(tableName, TOTAL_SECURITY_FAULTS);
                fields[ix++] = new LongSqlField(tableName, INTERVAL_START);
                fields[ix++] = new LongSqlField(tableName, INTERVAL_END);
                fields[ix++] = new LongSqlField(tableName, ALARM_COUNT);
                fields[ix++] = new LongSqlField(tableName, WARNING_COUNT);
                fields[ix++] = new LongSqlField(tableName, SLA_INCIDENT_COUNT);

                fields[ix++] = new LongSqlField(tableName, CO_TIME_SUM);
                // In each group only the sum-of-squares column is a double and the sum, minimum
                // and maximum are longs.
                fields[ix++] = new DoubleSqlField(tableName, CO_TIME_SUM_SQUARE);
                fields[ix++] = new LongSqlField(tableName, CO_TIME_MIN);
                fields[ix++] = new LongSqlField(tableName, CO_TIME_MAX);

                fields[ix++] = new LongSqlField(tableName, REL_TIME_SUM);
                fields[ix++] = new DoubleSqlField(tableName, REL_TIME_SUM_SQUARE);
                fields[ix++] = new LongSqlField(tableName, REL_TIME_MIN);
                fields[ix++] = new LongSqlField(tableName, REL_TIME_MAX);

                fields[ix++] = new LongSqlField(tableName, RESP_TIME_SUM);
                fields[ix++] = new DoubleSqlField(tableName, RESP_TIME_SUM_SQUARE);
                fields[ix++] = new LongSqlField(tableName, RESP_TIME_MIN);
                fields[ix++] = new LongSqlField(tableName, RESP_TIME_MAX);

                fields[ix++] = new LongSqlField(tableName, TOT_BYTE_TIME_SUM);
                fields[ix++] = new DoubleSqlField(tableName, TOT_BYTE_TIME_SUM_SQUARE);
                fields[ix++] = new LongSqlField(tableName, TOT_BYTE_TIME_MIN);
                fields[ix++] = new LongSqlField(tableName, TOT_BYTE_TIME_MAX);

                fields[ix++] = new LongSqlField(tableName, TOT_REC_TIME_SUM);
                fields[ix++] = new DoubleSqlField(tableName, TOT_REC_TIME_SUM_SQUARE);
                fields[ix++] = new LongSqlField(tableName, TOT_REC_TIME_MIN);
                fields[ix++] = new LongSqlField(tableName, TOT_REC_TIME_MAX);

                fields[ix++] = new LongSqlField(tableName, VALUE_TIME_SUM);
                fields[ix++] = new DoubleSqlField(tableName, VALUE_TIME_SUM_SQUARE);
                fields[ix++] = new LongSqlField(tableName, VALUE_TIME_MIN);
                fields[ix++] = new LongSqlField(tableName, VALUE_TIME_MAX);
                // Stored only after all 35 slots are set, while still holding the lock, so no
                // caller sees a partly filled array.
                itsFieldsMap.put(tableName, fields);
            }

            return fields;
        }
    }

    /**
     * One row of a batch insert, combining a vector ID with the RDBBase object whose key and
     * values are bound.
     */
    public static class StatisticsBatchInsertItem implements ISqlBatchInsertItem
    {
        private String itsVectorID;
        private RDBBase itsRBD;

        /**
         * The arguments are stored as given and are used only when the statement is populated.
         */
        public StatisticsBatchInsertItem(String itsVectorID, RDBBase itsRBD)
        {
            this.itsVectorID = itsVectorID;
            this.itsRBD = itsRBD;
        }

        /**
         * Binds parameters from startArgIx and returns the next free index, so several items can
         * share one statement: starting at 1 it sets parameters 1 to 3, hands 4 to
         * populateRDBStatement and returns whatever index that call returns.
         */
        @Override
        public int populateStatement(SqlConnection c, PreparedStatement stm, int startArgIx) throws SQLException, APIException
        {
            int nextArgIx = startArgIx;
            // Bind order must match the statement's parameter order: record key, vector ID,
            // roll-up type, then the RDB values.
            stm.setString(nextArgIx++, itsRBD.getRDBKey());
            stm.setString(nextArgIx++, itsVectorID);
            stm.setString(nextArgIx++, "g"); // fixed roll-up type
            nextArgIx = itsRBD.populateRDBStatement(stm, nextArgIx, c.getDBType());
            return nextArgIx;
        }
    }
}
