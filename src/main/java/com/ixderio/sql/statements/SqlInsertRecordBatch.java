/*
 * Collects rows for one table in a list and, when run as a transaction, hands the whole list to
 * the connection's batch insert together with the field descriptions and the query timeout.
 */
package com.ixderio.sql.statements;

import com.ixderio.APIException;
import com.ixderio.sql.ISqlBatchInsertItem;
import com.ixderio.sql.Record;
import com.ixderio.sql.SqlConnection;
import com.ixderio.sql.SqlTxBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SqlInsertRecordBatch extends SqlTxBase {
  private String itsTableName;
  private Record.SqlField[] itsFields;
  private List itsRecords;
  private int itsQueryTimeoutSec;
  
  public SqlInsertRecordBatch(String tableName, Record.SqlField[] 
                   fields,int bufferSize,int queryTimeoutSec) {
    itsTableName = tableName;
    itsFields = fields;
    // The buffer size only sets the list's initial capacity; the list grows past it.
    itsRecords = new ArrayList(bufferSize);
    itsQueryTimeoutSec = queryTimeoutSec;
  }
  
  public int size() {
  	return itsRecords.size();
  }
  
  public void reset(int bufferSize) {
  	// A list that held more than 16 entries is replaced with a new one of the given capacity; a
  	// smaller one is simply cleared and reused.
  	if (size() > 16) {
  		itsRecords = new ArrayList(bufferSize);
  	} else {
  		itsRecords.clear();
  	}
  }
  
  public void add(ISqlBatchInsertItem item) {
    itsRecords.add(item);
  }
  
  public void add(Object[] recordData) {
    itsRecords.add(recordData);
  }
  
  public void addAll(List items) {
    itsRecords.addAll(items);
  }

  public Object[] get(int itemIndex) {
    // Returns null for an index at or past the end, but a negative index reaches the list and
    // throws; the cast fails for items added as ISqlBatchInsertItem that are not Object arrays.
    return (itemIndex < size()) ? (Object[])itsRecords.get(itemIndex) : null;
  }
  
  public int getQueryTimeoutSec() {
  	return itsQueryTimeoutSec;
  }
  
  public void execute(SqlConnection con) throws SQLException, APIException {
  	// An empty batch does nothing, so no statement is sent.
  	if (size() > 0)
  		con.insertBatch(itsTableName,itsFields,itsRecords,getQueryTimeoutSec());
  }
  
}
