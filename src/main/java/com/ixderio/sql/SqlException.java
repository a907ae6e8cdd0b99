package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.SqlMessages;

import java.sql.SQLException;

/**
 * A wrapper for an SQLException.
 */
public class SqlException
    extends APIException
{
  public SqlException(SQLException e)
  {
    // The SQLState and vendor error code become message arguments, and the SQLException is kept as
    // the nested cause.
    super(e, SqlMessages.SQL_EX, e.getSQLState(), BaseUtil.IntegerValue(e.getErrorCode()));
  }

  /**
   * Convenience function for logging the given SQLException. 
   */
  public static void log(SQLException e)
  {
    // Logs the same message as the constructor without wrapping the exception.
    Log.log(SqlMessages.SQL_EX, e.getSQLState(), BaseUtil.IntegerValue(e.getErrorCode()), e);
  }
}
