package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.ProductInfo;
import com.ixderio.util.Shared;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

/**
 * Starts the server's product database the way the web application's start does (config manager,
 * then EmbeddedDatabaseManager.init and SqlConnectionPool.init), once per test JVM, in a config
 * directory of its own that Derby keeps as its home. Later calls load that configuration again, since
 * other tests load theirs in between.
 */
public class ProductDatabase
{
	private static File itsConfigDir;

	public static synchronized DBConfig start() throws Exception
	{
		boolean isFirst = itsConfigDir == null;
		if (isFirst)
			itsConfigDir = Files.createTempDirectory("ixderio-db").toFile();
		System.setProperty("com.ixderio.ConfigDir", itsConfigDir.getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
		EmbeddedDatabaseManager.init();
		SqlConnectionPool.init();
		DBConfig config = (DBConfig) Shared.designConfigMgr().findByKey(DBConfig.SERVER_DB);
		if (isFirst)
		{
			// away from the default port, which a running server may hold
			config = setPort(config, freePort());
			Shared.designConfigMgr().save();
		}
		return config;
	}

	public static int freePort() throws Exception
	{
		ServerSocket aSocket = new ServerSocket(0);
		try
		{
			return aSocket.getLocalPort();
		}
		finally
		{
			aSocket.close();
		}
	}

	/**
	 * Changes the port of the product database and waits for its network server to move there (the
	 * config manager tells its callbacks on a thread of its own).
	 */
	public static DBConfig setPort(DBConfig config, int port) throws Exception
	{
		config.setPort(port);
		Shared.designConfigMgr().set(config);
		for (int i = 0; i < 200 && EmbeddedDatabaseManager.getEmbeddedDatabasePort() != port; i++)
			Thread.sleep(50);
		return (DBConfig) Shared.designConfigMgr().findByKey(DBConfig.SERVER_DB);
	}

	/**
	 * @return the values of all columns of all rows, row after row (empty when none)
	 */
	public static List<Object> select(final String sql) throws APIException
	{
		final List<?>[] aResult = new List[1];
		SqlConnectionPool.query(DBConfig.SERVER_DB, new SqlTxBase()
		{
			public void execute(SqlConnection c) throws SQLException, APIException
			{
				aResult[0] = c.select(sql);
			}
		});
		@SuppressWarnings("unchecked")
		List<Object> aRows = (List<Object>) aResult[0];
		return aRows == null ? java.util.Collections.emptyList() : aRows;
	}

	/**
	 * Runs the statements in one transaction.
	 */
	public static void update(final String... sqls) throws APIException
	{
		SqlConnectionPool.update(DBConfig.SERVER_DB, new SqlTxBase()
		{
			public void execute(SqlConnection c) throws SQLException, APIException
			{
				for (String sql : sqls)
				{
					java.sql.Statement aStatement = c.createStatement();
					try
					{
						aStatement.executeUpdate(sql);
					}
					finally
					{
						aStatement.close();
					}
				}
			}
		});
	}
}
