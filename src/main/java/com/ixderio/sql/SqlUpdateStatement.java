/*
 * Prepared-statement subclass for updates that must change exactly one row, raising an API error
 * otherwise.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.catalog.SqlMessages;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SqlUpdateStatement extends SqlPreparedStatement
{
    @Override
    protected void execute(SqlConnection c, StatementEntry entry, PreparedStatement pstmt) throws SQLException, APIException
    {
        checkedNumRowsUpdated(entry, pstmt.executeUpdate());
    }

    /**
     * Any count other than 1 fails: 0 rows (no match) or 2 rows both throw, with the actual count,
     * the expected 1 and the entry's SQL in the message.
     */
    protected void checkedNumRowsUpdated(StatementEntry entry, int n) throws APIException
    {
        if (n != 1)
            throw new APIException(SqlMessages.UPDATE_ROWS_FAILED, BaseUtil.IntegerValue(n), BaseUtil.IntegerValue(1), entry);
    }

    /**
     * Empty, so no result is read back from an update.
     */
    protected void extractResult(SqlConnection c, ResultSet rs, int parameterIndex) throws SQLException, APIException {};
}
