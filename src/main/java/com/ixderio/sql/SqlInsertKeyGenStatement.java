package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.sql.statements.SqlSelectSeqCurVal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Insert statement that leaves the new row's primary key in itsPK after each execution.
 */
public abstract class SqlInsertKeyGenStatement extends SqlPreparedStatement {

    /**
     * Marks "no key read yet"; a real key of -1 cannot be told apart from it.
     */
    public static final long NOT_FOUND = -1L;

    /**
     * Key strategy codes cached on the connection and compared with ==, so only these instances
     * match.
     */
    public static final Integer KEYS_SPECIFY_COLUMNS = new Integer(1);
    public static final Integer KEYS_DB_SPECIFIC = new Integer(2);
    public static final Integer KEYS_SEQ_SELECT = new Integer(3);
    public static final Integer KEYS_NOT_SUPPORTED = new Integer(4);

    protected static final String[] DEFAULT_KEY_COLUMNS = new String[] { "pk" };
    
    protected long itsPK;
    protected SqlSelectSeqCurVal itsSeqSelect;

    public long getPK() {
        return itsPK;
    }

    protected String[] getKeyColumns() {
        return DEFAULT_KEY_COLUMNS;
    }

    protected abstract String getInsertTableName() throws APIException;

    /**
     * Picks how the new key will be fetched and stores the choice on the connection, so later
     * inserts skip attempts that already failed. Strategies degrade in order: key column names,
     * generated-keys flag, sequence select, then an error.
     */
    protected Statement prepareStatement(SqlConnection connection, String sql) throws SQLException, APIException {
        Integer keysType = connection.getGeneratedKeysType();
        // First insert on this connection, so ask the driver whether getGeneratedKeys is
        // supported.
        if (BaseUtil.isBlank(keysType)) {
            if (connection.getDBConnection().getMetaData().supportsGetGeneratedKeys()) {
                keysType = KEYS_SPECIFY_COLUMNS;
            } else {
                keysType = KEYS_DB_SPECIFIC;
            }
            
            // Save it in the connection for future inserts
            connection.setGeneratedKeysType(keysType);
        }

        // Generated keys supported?
        if (keysType == KEYS_SPECIFY_COLUMNS) {
            String[] keyColumns = getKeyColumns();
            
            // ----------------------------------------------------------------
            // Try prepareStatement using the JDBC 3.0 method with key column names
            // ----------------------------------------------------------------
            
            try {
                return connection.getDBConnection().prepareStatement(sql, keyColumns);
            } catch (SQLException e) {
                // Ignore SQLException and retry without the column names in the block below
            }

            // ----------------------------------------------------------------
            // Column-name variant failed
            // ----------------------------------------------------------------
            
            try {
                // Oracle never gets the RETURN_GENERATED_KEYS variant and goes straight to the
                // manual path.
                if (connection.getDBType() != DBType.DB_ORACLE) {
                    // Try JDBC 3.0 using the generated keys flag
                    return connection.getDBConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                }
            } catch (SQLException e) {
                // If both JDBC 3.0 attempts failed then fall through to manual approaches
            }
            
            // ----------------------------------------------------------------
            // Got this far have to manually get the primary key selection
            // ----------------------------------------------------------------
            connection.setGeneratedKeysType(KEYS_DB_SPECIFIC);
            keysType = KEYS_DB_SPECIFIC;
        }
        
        // KEYS_DB_SPECIFIC always becomes KEYS_SEQ_SELECT; there is no separate database-specific
        // path.
        if (keysType == KEYS_DB_SPECIFIC) {
            connection.setGeneratedKeysType(KEYS_SEQ_SELECT);
            keysType = KEYS_SEQ_SELECT;
        }

        if (keysType == KEYS_SEQ_SELECT) {
            // First check to see if DB supports generated sequences
            if (connection.getDBType().fetchSqlBuilder().supportsSeqCurVal()) {
                // A plain statement; the key is read after execution by selecting the sequence's
                // current value.
                return connection.prepareStatement(sql);
            }
            connection.setGeneratedKeysType(KEYS_NOT_SUPPORTED);
            keysType = KEYS_NOT_SUPPORTED;
        }
        
        // ----------------------------------------------------------------
        // Table keys not supported by current database
        // ----------------------------------------------------------------

        throw new APIException(SqlMessages.KEYGEN_NOT_SUPPORTED);
    }

    protected void execute(SqlConnection connection, StatementEntry entry, PreparedStatement pstmt) throws SQLException, APIException {
        // Reset first so a key from an earlier run of this cached statement is never reported.
        itsPK = NOT_FOUND;

        if (pstmt.execute()) {
            // This is a result set - fetch the new primary key
            itsPK = readGeneratedKey(pstmt.getResultSet());
        } else {
            // Update was succesful?
            int rowsUpdated = pstmt.getUpdateCount();
            // Exactly one row must be inserted; for example 0 rows reports UPDATE_ROWS_FAILED with
            // 0 actual and 1 expected.
            if (rowsUpdated != 1) {
                throw new APIException(SqlMessages.UPDATE_ROWS_FAILED, BaseUtil.IntegerValue(rowsUpdated), BaseUtil.IntegerValue(1), entry);
            }
        }
        
        // If we failed to get the new primary key from the result set
        // then try fetching the generated keys
        if ((itsPK == NOT_FOUND) && (connection.getGeneratedKeysType() == KEYS_SPECIFY_COLUMNS)) {
            itsPK = readGeneratedKey(pstmt.getGeneratedKeys());
        }
        
        // Still trying to locate the primary key? Do the sequence select
        if ((itsPK == NOT_FOUND) && (connection.getGeneratedKeysType() == KEYS_SEQ_SELECT)) {
            // The sequence query is built once per statement object and reused on later
            // executions.
            if (itsSeqSelect == null) {
                itsSeqSelect = new SqlSelectSeqCurVal(getInsertTableName());
            }
            
            // Do query
            itsSeqSelect.execute(connection);
            
            // Pull result of query
            itsPK = itsSeqSelect.getResult();
        }
        
        // If still not found then throw an APIException
        if (itsPK == NOT_FOUND) {
            throw new APIException(SqlMessages.INSERT_FAILED_LOCATE_NEW_REC, entry);
        }
    }
    
    /**
     * Overrides the base class so bound parameters are kept after execution rather than cleared.
     */
    protected void clearParameters(PreparedStatement pstmt, boolean error) throws SQLException, APIException {
        // Parameters are left as they are
    }
    
    /**
     * Returns the first column of the first row, or NOT_FOUND when there are no rows. The result
     * set is always closed; a close failure is rethrown only when no earlier SQLException is
     * already propagating, so the first error is kept.
     */
    protected long readGeneratedKey(ResultSet rs) throws SQLException, APIException {
        boolean error = false;
        try {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return NOT_FOUND;
        } catch (SQLException e) {
            error = true;
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    if (!error) throw e;
                }
            }
        }
    }
}
