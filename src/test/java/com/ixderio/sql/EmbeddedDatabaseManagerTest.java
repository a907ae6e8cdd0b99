/*
 * Checks the product database that ProductDatabase.start brings up once per JVM: the default
 * Server.DBConfig, the schema version and the activity tables, logins to the network server with
 * the right and a wrong password, data kept across a shutdown, a move to a new port, a sequence
 * and a table lookup. The tests share one DBConfig in a static field, and
 * changedDBConfigRestartsTheServer replaces it with the config read back after its port change, so
 * a test that runs later compares against the moved port.
 */
package com.ixderio.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.BaseUtil;
import com.ixderio.ProductInfo;
import com.ixderio.sql.statements.SequenceConfig;
import com.ixderio.sql.statements.SqlTableExists;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The product database: a fresh config directory gets the default Server.DBConfig and an
 * embedded Derby database with its tables and network server; a restart keeps the data; a changed
 * DBConfig restarts the server.
 */
public class EmbeddedDatabaseManagerTest
{
	/**
	 * Static and reassigned by the port test, so the other tests always compare with the port the
	 * server was last moved to.
	 */
	private static DBConfig itsConfig;

	@BeforeClass
	public static void startDatabase() throws Exception
	{
		// On the first start in the JVM this is the config already moved to a free port and saved.
		itsConfig = ProductDatabase.start();
	}

	/**
	 * The network server starts listening on a thread of its own, so a refused connection is tried
	 * again for a while.
	 */
	private static Connection connectOverNetwork(int port, String password) throws Exception
	{
		for (int i = 0; ; i++)
		{
			try
			{
				return DriverManager.getConnection("jdbc:derby://localhost:" + port + "/ixderio", "admin", password);
			}
			catch (SQLException e)
			{
				// Only state 08001 (connection not established) is retried; any other state, such
				// as a refused login, is thrown at once, and so is the failure with i == 100, so
				// the wait ends after at most 101 tries, about 100 × 50 ms = 5 s.
				if (!"08001".equals(e.getSQLState()) || i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	@Test
	public void freshConfigGetsDatabaseWithTablesAndNetworkServer() throws Exception
	{
		assertTrue(BaseUtil.booleanValue(itsConfig.getUseDefault()));
		assertEquals(DBType.DB_EMBEDDED_DERBY, itsConfig.getDBType());
		assertEquals("ixderio", itsConfig.getDatabaseName());
		assertEquals(Arrays.asList((Object) ProductInfo.getDbSchemaVersion()),
			ProductDatabase.select("SELECT value FROM properties WHERE name = 'db.schema'"));
		// WHERE 1 = 0 makes each count 0 whatever the table holds, so the assertion only proves
		// that all four tables exist; a missing one fails the select.
		assertEquals(Arrays.asList((Object) 0, 0, 0, 0),
			ProductDatabase.select("SELECT COUNT(*) FROM act_gather WHERE 1 = 0 UNION ALL SELECT COUNT(*) FROM act_subn_stats_h WHERE 1 = 0"
				+ " UNION ALL SELECT COUNT(*) FROM act_dmsd_stats_o WHERE 1 = 0 UNION ALL SELECT COUNT(*) FROM act_lgoc_stats_f WHERE 1 = 0"));

		int port = itsConfig.getPort().intValue();
		assertEquals(port, EmbeddedDatabaseManager.getEmbeddedDatabasePort());
		Connection aConnection = connectOverNetwork(port, itsConfig._getPassword());
		try
		{
			ResultSet aResult = aConnection.createStatement().executeQuery("SELECT value FROM properties WHERE name = 'db.schema'");
			assertTrue(aResult.next());
			assertEquals(ProductInfo.getDbSchemaVersion(), aResult.getString(1));
		}
		finally
		{
			aConnection.close();
		}
		try
		{
			// A wrong password is not state 08001, so connectOverNetwork throws it on the first
			// try instead of retrying.
			connectOverNetwork(port, "not" + itsConfig._getPassword()).close();
			fail("a wrong password was accepted");
		}
		catch (SQLException e)
		{
			assertEquals("08004", e.getSQLState());
		}
	}

	@Test
	public void restartKeepsTheDataAndMigratesNothing() throws Exception
	{
		// Deleting first lets the insert succeed even when the row is already there, since the
		// name is the key.
		ProductDatabase.update("DELETE FROM properties WHERE name = 'restart.test'",
			"INSERT INTO properties VALUES ('restart.test', 'kept')");
		EmbeddedDatabaseManager.shutdown();
		SqlConnectionPool.invalidate(DBConfig.SERVER_DB);

		// a new pool starts the embedded database again
		assertEquals(Arrays.asList((Object) "kept", ProductInfo.getDbSchemaVersion()),
			ProductDatabase.select("SELECT value FROM properties WHERE name IN ('restart.test', 'db.schema') ORDER BY name DESC"));
		assertEquals(itsConfig.getPort().intValue(), EmbeddedDatabaseManager.getEmbeddedDatabasePort());
	}

	@Test
	public void changedDBConfigRestartsTheServer() throws Exception
	{
		// The number of a port the system just handed out and released, so the server can very
		// likely bind it.
		int port = ProductDatabase.freePort();
		// setPort returns only after the DBConfig callbacks have handled the change, so the server
		// has been restarted before the next assertion.
		itsConfig = ProductDatabase.setPort(itsConfig, port);
		assertEquals(port, EmbeddedDatabaseManager.getEmbeddedDatabasePort());
		connectOverNetwork(port, itsConfig._getPassword()).close();
	}

	@Test
	public void sequenceHandsOutEachValueOnce() throws Exception
	{
		// Removing the sequence's row makes it count again from 0, as the assertions below expect.
		ProductDatabase.update("DELETE FROM properties WHERE name = 'sequence.test'");
		SequenceConfig aSequence = new SequenceConfig("sequence.test", 10, DBConfig.SERVER_DB);
		assertEquals(0, aSequence.getValue());
		assertEquals(1, aSequence.getValue());
		assertEquals(2, aSequence.getValue());
	}

	@Test
	public void anExistingTableIsFound() throws Exception
	{
		assertTrue(SqlTableExists.tableExists("properties", DBConfig.SERVER_DB));
		assertFalse(SqlTableExists.tableExists("no_such_table", DBConfig.SERVER_DB));
	}
}
