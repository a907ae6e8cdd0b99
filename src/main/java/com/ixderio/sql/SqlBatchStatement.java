package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.util.HashKeyBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * Prepared Statement type which is used to implement the processing for BatchableSqlOperations
 */
public class SqlBatchStatement extends SqlPreparedStatement
{
  // ........ public constants ................................................
  /** Interface which the SqlBatchStatement owner must implement */
  public interface ISqlBatchableStatement
  {
    /**
     * @param type the db type to generate the SQL statement for
     * @return the SQL statement which should be used by all prepared statements for this SqlBatchStatement
     */
    String buildSqlStatement( DBType type ) throws APIException;

    /**
     * @param type the db type to generate a key for this SqlBatchStatement
     * @return key which uniquely identifies the generated SQL statement (used to cache the PreparedStatements)
     */
    Object getPreparedStatementKey( DBType type );

    int getQueryTimeout();

    String getTableName();
  }

  public interface ISqlBatchEntry
  {
    /**
     * @return the next jdbc param index after the statement arguments
     */
    int populateStatement( SqlConnection con, PreparedStatement stmt, int i_param_ix ) throws SQLException, APIException;
  }

  // ........ protected methods  ...............................................
  /** Parameters are populated per batch entry in execute */
  protected final int populate( final SqlConnection con, final PreparedStatement stmt, int i_param_ix )
  throws SQLException, APIException
  {
    // This is final and binds nothing. Binding happens per entry in execute, so the index is
    // returned unchanged.
    return i_param_ix;
  }

  protected String buildSqlStatementString( DBType dbType ) throws APIException
  {
    return itsBatchStmt.buildSqlStatement(dbType);
  }

  protected void execute( SqlConnection sqlconn, StatementEntry entry_in, PreparedStatement pstmt )
          throws SQLException, APIException
  {
    // Nothing is sent, and the statement is untouched, when BaseUtil.isBlank reports no entries.
    if ( BaseUtil.isBlank(itsEntries) ) { return; }
    try
    {
      // The statement may come from a cache, so any batch left from an earlier use is dropped
      // first.
      pstmt.clearBatch();
      pstmt.setQueryTimeout(itsBatchStmt.getQueryTimeout());
      for ( ISqlBatchEntry entry : itsEntries )
      {
        // Parameters are cleared for each entry so a value bound for a previous entry cannot carry
        // over to one that skips it.
        pstmt.clearParameters();
        // populate and add batch for each entry without an execute
        entry.populateStatement( sqlconn, pstmt, 1);
        pstmt.addBatch();
      }
      // All entries go in one executeBatch call, and the per-row update counts are not examined.
      pstmt.executeBatch();
    }
    catch ( SQLException se )
    {
      throw se;
    }
  }

  public String getProfilerKey(StatementEntry entry_in)
  {
    // keep batch perf numbers apart from single statements
    return "Batch:"+super.getProfilerKey(entry_in);
  }

  public Object getPreparedStatementKey( DBType dbType ) throws APIException
  {
    // The owner's key is wrapped so batch statements are cached under their own key type.
    return new SqlBatchKey(itsBatchStmt.getPreparedStatementKey( dbType ));
  }

  // ........ public methods ..................................................
  /**
   * constructs a new SqlBatchStatement.
   * @param batchstmt
   * @param entries
   */
  public SqlBatchStatement(  ISqlBatchableStatement batchstmt, List<ISqlBatchEntry> entries )
  {
    itsBatchStmt = batchstmt;
    itsEntries = entries;
  }

  /**
   * execute the SqlBatchStatement
   */
  public void execute( SqlConnection sqlconn ) throws SQLException, APIException
  {
    // The statement obtained here is released in the finally block below, even when execution
    // fails.
    StatementEntry entry_stmt = retrieve(sqlconn);

    if( TRACE_SQL )
      Log.forceDebug( SqlMessages.CATALOG, "SQL Batch Statement Trace: "+ entry_stmt   );

    try
    {
      // Profiling runs only when a profile cache exists.
      if( itsClockProfileCache == null )
      {
        // no clock profiling
        execute( sqlconn, entry_stmt );
      }
      else
      {
        final SqlStatementClockProfile profile = locateProfiler( getProfilerKey( entry_stmt ) );
        profile.addDetails( getDetails( entry_stmt ) );
        profile.start();
        try
        {
          execute( sqlconn, entry_stmt );
        }
        finally
        {
          // The clock is stopped in finally so a failed batch still records its elapsed time.
          profile.stop();
        }
      }
    }
    finally
    {
     closeStatement( entry_stmt );
    }
  }


  // ........ private members .................................................
  private ISqlBatchableStatement itsBatchStmt;
  private List<ISqlBatchEntry> itsEntries;

  private static class SqlBatchKey extends HashKeyBase
  {
     SqlBatchKey(Object obj) {super(obj);}
  }
}
