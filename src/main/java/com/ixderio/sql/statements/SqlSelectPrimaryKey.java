package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.sql.DBType;
import com.ixderio.sql.ISqlSelectBuilder;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlSelectStatement;
import com.ixderio.util.HashKeyBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SqlSelectPrimaryKey extends SqlSelectStatement {
  public static final long NOT_FOUND = -1;
  
  protected String itsTableName; //table name
  protected String itsPKCol; //primary key column
  protected String itsKeyCol;
  protected Object itsKeyColVal;
  protected long itsResult;
  
  protected static class HashKey extends HashKeyBase {
    protected String itsPKCol; //primary key column
    protected String itsKeyCol;
    
    public HashKey(String tableName,String pkCol,String keyCol) {
      super(tableName);
      itsPKCol = pkCol;
      itsKeyCol = keyCol;
    }

    /**
     * Keys match only when table, key column and primary key column are all the same.
     */
    protected boolean doEquals(HashKeyBase otherKey) {
      if ( super.doEquals(otherKey) ) {
        HashKey otherPK = (HashKey)otherKey;
        return  BaseUtil.equals(itsKeyCol,otherPK.itsKeyCol)
             && BaseUtil.equals(itsPKCol, otherPK.itsPKCol);
      } else
        return false;
    }
    protected int buildHashCode() {
      // Both column names must be non-null here; equal keys give equal sums, so this agrees with
      // doEquals.
      return super.buildHashCode() + itsPKCol.hashCode() + itsKeyCol.hashCode();
    }  
   
  }
  
  /**
   * Constructor
   */
  public SqlSelectPrimaryKey(String tableName,String pkColName,String selectKeyColName,Object keyColValue) {
    itsTableName = tableName;
    itsPKCol = pkColName;
    itsKeyCol = selectKeyColName;
    itsKeyColVal = keyColValue;
    itsResult = NOT_FOUND;
  }
  
  /**
   * Access result (NOT_FOUND if no row matched)
   */
  public long getResult() {
    return itsResult;
  }
  
  
  /**
   * Override the standard mechanism for prepared statement caching.
   * This SQL statement defines its own hash key, with a bit more info about the table.
   */
  public Object getPreparedStatementKey(DBType dbType) throws APIException {
    // The SQL text differs by table and both columns, so all three go into the cache key; the
    // table name alone would let different queries share one statement.
    return new HashKey(itsTableName,itsPKCol,itsKeyCol);
  }
  
  /**
   * Build the select parts
   */
  public void computeSelectParts(ISqlSelectBuilder.ISelectParts parts) throws APIException {
    parts.setFields(itsPKCol);
    parts.setFromClause(itsTableName);
    parts.setWhereClause(itsKeyCol + "= ?");
  }
  
  /**
   * Only a single row is needed
   */
  public int getMaxResults() {
    // If several rows match, only the first row's key is read.
    return 1;
  }
  
  protected int populate(SqlConnection con,PreparedStatement stmt,int index) throws SQLException, APIException {
    // Returns the next free parameter index for any later binding.
    stmt.setObject(index++,itsKeyColVal);
    return index;
  }
  
  /**
   * Extract the result
   */
  protected void extractResult(SqlConnection con,ResultSet result,int index) throws SQLException, APIException {
    itsResult = result.getLong(index);
  }

}
