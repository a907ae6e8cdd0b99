package com.ixderio.sql;

import static org.junit.Assert.assertEquals;

import com.ixderio.APIException;

import java.sql.ResultSet;

import org.junit.Test;

/**
 * A page of a select (offset and max results) as each dialect's SQL builder writes it: in SQL where
 * the dialect can skip rows, otherwise with a limit that covers the rows skipped by hand.
 */
public class SqlBuilderPagingTest
{
	/** The third page of ten rows. */
	static class Page extends SqlSelectStatement
	{
		public void computeSelectParts(ISqlSelectBuilder.ISelectParts parts)
		{
			parts.setFields("name");
			parts.setFromClause("properties");
			parts.setOrderByClause("name");
		}

		public int getMaxResults()
		{
			return 10;
		}

		public int getOffset()
		{
			return 20;
		}

		protected int populate(SqlConnection c, java.sql.PreparedStatement ps, int index)
		{
			return index;
		}

		protected void extractResult(SqlConnection c, ResultSet rs, int index)
		{
		}
	}

	private static String sql(DBType type) throws APIException
	{
		return new Page().buildSqlStatementString(type);
	}

	@Test
	public void dialectsThatSkipRowsWriteLimitAndOffset() throws Exception
	{
		assertEquals("SELECT name FROM properties ORDER BY name LIMIT 10 OFFSET 20", sql(DBType.DB_POSTGRESQL));
		assertEquals("SELECT name FROM properties ORDER BY name LIMIT 10 OFFSET 20", sql(DBType.DB_MYSQL));
	}

	@Test
	public void dialectsWithOnlyALimitCoverTheSkippedRows() throws Exception
	{
		assertEquals("SELECT  TOP 30 name FROM properties ORDER BY name", sql(DBType.DB_SQLSERVER));
		assertEquals("SELECT TOP 30 name FROM properties ORDER BY name", sql(DBType.DB_OPENEDGE));
		assertEquals("SELECT * FROM ( SELECT name FROM properties ORDER BY name) WHERE  ROWNUM < 31", sql(DBType.DB_ORACLE));
	}

	@Test
	public void dialectsWithoutLimitWriteThePlainSelect() throws Exception
	{
		assertEquals("SELECT name FROM properties ORDER BY name", sql(DBType.DB_EMBEDDED_DERBY));
		assertEquals("SELECT name FROM properties ORDER BY name", sql(DBType.DB_DB2));
	}
}
