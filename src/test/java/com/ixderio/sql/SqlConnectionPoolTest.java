/*
 * Runs transactions through SqlConnectionPool on the product database that ProductDatabase starts,
 * and checks commit, rollback of a failed update, one retry after a broken connection, and inserts
 * that read back their generated key. The tests use property names starting with pool. or a table
 * of their own, and startDatabase clears those rows first, so the inserts never meet names left
 * from an earlier test.
 */
package com.ixderio.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pooled transactions on Server.DBConfig, then the rules they rest on: rollback of a failed
 * update, replacing a broken connection with one retry, the key-generating insert and paging.
 */
public class SqlConnectionPoolTest
{
	@BeforeClass
	public static void startDatabase() throws Exception
	{
		ProductDatabase.start();
		// Without this a second insert of pool.a or pool.b would fail on the name key.
		ProductDatabase.update("DELETE FROM properties WHERE name LIKE 'pool.%'");
	}

	/** Inserts a property; the first statement of a transaction of the pool. */
	static class InsertProperty extends SqlPreparedStatement
	{
		private final String itsName;

		InsertProperty(String name)
		{
			itsName = name;
		}

		/**
		 * The SQL is the same for every dialect, so the type is ignored.
		 */
		protected String buildSqlStatementString(DBType type)
		{
			return "INSERT INTO properties VALUES(?, 'v')";
		}

		/**
		 * Binds the name at the given index and returns the next free index, here index + 1.
		 */
		protected int populate(SqlConnection c, PreparedStatement ps, int index) throws SQLException
		{
			ps.setString(index++, itsName);
			return index;
		}

		protected void execute(SqlConnection c, StatementEntry entry, PreparedStatement ps) throws SQLException
		{
			ps.execute();
		}
	}

	@Test
	public void updateAndQueryRunTransactions() throws Exception
	{
		// Both inserts run in one transaction, and update returns true once it has committed.
		assertTrue(SqlConnectionPool.update(DBConfig.SERVER_DB,
			new SqlTransaction(Arrays.asList(new InsertProperty("pool.a"), new InsertProperty("pool.b")))));
		assertEquals(Arrays.asList((Object) "pool.a", "pool.b"),
			ProductDatabase.select("SELECT name FROM properties WHERE name IN ('pool.a', 'pool.b') ORDER BY name"));
	}

	@Test
	public void failedUpdateRollsBack() throws Exception
	{
		try
		{
			// The second insert repeats the name, so the key refuses it and update throws; the
			// first insert must be rolled back with it, which the select after the catch checks.
			SqlConnectionPool.update(DBConfig.SERVER_DB, new SqlTransaction(Arrays.asList(
				new InsertProperty("pool.rolledBack"), new InsertProperty("pool.rolledBack"))));
			fail("a duplicate key was inserted");
		}
		catch (SqlException e)
		{
			// the primary key refused the second insert
		}
		assertEquals(Collections.emptyList(), ProductDatabase.select("SELECT name FROM properties WHERE name = 'pool.rolledBack'"));
	}

	/** Closes its connection under the pool on the first tries, as a database going away would. */
	static class BreakingQuery extends SqlTxBase
	{
		int itsBreaks;
		int itsTries;

		BreakingQuery(int breaks)
		{
			itsBreaks = breaks;
		}

		public void execute(SqlConnection c) throws SQLException
		{
			// itsTries counts every call; the first itsBreaks calls close the JDBC connection, so
			// the statement after it fails as on a lost database.
			if (++itsTries <= itsBreaks)
				c.getDBConnection().close();
			Statement aStatement = c.createStatement();
			aStatement.executeQuery("SELECT COUNT(*) FROM properties").close();
			aStatement.close();
		}
	}

	@Test
	public void brokenConnectionIsReplacedAndRetriedOnce() throws Exception
	{
		// One break: the first try fails, the pool replaces the connection and retries, and the
		// second try succeeds, hence 2 tries.
		BreakingQuery aQuery = new BreakingQuery(1);
		assertTrue(SqlConnectionPool.query(DBConfig.SERVER_DB, aQuery));
		assertEquals(2, aQuery.itsTries);

		// Two breaks: the retry fails too, and the pool gives up with BadSqlConnectionException
		// after 2 tries rather than trying a third time.
		aQuery = new BreakingQuery(2);
		try
		{
			SqlConnectionPool.query(DBConfig.SERVER_DB, aQuery);
			fail("a broken connection was used");
		}
		catch (BadSqlConnectionException e)
		{
			assertEquals(2, aQuery.itsTries);
		}
		// the pool still serves
		assertTrue(SqlConnectionPool.query(DBConfig.SERVER_DB, new BreakingQuery(0)));
	}

	static class InsertKeyed extends SqlInsertKeyGenStatement
	{
		private final String itsName;

		InsertKeyed(String name)
		{
			itsName = name;
		}

		protected String getInsertTableName()
		{
			return "pool_keyed";
		}

		protected String buildSqlStatementString(DBType type)
		{
			return "INSERT INTO pool_keyed (name) VALUES (?)";
		}

		protected int populate(SqlConnection c, PreparedStatement ps, int index) throws SQLException
		{
			ps.setString(index++, itsName);
			return index;
		}
	}

	@Test
	public void keyGeneratingInsertGivesEachRowItsKey() throws Exception
	{
		try
		{
			// Dropping fails on a database without the table, so the error is caught and the table
			// is created fresh either way.
			ProductDatabase.update("DROP TABLE pool_keyed");
		}
		catch (APIException e)
		{
			// not there yet
		}
		// The identity column makes Derby choose the key, which is why the insert names only the
		// name column.
		ProductDatabase.update("CREATE TABLE pool_keyed (pk BIGINT GENERATED ALWAYS AS IDENTITY, name VARCHAR(20))");
		InsertKeyed aFirst = new InsertKeyed("first");
		InsertKeyed aSecond = new InsertKeyed("second");
		SqlConnectionPool.update(DBConfig.SERVER_DB, aFirst);
		SqlConnectionPool.update(DBConfig.SERVER_DB, aSecond);
		// getPK holds the key the database generated for that row, read after its update; each key
		// then finds its own row.
		assertTrue(aFirst.getPK() != aSecond.getPK());
		assertEquals(Arrays.asList((Object) "first"), ProductDatabase.select("SELECT name FROM pool_keyed WHERE pk = " + aFirst.getPK()));
		assertEquals(Arrays.asList((Object) "second"), ProductDatabase.select("SELECT name FROM pool_keyed WHERE pk = " + aSecond.getPK()));
	}
}
