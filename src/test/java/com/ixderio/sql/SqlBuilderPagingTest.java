package com.ixderio.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixderio.APIException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A page of a select (offset and max results) as each dialect's SQL builder writes it: in SQL where
 * the dialect can skip rows, otherwise with a limit that covers the rows skipped by hand; and the
 * pages read from the embedded database.
 */
public class SqlBuilderPagingTest
{
	/** A page of ten rows of the properties named page.*, in name order. */
	static class Page extends SqlSelectStatement
	{
		private final int itsOffset;
		final List<String> itsNames = new ArrayList<String>();

		Page(int offset)
		{
			itsOffset = offset;
		}

		public void computeSelectParts(ISqlSelectBuilder.ISelectParts parts)
		{
			parts.setFields("name");
			parts.setFromClause("properties");
			parts.setWhereClause("name LIKE 'page.%'");
			parts.setOrderByClause("name");
		}

		public int getMaxResults()
		{
			return 10;
		}

		public int getOffset()
		{
			return itsOffset;
		}

		protected void extractResult(SqlConnection c, ResultSet rs, int index) throws SQLException
		{
			itsNames.add(rs.getString(index));
		}
	}

	private static String sql(DBType type) throws APIException
	{
		return new Page(20).buildSqlStatementString(type);
	}

	@Test
	public void dialectsThatSkipRowsWriteLimitAndOffset() throws Exception
	{
		String aWhere = "SELECT name FROM properties WHERE (name LIKE 'page.%')  ORDER BY name";
		assertEquals(aWhere + " LIMIT 10 OFFSET 20", sql(DBType.DB_POSTGRESQL));
		assertEquals(aWhere + " LIMIT 10 OFFSET 20", sql(DBType.DB_MYSQL));
	}

	@Test
	public void dialectsWithOnlyALimitCoverTheSkippedRows() throws Exception
	{
		String aFrom = " name FROM properties WHERE (name LIKE 'page.%')  ORDER BY name";
		assertEquals("SELECT  TOP 30" + aFrom, sql(DBType.DB_SQLSERVER));
		assertEquals("SELECT TOP 30" + aFrom, sql(DBType.DB_OPENEDGE));
		assertEquals("SELECT * FROM ( SELECT" + aFrom + ") WHERE  ROWNUM < 31", sql(DBType.DB_ORACLE));
		assertEquals("SELECT" + aFrom, sql(DBType.DB_EMBEDDED_DERBY));
	}

	@Test
	public void everyPageHoldsItsRowsOnTheEmbeddedDatabase() throws Exception
	{
		ProductDatabase.start();
		ProductDatabase.update("DELETE FROM properties WHERE name LIKE 'page.%'");
		List<String> aStatements = new ArrayList<String>();
		for (int i = 10; i < 35; i++)
			aStatements.add("INSERT INTO properties VALUES ('page." + i + "', 'v')");
		ProductDatabase.update(aStatements.toArray(new String[0]));

		Page aSecond = new Page(10);
		SqlConnectionPool.query(DBConfig.SERVER_DB, aSecond);
		assertEquals(10, aSecond.itsNames.size());
		assertEquals("page.20", aSecond.itsNames.get(0));
		Page aLast = new Page(20);
		SqlConnectionPool.query(DBConfig.SERVER_DB, aLast);
		assertEquals(Arrays.asList("page.30", "page.31", "page.32", "page.33", "page.34"), aLast.itsNames);

		// A union without a limit of its own is not cut at the limit of its first statement.
		Page aFirst = unordered();
		aSecond = unordered();
		SqlConnectionPool.query(DBConfig.SERVER_DB, new SqlSelectUnionStatement(Arrays.<SqlSelectStatement>asList(aFirst, aSecond)));
		assertFalse(aSecond.itsNames.isEmpty());
		assertEquals(aFirst.itsNames.size(), aSecond.itsNames.size());
	}

	/** The first page without its order, which the embedded database refuses inside a union. */
	private static Page unordered()
	{
		return new Page(0)
		{
			public void computeSelectParts(ISqlSelectBuilder.ISelectParts parts)
			{
				parts.setFields("name");
				parts.setFromClause("properties");
				parts.setWhereClause("name LIKE 'page.%'");
			}
		};
	}

	/** Names of the rows of a table selected by a where field. */
	static class Names extends SqlSelectRecordFieldsStatement
	{
		final List<String> itsNames = new ArrayList<String>();

		Names(String table, Record.SqlField where, Object value)
		{
			super(null, table, new Record.SqlField[] { new Record.SqlField("name", SqlFieldType.STRING) },
				new Record.SqlField[] { where }, Arrays.asList(value));
		}

		protected void extractResult(SqlConnection c, ResultSet rs, int index) throws SQLException
		{
			itsNames.add(rs.getString(index));
		}
	}

	@Test
	public void anAutoIncrementKeyInTheWhereClauseIsBound() throws Exception
	{
		ProductDatabase.start();
		ProductDatabase.update("CREATE TABLE numbered (id INT GENERATED ALWAYS AS IDENTITY, name VARCHAR(20))",
			"INSERT INTO numbered (name) VALUES ('one')", "INSERT INTO numbered (name) VALUES ('two')");
		Names aSecond = new Names("numbered", new Record.SqlField("id", SqlFieldType.PK_AUTO_INC), 2);
		SqlConnectionPool.query(DBConfig.SERVER_DB, aSecond);
		assertEquals(Arrays.asList("two"), aSecond.itsNames);
	}
}
