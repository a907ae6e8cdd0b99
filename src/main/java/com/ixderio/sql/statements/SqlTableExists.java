/*
 * Tests whether a table exists by running a select that matches no rows against it and treating an
 * SQL failure as absence.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.sql.DBType;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.sql.SqlException;
import com.ixderio.sql.SqlStatement;

import java.sql.SQLException;

public class SqlTableExists extends SqlStatement  {
  private String itsTableName;
  
  public SqlTableExists(String tableName) {
    itsTableName = tableName;
  }
  
  protected void execute(SqlConnection con,StatementEntry entry) throws SQLException, APIException {
    entry.getStatement().execute(entry.getSQL());    
  }
  
  protected String buildSqlStatementString(DBType dbType) {
    // The always-false WHERE clause makes the query return no rows whether the table is empty or
    // not; for table t the text is "SELECT * FROM t WHERE 1 = 0".
    return new StringBuffer("SELECT * FROM ").append(itsTableName).append(" WHERE 1 = 0").toString();
  }
  
  public static boolean tableExists(String tableName,String dbKey) throws APIException {
    boolean exists = true;
    SqlTableExists testTable = new SqlTableExists(tableName);
    try {
      // The probe runs through the pool's update path.
      SqlConnectionPool.update(dbKey,testTable);
    } catch (APIException ae) {
      // Only an SqlException counts as a missing table; any other APIException is rethrown to the
      // caller.
      if (ae instanceof SqlException)
        exists = false;
      else
        throw ae;
    }
    return exists;
  }
}
