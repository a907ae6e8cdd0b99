package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ProductInfo;
import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.ICallback;
import com.ixderio.util.Shared;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Starts the server's product database the way the web application's start does (config manager,
 * then EmbeddedDatabaseManager.init and SqlConnectionPool.init), once per test JVM, in a config
 * directory of its own that Derby keeps as its home. When another test has loaded its own
 * configuration since, this one is loaded again.
 */
public class ProductDatabase
{
	private static File itsConfigDir;
	private static final Changes itsChanges = new Changes();

	/**
	 * Registered after the product's DBConfig callbacks, which the config manager tells on a thread of
	 * its own, in order: once it has seen a change, they have handled it and all before it.
	 */
	private static class Changes implements ICallback
	{
		private int itsCount;

		private synchronized void changed()
		{
			itsCount++;
			notifyAll();
		}

		public void isNew(Object theData)
		{
			changed();
		}

		public void isChanged(Object theData)
		{
			changed();
		}

		public void isDeleted(String theKeyID, Class<? extends BaseData> theClass)
		{
			changed();
		}

		/**
		 * Changes the product database and waits for the callbacks to handle it.
		 */
		synchronized DBConfig set(DBConfig theConfig) throws Exception
		{
			int aCount = itsCount;
			Shared.designConfigMgr().set(theConfig);
			for (int i = 0; i < 100 && itsCount == aCount; i++)
				wait(100);
			return (DBConfig) Shared.designConfigMgr().findByKey(DBConfig.SERVER_DB);
		}
	}

	public static synchronized DBConfig start() throws Exception
	{
		boolean isFirst = itsConfigDir == null;
		if (isFirst)
		{
			itsConfigDir = Files.createTempDirectory("ixderio-db").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					EmbeddedDatabaseManager.shutdown();
					delete(itsConfigDir);
				}
			});
		}
		DBConfig config = isFirst ? null : (DBConfig) Shared.designConfigMgr().findByKey(DBConfig.SERVER_DB);
		if (config == null)
		{
			System.setProperty("com.ixderio.ConfigDir", itsConfigDir.getPath());
			ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
			Shared.designConfigMgr().load();
		}
		EmbeddedDatabaseManager.init();
		SqlConnectionPool.init();
		if (isFirst)
		{
			CallbackDispatcher.getDefault().register(DBConfig.class, itsChanges);
			// away from the default port, which a running server may hold
			config = setPort((DBConfig) Shared.designConfigMgr().findByKey(DBConfig.SERVER_DB), freePort());
		}
		else if (config == null)
		{
			// the callbacks of the load are through once they have seen one more change
			config = itsChanges.set((DBConfig) Shared.designConfigMgr().findByKey(DBConfig.SERVER_DB));
		}
		return config;
	}

	private static void delete(File theFile)
	{
		File[] aFiles = theFile.listFiles();
		for (int i = 0; aFiles != null && i < aFiles.length; i++)
			delete(aFiles[i]);
		theFile.delete();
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
	 * Moves the network server of the product database to the port, and saves the configuration.
	 */
	public static DBConfig setPort(DBConfig config, int port) throws Exception
	{
		config.setPort(port);
		config = itsChanges.set(config);
		Shared.designConfigMgr().save();
		return config;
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
		return BaseUtil.isBlank(aRows) ? Collections.emptyList() : aRows;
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
