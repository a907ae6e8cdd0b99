package com.ixderio.sql;

import com.ixderio.APIException;

/**
 * ISqlSelectBuilder collects the WHERE, FROM and SELECT parts to complete a SELECT statement.
 */
public interface ISqlSelectBuilder {

	/**
	 * Indicator to find all records.
	 */
	public static final int ALL_RECORDS = 0;

	/**
	 * Fills in the given parts. Since getWhereClause returns what was set so far, an
	 * implementation can extend an existing WHERE clause instead of replacing it.
	 */
	public void computeSelectParts(ISelectParts selectParts) throws APIException;

	/**
	 * Indicates if the record selection should be distinct.
	 * That is equivalent to SELECT DISTINCT
	 * @return true for distinct
	 */
	public boolean getDistinct();

	/**
	 * Returns a SQL field selection that is at the discretion of the client.
	 * This is convenient to add extra field to any SELECT statement.
	 * @return String  The additional field to add to the statement
	 */
	public String getPrefixFields();

	/**
	 * Used to prevent large sets from being returned from the DB.
	 * if 0, ignore.
	 *
	 * @return    int  The number of max records to return,
	 *                 0 indicates that all records need to be returned.
	 */
	public int getMaxResults();
	
	/**
	 * Used along with "max results" to allow the pagination on large record set.
	 * "offset" represents the starting record of the "max results".
	 * if negative, ignore.
	 * For example, used this parameter with a "select max results" of 100 and offset of 100, a dedicated interface 
	 * that display 100 rows would be able to return the second page (or batch) of 100 records.
	 * @return int  The 0-based first row from the resulting query that will be return from the SQL engine, i.e. the offset of the resulting query
	 */
	public int getOffset();

	/**
	 * The target that computeSelectParts writes into. getDBType lets the clause text depend on the
	 * database type.
	 */
	public static interface ISelectParts {
		
		/**
		 * Return the DB type of this configuration.
		 * @return   DBType   The database type of the current connection.
		 */
		public DBType getDBType();

		/**
		 * The SELECT field list as one SQL fragment, such as "a, b".
		 */
		public void setFields(String fields);
		
		/**
		 * The FROM clause text, including any joins the builder needs.
		 */
		public void setFromClause(String fromClause);
		
		/**
		 * Get the 'WHERE' clause.
		 * @return    String  The 'WHERE' clause computed so far
		 */
		public String getWhereClause();
		
		/**
		 * Set the 'WHERE' clause of a SELECT statement.
		 * @param whereClause  The actual "WHERE" clause to use
		 */
		public void setWhereClause(String whereClause);
		
		/**
		 * Sets the ORDER BY clause of a SELECT statement.
		 * @param orderByClause   The ORDER BY clause to use
		 */
		public void setOrderByClause(String orderByClause);
		
		/**
		 * Sets the GROUP BY clause of a SELECT statement.
		 * @param groupByClause   The group by clause, multiple name of one of the SELECT statement column with coma separation
		 */
		public void setGroupByClause(String groupByClause);
	}
}
