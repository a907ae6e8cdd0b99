package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class is intended to encapsulate a SQL <code>DELETE</code> statement.
 */
public class SqlDeleteStatement
  extends SqlUpdateStatement
{


  /*------------------------------------------------------------------------------------*/

  public SqlDeleteStatement(String tableName, Record.SqlField[] whereFields)
  {
    // With no values, populate must be overridden.
    this(tableName, whereFields, null);
  }

  /** @throws IllegalArgumentException if there is a mismatch between the number of values and the number of where fields */
  public SqlDeleteStatement(String tableName, Record.SqlField[] whereFields, Object[] values)
  {
    super();

    if (values != null && BaseUtil.size(whereFields) != BaseUtil.size(values)) {
      throw new IllegalArgumentException("The number of whereFields must match the number of values");
    }

    itsTablename = tableName;
    itsWhereFields = whereFields;
    itsValues = values;
  }


  /*------------------------------------------------------------------------------------*/
  /* Overridden methods from SqlStatement */
  /*------------------------------------------------------------------------------------*/

  /** @overrides */
  protected int populate(SqlConnection c, PreparedStatement stmt, int index)
      throws SQLException, APIException
  {

    // Blank values raise UnsupportedOperationException. Values bind in where-field order from
    // index, and the next free index is returned: index 1 with two fields returns 3.
    if (BaseUtil.isBlank(itsValues)) {
      throw new UnsupportedOperationException("The values have not been provided, please overwrite this method");
    }
    for (int i = 0; i < itsWhereFields.length; ++i) {
      itsWhereFields[i]._setField(stmt, index++, itsValues[i]);
    }
    return index;
  }

  /**
   * Build a SQL statement as a DELETE string.
   */
  protected String buildSqlStatementString(DBType dbType)
    throws APIException
  {
    StringBuilder sql = new StringBuilder(256);
    sql.append("DELETE FROM ").append(itsTablename);
    // With no where fields the statement is "DELETE FROM t" and removes every row. Two fields a
    // and b give "DELETE FROM t WHERE a= ? AND b= ?", using each field's string form.
    if (BaseUtil.size(itsWhereFields) > 0) {
      sql.append(" WHERE ");
      for (int i = 0; i < itsWhereFields.length; ++i) {
        if (i > 0) {
          sql.append(" AND ");
        }
        sql.append(itsWhereFields[i]).append("= ?");
      }
    }

    return sql.toString();
  }

  /*------------------------------------------------------------------------------------*/

  /**
   * Allow verification of the rows updated by the DELETE statement
   * @throws an APIException if an invalid amount have been updated
   */
  protected void checkedNumRowsUpdated(StatementEntry entry, int numRows)
    throws APIException
  {
    // Defaults to ignore the result
  }

  /*------------------------------------------------------------------------------------*/


  protected String itsTablename;

  private Record.SqlField[] itsWhereFields;
  private Object[] itsValues;
}
