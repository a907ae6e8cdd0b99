/*
 * Counts the rows of one table by building a select of count(*) from that table and storing the
 * single long it returns.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.sql.ISqlSelectBuilder;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlSelectStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlSelectCountRows extends SqlSelectStatement  {
  protected String itsTableName; //table name
  protected long itsResult;
  
  /**
   * Constructor
   */
  public SqlSelectCountRows() {
    resetTableName(null);
  }
  
  /**
   * Constructor
   */
  public SqlSelectCountRows(String tableName) {
    resetTableName(tableName);
  }
  
  /**
   * Reset table name
   */
  public void resetTableName(String tableName) {
    itsTableName = tableName;
    // A result of -1 marks a count that has not been read since the last table change.
    itsResult = -1;
  }
  
  
  
  /**
   * Access result
   */
  public long getResult() {
    return itsResult;
  }
  
  
  /**
   * Build the select parts
   */
  public void computeSelectParts(ISqlSelectBuilder.ISelectParts parts) throws APIException {
    parts.setFields("count(*)");
    parts.setFromClause(itsTableName);
  }
  

  /**
   * Extract the result
   */
  protected void extractResult(SqlConnection con,ResultSet result,int index) throws SQLException, APIException {
    // Reads the count at the column index supplied by the caller.
    itsResult = result.getLong(index);
  }

}
