package com.ixderio.sql;

import com.ixderio.APIException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query and passes rows to extractResult, applying offset and max results while reading.
 */
public abstract class SqlSelectStatementBase extends SqlPreparedStatement {
    
    protected void execute(SqlConnection connection, StatementEntry entry, PreparedStatement pstmt)
        throws SQLException, APIException {
        
        ResultSet rs = null;
        // Records the exception already propagating so a failure closing the result set does not
        // replace it.
        Exception toThrow = null;
        
        try {
            // Execute query
            rs = pstmt.executeQuery();
            
            // Loop through result set describe data
            if (rs.next()) {
                // The result set is already on its first row when extractResults starts.
                extractResults(connection, rs);
            }            
        } catch (APIException e) {
            toThrow = e;
            throw e;
        } catch (SQLException e) {
            toThrow = e;
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    if (toThrow == null) {
                        SqlException.log(e);
                        throw e;
                    }
                }
            }
        }
    }

    protected abstract void extractResult(SqlConnection connection, ResultSet rs, int index) throws SQLException, APIException;
    
    public boolean getDistinct() {
        return false;
    }

    /**
     * 0 means no limit.
     */
    public int getMaxResults() {
        return ISqlSelectBuilder.ALL_RECORDS;
    }
    
    public int getOffset() {
        return 0;
    }
    
    protected int populate(SqlConnection connection, PreparedStatement pstmt, int index)
        throws SQLException, APIException {
        
        populateMaxResults(pstmt);
        
        return index;
    }
    
    /**
     * A positive limit is passed to the driver, widened by the offset, since rows skipped by
     * hand are read too; extractResults stops reading at the limit itself. Otherwise the driver's
     * cap is cleared, which a union's sub-statement or an earlier use of the cached statement may
     * have set.
     */
    protected void populateMaxResults(PreparedStatement pstmt) throws SQLException, APIException {
        int maxResults = getMaxResults();
        if (maxResults > 0) {
            pstmt.setMaxRows(maxResults + Math.max(getOffset(), 0));
        } else {
            pstmt.setMaxRows(0);
        }
    }
    
    protected boolean doManualOffset(SqlConnection connection) throws APIException {
        return true;    // manually handle offset
    }
    
    /**
     * Precondition: rs is on its first row. With offset 2 the loop calls next twice and lands on
     * the third row; if rows run out before the offset is reached, nothing is extracted.
     */
    protected void extractResults(SqlConnection connection, ResultSet rs) throws SQLException, APIException {
        int offset = getOffset();
        boolean hasRow = true;
        
        // Apply offset (if positive -- otherwise assume zero)
        // Only skip rows manually when doManualOffset() says the database
        // doesn't apply the offset itself
        if (offset > 0 && doManualOffset(connection)) {
        
            int recordOffset = 0;
            
            while ((recordOffset < offset) && hasRow) {
                recordOffset++;
                hasRow = rs.next();
            }
            
            if (recordOffset < offset) {
                return;
            }
        }
        
        int maxResults = getMaxResults();
        int recordQty = 0;
        
        while (((maxResults == 0) || (recordQty < maxResults)) && hasRow) {
            // Limit max rows to read
            recordQty++;
            // Row data always starts at column 1 here.
            extractResult(connection, rs, 1);
            hasRow = rs.next();
        }
    }
}
