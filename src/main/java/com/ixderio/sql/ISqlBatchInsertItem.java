package com.ixderio.sql;

import com.ixderio.APIException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * For each item to insert into the database, an {@link ISqlBatchInsertItem}  sub-class will be
 * used to populate prepared statement.
 */
public interface ISqlBatchInsertItem {
	
	/**
	 * Populate a prepare statement with the value of this object.
	 * @param sqlConnection  The SQL connection context used while populating the prepare statement
	 * @param stmt  The prepared statement to populate
	 * @param idx  The index used while populating the statement
	 * @throws SQLException 
	 * @throws APIException 
	 */
	public int populateStatement(SqlConnection sqlConnection, PreparedStatement stmt, int idx) throws SQLException, APIException;
}
