/*
 * Hands out long values from a counter stored as text in a row of the properties table, claiming a
 * block of values from the database at a time so most calls never touch it. The constructor first
 * runs a plain select to see whether the row named by the key exists, and inserts it with value
 * '0' if not. Each getValue call holds the lock on this instance; when the current block is used
 * up, seed runs a locking read-and-update transaction that loads the stored value, writes back the
 * next block start and refills the leftover count.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.soapstation.plugin.inproc.ISqlTx;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.sql.SqlTxBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SequenceConfig {
  private String itsKey;//properties key
  private long itsValue;
  /**
   * Range 0, as set by the two-argument constructor, means the database is read and advanced by
   * one on every call.
   */
  private int itsRange;//block size - how many values we take at once
  /**
   * Counts the values still available from the current block; it starts at 0, so the first
   * getValue always seeds.
   */
  private int itsLeftOver;
  private String itsDbKey; //connection key
  private ISqlTx itsTransaction;
  
  private boolean itsExist;
  
  public SequenceConfig(String key, int range, String dbKey) throws APIException, SQLException {
    assert key != null;
    itsDbKey = dbKey;
    itsKey = key;
    itsRange = range;
    itsLeftOver = 0;
    // The existence check and the insert run as separate transactions.
    if (!exist()) 
      create();
  }
  
  protected String getSelectStmt() {
	return "select value from properties where name = ?";
  }
  
  protected String getCreateStmt() {
    return "insert into properties values(?, '0')";
  }
  
  public SequenceConfig(String key, String dbKey) throws APIException, SQLException {
    this(key, 0, dbKey);
  }
  
  /**
   * Example with range 10 and a stored 0: the seed sets itsValue to 0, writes 11 and sets leftover
   * to 10, so calls return 0 through 9 and the next seed reads 11. With range 0, each call seeds,
   * leaves leftover at 0 and returns the value just read.
   */
  public long getValue() throws APIException, SQLException {
    synchronized (getMonitor()) {
      if (itsLeftOver == 0) {
        seed();
      }
      if (itsLeftOver > 0) {
        itsLeftOver--;
        return itsValue++;
      }
      // Reached only when the seed left no leftover, as with range 0; the value is returned
      // without incrementing because the database row has already been advanced.
      return itsValue;     
    }
  }
  
  private Object getMonitor() {
    return this;
  }
  
  private ISqlTx getTransaction() {
    // The anonymous transaction is built once and reused by every seed; it reads and writes this
    // instance's fields directly.
    if (itsTransaction == null) {
      itsTransaction = new SqlTxBase() {
        public void execute(SqlConnection con) throws SQLException, APIException {
          // The row is selected through an updatable statement, so the value can be rewritten in
          // place within the same transaction.
          PreparedStatement stmt = con.prepareStatementForUpdate(itsKey, getSelectStmt());
          stmt.setString(1, itsKey);
          ResultSet set = stmt.executeQuery();
          try {
            if (set.next()) {
              itsValue = Long.parseLong(set.getString(1));
              // Stores the start of the next block, which is the value read plus range plus 1.
              set.updateString(1, String.valueOf(itsValue+itsRange+1));
              set.updateRow();
            }
            // The leftover count is refilled even when no row matched, and itsValue then keeps its
            // previous value.
            itsLeftOver = itsRange;
          } finally {
            set.close();
            stmt.clearParameters();
          }
        }
      };
    } 
    return itsTransaction;
  }
  
  private void seed() throws SQLException, APIException {
    executeUpdate(itsDbKey, getTransaction());
  }
  
  private boolean exist() throws SQLException, APIException {
  	itsExist = false;
  	
  	SqlTxBase tx = new SqlTxBase() {
  		public void execute(SqlConnection con) throws SQLException,APIException {
  			PreparedStatement stmt = con.prepareStatement(getSelectStmt());
  			stmt.setString(1,itsKey);
  			ResultSet set = stmt.executeQuery();
  			try {
  				if (set.next())
  					itsExist = true;
  			} finally {
  				set.close();
  				stmt.close();
  			}
  		}
  	};
  	executeQuery(itsDbKey, tx);
  	return itsExist;
  }
  
  protected void executeQuery(String dbKey, ISqlTx tx) throws APIException {
    SqlConnectionPool.query(itsDbKey, tx);
  }
  
  protected void executeUpdate(String dbKey, ISqlTx tx) throws APIException {
    SqlConnectionPool.update(itsDbKey, tx);
  }
  
  private void create() throws SQLException, APIException {
  	SqlTxBase tx = new SqlTxBase() {
  		public void execute(SqlConnection con) throws SQLException,APIException {
  			PreparedStatement stmt = con.prepareStatement(getCreateStmt());
  	  		stmt.setString(1,itsKey);
  	  		try {
  	  			stmt.executeUpdate();
  	  		} finally {
  	  			stmt.close();
  	  		}
  		}
  	};
  	executeUpdate(itsDbKey, tx);
  	
  }
}
