/*
 * Caches JDBC statements, or IStatementEntry wrappers around them, in a bounded map and closes
 * each statement as it leaves the cache. When the size goes above itsMaxCapacity, the eldest
 * entry's statement is closed before that entry is dropped. closeAll closes every cached statement
 * and then empties the map.
 */
package com.ixderio.sql;

import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.UBCacheJDK14;

import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

public class SQLStmtCache extends UBCacheJDK14
{
  /**
   * Wrapper around a cached Statement
   */
  public interface IStatementEntry
  {
    Statement getStatement();
  }
  
  public SQLStmtCache( int i_initialCapacity, int i_maxCapacity )
  {
    super( i_initialCapacity, i_maxCapacity );
  }

  protected boolean removeEldestEntry(Map.Entry eldest)
  {
    // Evicts only once the size is strictly above the maximum, so the cache can hold exactly
    // itsMaxCapacity entries.
    final boolean b_test = size() > itsMaxCapacity;
    if( b_test )
    {
      // Closing before the entry is removed means an evicted statement does not stay open after it
      // leaves the cache. Close errors are logged here.
      closeStatement(true, eldest.getValue());
    }
    return b_test;
  }

  protected void closeStatement( boolean b_log_exception, Object stmtEntry )
  {
    try
    {
      Statement stmt = null;
      // Values that are neither wrappers nor Statements are skipped without any close.
      if (stmtEntry instanceof IStatementEntry)
      {
        stmt = ((IStatementEntry)stmtEntry).getStatement();
      }
      else if (stmtEntry instanceof Statement)
      {
        stmt = (Statement)stmtEntry;
      }
      if (stmt != null)
      {
        stmt.close();
      }
    }
    catch( Exception e )
    {
      if( b_log_exception )
      {
        Log.log( ApplicationMessages.EXCEPTION, e );
      }
    }
  }

  /**
   * close all Statements in the cache.  Exceptions while closing are logged only when true is passed.
   */
  public void closeAll( boolean b_log_exception )
  {
    for( Iterator it = values().iterator() ; it.hasNext() ;)
    {
      closeStatement(b_log_exception, it.next());
    }
    // Cleared only after every value has been closed, so no statement is dropped while still open.
    clear();
  }
}
