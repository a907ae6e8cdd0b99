/*
 * Combines several SELECT statements into one UNION ALL query on a single prepared statement. Each
 * branch is given a prefix column named Stmt that holds its position in the list. populate binds
 * each branch's parameters in list order, continuing the running index. extractResult reads the
 * Stmt column of each row and hands the row to that branch.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqlSelectUnionStatement extends SqlSelectStatementBase {

    protected List<SqlSelectStatement> itsStatements;
    
    public SqlSelectUnionStatement() {
        this(new ArrayList());
    }

    public SqlSelectUnionStatement(List<SqlSelectStatement> statements) {
        itsStatements = statements;
    }
    
    public void add(SqlSelectStatement statement) {
        itsStatements.add(statement);
    }

    protected String buildSqlStatementString(DBType dbType) throws APIException {
        StringBuffer buf = new StringBuffer(1024);
        synchronized (buf) {
            // loop through statements
            int size = BaseUtil.size(itsStatements);
            for (int i=0; i < size; i++) {
                SqlSelectStatement statement = itsStatements.get(i);
                if (statement != null) {
                    // Set prefix value including "stmt" field value
                    statement.setPrefixFields(Integer.toString(i) + " as \"Stmt\", ");
                    
                    if (buf.length() > 0) {
                        buf.append(" UNION ALL ");
                    }
                    buf.append("(");
                    buf.append(statement.buildSqlStatementString(dbType));
                    buf.append(")");
                }
            }
            return buf.toString();
        }
    }
    
    protected int populate(SqlConnection connection, PreparedStatement pstmt, int index)
        throws SQLException, APIException {

        // Parameters are bound in the same order the branches were joined, each branch starting
        // where the previous one stopped.
        index = super.populate(connection, pstmt, index);
        
        int size = BaseUtil.size(itsStatements);
        for (int i=0; i < size; i++) {
            SqlSelectStatement statement = itsStatements.get(i);
            if (statement != null) {
                index = statement.populate(connection, pstmt, index);
            }
        }
        
        // Runs after the branches so that the union's own limit overrides any row cap a branch's
        // populate set on the shared statement.
        populateMaxResults(pstmt);
        
        return index;
    }
    
    /**
     * Column 1 holds the Stmt number, so the branch reads its own columns starting at 2. Rows
     * whose number is outside the list are dropped silently.
     */
    protected void extractResult(SqlConnection connection, ResultSet rs, int index) throws SQLException, APIException {
        // First column is statement number
        int stmt = rs.getInt(index++);
        if (stmt >= 0 && stmt < BaseUtil.size(itsStatements)) {
            // Get statement in statement list and pass information along
            SqlSelectStatement statement = itsStatements.get(stmt);
            statement.extractResult(connection, rs, index);
        }
    }
}
