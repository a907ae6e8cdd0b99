/*
 * Reads the current value of a named database sequence, using SQL that the database type's builder
 * generates for that sequence, and stores it as a long.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.sql.DBType;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlSelectStatementBase;
import com.ixderio.util.HashKeyBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlSelectSeqCurVal extends SqlSelectStatementBase {
  protected String itsSeqName;
  protected long itsResult;
  
  protected static class HashKey extends HashKeyBase {
    /**
     * The key is built from the sequence name only, since the SQL differs per sequence and
     * per-name keys keep their prepared statements apart.
     */
    public HashKey(String seqName) {super(seqName);}
  }
  
  /**
   * Constructor
   */
  public SqlSelectSeqCurVal(String seqName) {
    itsSeqName = seqName;
    // -1 marks a result that has not been read yet.
    itsResult = -1;
  }
  
  /**
   * Access result
   */
  public long getResult() {
    return itsResult;
  }
  
  
  public Object getPreparedStatementKey(DBType dbType) throws APIException {
    return new HashKey(itsSeqName);
  }
  
  /**
   * Build the select statement
   */
  protected String buildSqlStatementString(DBType dbType) throws APIException {
    return dbType.fetchSqlBuilder().buildSequenceCurValSelect(itsSeqName);
  }
  
 
  /**
   * Extract the result
   */
  protected void extractResult(SqlConnection con,ResultSet result,int index) throws SQLException, APIException {
    itsResult = result.getLong(index);
  }


}
