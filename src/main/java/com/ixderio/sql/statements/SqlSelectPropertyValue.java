/*
 * Reads the text value stored under one name in the properties table, using a select on name with
 * a single bound parameter.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.sql.DBType;
import com.ixderio.sql.ISqlSelectBuilder;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlSelectStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlSelectPropertyValue extends SqlSelectStatement {
  protected String itsName;
  protected String itsValue;
  /**
   * Every instance has the same SQL text, so a single constant key lets them share one cached
   * prepared statement whatever the name.
   */
  protected static final String STMT_KEY = "SqlSelectPropertyValue";
  
  /**
   * Constructor
   */
  public SqlSelectPropertyValue(String name) {
    itsName = name;
  }
  
  /**
   * Overrides base
   */
  public Object getPreparedStatementKey(DBType dbType) throws APIException {
    return STMT_KEY;
  }
  
  /**
   * Build the select parts
   */
  public void computeSelectParts(ISqlSelectBuilder.ISelectParts parts) throws APIException {
    parts.setFields("value");
    parts.setFromClause("properties");
    parts.setWhereClause("name = ?");
  }
  
  /**
   * Binds the name at the given index and returns the next free index, so later parameters would
   * follow it.
   */
  protected int populate(SqlConnection con,PreparedStatement stmt,int index) throws SQLException, APIException {
    stmt.setString(index++,itsName);
    return index;
  }
  /**
   * Extract the result
   */
  protected void extractResult(SqlConnection con,ResultSet result,int index) throws SQLException, APIException {
    // The value stays null when no row is extracted, so getResult returns null for a missing name.
    itsValue = result.getString(index++);
  }
  
  /**
   * Get the value
   */
  public String getResult() {
    return itsValue;
  }

}
