/*
 * Runs an arbitrary SQL string as an update through the SqlStatement machinery, first setting the
 * connection's auto-commit mode.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.sql.DBType;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlStatement;

import java.sql.SQLException;

public class SqlGenericUpdate extends SqlStatement  {
  private String itsSql;
  private boolean itsAutoCommit;
  
  
  public SqlGenericUpdate(String sql) {
    itsSql = sql;
    itsAutoCommit = false;
  }
  
  public SqlGenericUpdate(String sql,boolean autoCommit) {
    itsSql = sql;
    itsAutoCommit = autoCommit;
  }
  
  protected void execute(SqlConnection con,StatementEntry entry) 
             throws SQLException, APIException {
    // The mode is set on every run; when no flag is passed, the constructor leaves it false, so
    // the caller's transaction does the commit.
    con.setAutoCommit(itsAutoCommit);
    entry.getStatement().executeUpdate(entry.getSQL());
  }

  protected String buildSqlStatementString(DBType dbType) {
    return itsSql;
  }
  
}
