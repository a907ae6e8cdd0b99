package com.ixderio.sql;

import java.sql.SQLException;

/**
 * Exception thrown when a Connection was not usable.
 */
public class BadSqlConnectionException extends SqlException {
  /**
   * Construct exception with wrapped SQLException.
   * 
   * @param aCause
   *          the wrapped SQLException.
   */
  public BadSqlConnectionException(SQLException aCause) {
    // The SQLException goes unchanged to the SqlException constructor.
    super(aCause);
  }
}
