package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.APIInvalidParamException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.classloader.DynamicClassLoaderEnvironment;
import com.ixderio.config.BaseData;
import com.ixderio.config.BaseMatcher;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.EncryptedString;
import com.ixderio.config.IBaseDataMatcher;
import com.ixderio.config.ICallback;
import com.ixderio.io.ChunkByteArrayOutputStream;
import com.ixderio.util.Shared;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.derby.impl.drda.NetworkServerControlImpl;
import org.apache.derby.impl.jdbc.EmbedSQLException;
import org.apache.derby.tools.ij;

/**
 * The EmbeddedDatabaseManager class is in charge of starting and stopping the embedded
 * Derby database and networking server and to create/migration database tables.
 * <p>The embedded configuration is defined by the {@link DBConfig} objects that
 * have a database type equal to {@link DBType#DB_EMBEDDED_DERBY}.
 * <p>The system can only run one embedded database configuration at one time.
 * The database is located in the directory defined by the system property "derby.system.home",
 * which defaults to the product configuration directory.
 */
@SuppressWarnings("nls")
public class EmbeddedDatabaseManager {

  private static final String DERBY_SYSTEM_HOME = "derby.system.home";

	// information about the current configuration
	private static EmbeddedDatabaseConfig itsCurrentConfig = null;

	// network server
	private static NetworkServerControlImpl itsNetworkServerControl;

	/** All the temporary DBConfig entries that are used when creating/migrating a database */
	private static ArrayList<DBConfig> itsTempConfigs = new ArrayList<DBConfig>();

	/** The Derby system home directory where the database is located. */
	private static String itsDerbySystemHome;
	
	/** Defines if the embedded database manager is initialized. */
	private static boolean itIsInit;
	
	/**
	 * Initialize the embedded database manager.
	 * @throws APIException
	 */
	public synchronized static void init() throws APIException {
		// init runs once. The flag is set before any work, so a later failure here is not retried
		// by another call.
		if (itIsInit) {
			return;
		}
		itIsInit = true;
		itsDerbySystemHome = System.getProperty(DERBY_SYSTEM_HOME);
		// An existing derby.system.home wins. Otherwise the config dir is also set as the system
		// property, so Derby and the directory check in startServer use the same location.
		if (itsDerbySystemHome == null) {
			// set the system home depending on the product
			itsDerbySystemHome = ProductInfo.getConfigDir();
			System.setProperty(DERBY_SYSTEM_HOME, itsDerbySystemHome);
		}

		// a fresh configuration gets the product database with its defaults (embedded Derby)
		String productDBKeyID = DBConfig.fetchDefaultDBKeyName();
		if (Shared.designConfigMgr().findByKey(productDBKeyID) == null) {
			DBConfig productDB = new DBConfig();
			productDB.setKeyID(productDBKeyID);
			if (ProductInfo.isIxderioServer()) {
				productDB.setKeyName(DBConfig.DEFAULT_SERVER_DB_KEY_NAME);
				productDB.setDBFunctionalityType(DBFunctionalityType.SERVER);
			} else {
				productDB.setDBFunctionalityType(ProductInfo.isIxderioAgent() ? DBFunctionalityType.AGENT : DBFunctionalityType.INTERMEDIARY);
			}
			productDB._setDefaults();
			Shared.designConfigMgr().put(productDB);
		}

		// register the database configuration
		CallbackDispatcher.getDefault().register(DBConfig.class, new Callback());

		// now let's try to stop/start the server as defined in the
		// embedded configuration from the database definition
		
		// read from the design config a DBConfig with DBType = EMBEDDED
		DBConfig config = new DBConfig();
		config.setDBType(DBType.DB_EMBEDDED_DERBY);
		
		BaseData.VectorOf configs = Shared.designConfigMgr().find(config);
		// Only the first embedded config found is started; one embedded database runs at a time.
		if (!BaseUtil.isBlank(configs)) {
			restartServerIfNeeded((DBConfig) configs.get(0));
		}
	}
	
	/**
	 * Shutdown the embedded database completely.
	 */
    public static void shutdown() {
		// Never throws. SqlException is dropped silently, and everything else is logged.
		try {
			doShutdown();
		} catch (SqlException e) {
			// ignored
		} catch (APIException e) {
			Log.log(e);
		} catch (Throwable e) {
			// some exception that was not an APIException, log and ignore it
			Log.log(ApplicationMessages.RUNTIME_EX, e);
		}
	}
	
	/**
	 * Enable user authentication. The embedded Derby database will always work with user authentication
	 * in order to protect from other process from pointing to the database.
	 * 
	 * @param dbConfig the embedded Derby database config
	 * @throws SQLException if an error occur
	 * @throws APIException if an error occur
	 */
	private static void enableSecurity(DBConfig dbConfig)
					throws SQLException, APIException {
		Driver driver = SqlConnectionPool.loadDriver(dbConfig);

		Properties properties = new Properties();
		// create=true makes this first connection create the database when its directory does not
		// exist yet.
		properties.put("create", "true");

		String url = "jdbc:derby:" + dbConfig.getDatabaseName();
		Connection conn = null;
		try {
			conn = driver.connect(url, properties);
		} catch (SQLException e) {
			// Connecting without credentials fails once authentication is required. Such a failure
			// means the properties below were already written, so nothing else is done. Any other
			// connection error propagates.
			handleAuthenticationException(e);

			// an authentication failure means the security is already enabled
			return;
		}
		
		try {
			setDatabaseProperty(conn, "derby.authentication.provider",
							UserAuthenticator.class.getName());
			setDatabaseProperty(conn, "derby.connection.requireAuthentication",
							"true");
			setDatabaseProperty(conn, "derby.database.defaultConnectionMode",
							"fullAccess");
			// With propertiesOnly set, Derby ignores system-level properties for this database.
			// This keeps the authentication settings above from being overridden by JVM
			// properties.
			setDatabaseProperty(conn, "derby.database.propertiesOnly", "true");
		} finally {
			conn.close();
		}
		
		// Shuts the Derby system down after writing the properties, so the next connection boots
		// the database again with authentication in force.
		shutdownDriver(false /*deregisterDriver*/);
	}

	/**
	 * Ignore the EmbedSQLException authentication exception.
	 * @param e
	 * @throws SQLException
	 */
	private static void handleAuthenticationException(SQLException e)
					throws SQLException {
		EmbedSQLException ese = null;
		if (e instanceof EmbedSQLException) {
			ese = (EmbedSQLException) e;
		} else if (e.getCause() instanceof EmbedSQLException) {
			ese = (EmbedSQLException) e.getCause();
		}

		String msg = (ese != null) ? ese.getMessage() : null;

		// Any message other than this should be rethrown.
		if (msg == null
						|| (msg.indexOf("Invalid authentication") < 0 && !"08004.C.1"
										.equals(ese.getMessageId()))) {
			throw e;
		}
	}

	/**
	 * Push a temporary non persisted embedded Derby config to be able to authenticate against.
	 * @param dbConfig
	 */
	private static void pushTempConfig(DBConfig dbConfig) {
		// The temp list has its own lock because Derby calls UserAuthenticator during connections,
		// outside this class's monitor.
		synchronized (itsTempConfigs) {
			itsTempConfigs.add(dbConfig);
		}
	}

	/**
	 * Remove the temporary non persisted embedded Derby config.
	 * @param dbConfig
	 */
	private static void popTempConfig(DBConfig dbConfig) {
		synchronized (itsTempConfigs) {
			for (final Iterator iter = BaseUtil.iterator(itsTempConfigs); iter.hasNext();) {
				final DBConfig existingTempConfig = (DBConfig) iter.next();
				// Matches by identity and removes only the first entry that is this exact
				// instance.
				if (existingTempConfig == dbConfig) {
					iter.remove();
					return;
				}
			}
		}
	}

	/**
	 * Start the Derby networking server listening on the configured port and ip address.
	 * @param dbConfig 
	 */
	private static synchronized void startServer(DBConfig dbConfig) throws APIException {
		// itsCurrentConfig is null when a shutdown happened first; the caller sets it before
		// calling.
		if (itsCurrentConfig == null) {
			// was shutdown
			return;
		}

		// An existing database directory is migrated. A missing one is created by createTables
		// through the create=true connection in enableSecurity.
		File dbFile = new File(itsDerbySystemHome + File.separatorChar + dbConfig.getDatabaseName());
		if (dbFile.exists()) {
			new SqlTableMigration().execute(dbConfig);
		} else {
			createTables(dbConfig);
		}

		assert dbFile.isDirectory();

		// now start the networking if not running
		Integer port = new Integer(itsCurrentConfig.itsPort);
		if (port.intValue() < 0) {
			// doesn't require networking support
			Log.log(SqlMessages.STARTING_LOCAL_EMBEDDED);
		} else if (!SqlConnectionPool.isAvailablePort(port)) {
			Log.log(SqlMessages.PORT_IN_USE_STARTING_LOCAL_EMBEDDED, port);
		} else {
			try {
				// listen on all network addresses
				InetAddress inetAdrr = InetAddress.getByName("0.0.0.0");
				
				NetworkServerControlImpl networkServerControl = null; 
				networkServerControl = new NetworkServerControlImpl(inetAdrr, port.intValue());
				
				networkServerControl.start(null);
				// Stored only after start succeeds, so doShutdown never tries to stop a server
				// that failed to start.
				itsNetworkServerControl = networkServerControl;
				Log.log(SqlMessages.STARTING_EMBEDDED_SERVER, port);
			} catch (Exception e) {
				throw new APIException(e, SqlMessages.ERROR_STARTING_EMBEDDED_SERVER, port);
			}
		}
	}

	/**
	 * Stop the Derby networking server and shutdown the driver.
	 * @throws APIException 
	 */
	private static synchronized void doShutdown() throws APIException {
		if (itsCurrentConfig == null) {
			// was shutdown
			return;
		}

		try {
			if (itsNetworkServerControl != null) {
				itsNetworkServerControl.shutdown();
				itsNetworkServerControl = null;
				Log.log(SqlMessages.DERBY_PORT_CLOSED);
			}
		} catch (Exception e) {
			throw new APIException(e, SqlMessages.ERROR_STOPPING_EMBEDDED_SERVER);
		} finally {
			// Runs even when the network shutdown throws. The driver is always stopped and
			// itsCurrentConfig cleared, and the APIException still reaches the caller.
			shutdownDriver(true /*deregisterDriver*/);

			Log.log(SqlMessages.DERBY_DRIVER_SUCCESSFULLY_SHUTDOWN);
			itsCurrentConfig = null;
		}
	}
	
	private static void shutdownDriver(boolean deregisterDriver) {
		try {
			// Derby reports a successful shutdown only by throwing. The empty database name stops
			// the whole Derby system, not one database, and SQLState XJ015 marks that normal
			// outcome. Any other state is logged and otherwise ignored.
			DriverManager.getConnection("jdbc:derby:;shutdown=true", null);
		} catch (SQLException e) {
			// XJ015 is the expected state of a successful Derby system shutdown
			if (!"XJ015".equals(e.getSQLState())) {
				SqlException.log(e);
			}
		}
	}

	/**
	 * Restart the server if the given {@link DBConfig} is an embedded one.
	 * @param dbConfig
	 * @throws APIException
	 */
	static synchronized void restartEmbeddedIfNeeded(final DBConfig dbConfig)
					throws APIException {
		if (DBType.DB_EMBEDDED_DERBY.equals(dbConfig.getDBType())) {
			restartServerIfNeeded(dbConfig);
		}
	}
	
	/**
	 * Restart an embedded {@link DBConfig} found.
	 * @param dbConfig
	 */
	private static synchronized void restartServerIfNeeded(DBConfig dbConfig) {
		try {
			assert dbConfig != null;

			EmbeddedDatabaseConfig newConfig = new EmbeddedDatabaseConfig(dbConfig);

			// The overloaded equals ignores the key ID. An equal config keeps the running server,
			// but its object is still adopted so that later key ID matches use the new ID.
			if (itsCurrentConfig != null && itsCurrentConfig.equals(newConfig)) {
				itsCurrentConfig = newConfig;
				return;
			}
			
			// A SqlException from the shutdown is ignored so the restart can go on. Any other
			// APIException skips startServer. doShutdown has then already cleared
			// itsCurrentConfig, so nothing runs until the next config change.
			try {
				doShutdown();
			} catch (SqlException e) {
			}
			// Must be set before startServer, which returns at once when itsCurrentConfig is null
			// and reads the port from it.
			itsCurrentConfig = newConfig;
			startServer(dbConfig);
		
		} catch (APIException e) {
			Log.log(e);

		} catch (Throwable e) {
			// some exception that was not an APIException, log and ignore it
			Log.log(ApplicationMessages.RUNTIME_EX, e);
		}
	}
	
	private static synchronized void stopServerIfNeeded(final String keyID) {
		try {
			assert keyID != null;

			// check if custom configuration removed
			if (itsCurrentConfig != null && BaseUtil.equals(itsCurrentConfig.itsKeyID, keyID)) {
				// it's the configuration, stop
				doShutdown();
			}
		
		} catch (APIException e) {
			Log.log(e);

		} catch (Throwable e) {
			// some exception that was not an APIException, log and ignore it
			Log.log(ApplicationMessages.RUNTIME_EX, e);
		}
	}
	
	public static int getEmbeddedDatabasePort() {
		// -1 both when nothing runs and when the running config has no network port.
		return (itsCurrentConfig == null) ? -1 : itsCurrentConfig.itsPort;
	}

	private static class Callback implements ICallback {
		public void isNew(Object config) throws APIException {
			DBConfig dbConfig = (DBConfig) config;
			if (DBType.DB_EMBEDDED_DERBY.equals(dbConfig.getDBType())) {
				restartServerIfNeeded((DBConfig) config);
			}
		}
		
		public void isChanged(Object config) throws APIException {
			DBConfig dbConfig = (DBConfig) config;
			if (DBType.DB_EMBEDDED_DERBY.equals(dbConfig.getDBType())) {
				restartServerIfNeeded((DBConfig) config);
			} else {
				// A config changed away from the embedded type stops the server if it was the
				// running one.
				stopServerIfNeeded(dbConfig.getKeyID());
			}
		}
		
		public void isDeleted(String keyID, Class cl) throws APIException {
			stopServerIfNeeded(keyID);
		}
	}

	private static class EmbeddedDatabaseConfig {
		private String itsKeyID;
		private String itsHost;
		private int itsPort;
		private String itsDatabaseName;
		private String itsUser;
		private EncryptedString itsPassword;
		
		private EmbeddedDatabaseConfig(DBConfig dbConfig) throws APIException {
			itsKeyID = dbConfig.getKeyID();
			itsHost = dbConfig.getHost();
			int port = BaseData.intValue(dbConfig.getPort());
			// Any port of 0 or less is normalized to -1, meaning no network server. For example, 0
			// becomes -1 and 1527 stays 1527.
			itsPort = (port > 0) ? port : -1;
			itsDatabaseName = dbConfig.getDatabaseName();

			itsUser = dbConfig.getUser();
			itsPassword = dbConfig.getPassword();
		}
		
		/**
		 * An overload, not Object.equals. Compares connection settings only, never the key ID.
		 */
		private boolean equals(EmbeddedDatabaseConfig that)
						throws APIException {
			if (!BaseUtil.equals(that.itsHost, itsHost) || (that.itsPort != itsPort)
					|| !BaseUtil.equals(that.itsDatabaseName, itsDatabaseName)
					|| !BaseUtil.equals(that.itsUser, itsUser)
					|| !BaseUtil.equals(that.itsPassword, itsPassword)) {
				return false;
			}
			return true;
		}
	}

	private static class SqlTableMigration {
		/**
		 * Stored the executed script results to reuse the output when
		 * the SQL script execution fails.
		 */
		private ChunkByteArrayOutputStream itsScriptOutput;
		
		/**
		 * Upgrade SQL tables if needed.
		 * @param dbConfig
		 * @throws APIException
		 */
		private void execute(DBConfig dbConfig) throws APIException {
			if (BaseUtil.isBlank(dbConfig)) {
				throw new APIInvalidParamException("DBConfig", "<<null>>");
			}
			if (Boolean.TRUE.equals(dbConfig.getIsDisabled())) {
				throw new APIInvalidParamException("db.isDisabled", dbConfig.getIsDisabled());
			}

			if (!DBType.DB_EMBEDDED_DERBY.equals(dbConfig.getDBType())) {
				// Should never occur, but let's be safe
				assert false;
				return;
			}
			
			// temporarily clear the class loader environment key
			DynamicClassLoaderEnvironment dynamicClassLoaderEnv = dbConfig.getClassLoaderEnv();
			String previousDCLKey = null;
			// The class loader key is cleared for the duration and restored in finally, but only
			// when it was non-null.
			if (dynamicClassLoaderEnv == null) {
				previousDCLKey = null;
			} else {
				previousDCLKey = dynamicClassLoaderEnv.getKeyID();
				dynamicClassLoaderEnv.setKeyID(null);
			}

			try {
				// enable the security if not already enable
				// NOTE: If security is already enable, enabling security again
				// will not have any effect.
				EmbeddedDatabaseManager.enableSecurity(dbConfig);
				// Pushed after enableSecurity so UserAuthenticator accepts these credentials while
				// the config is not persisted. The finally below always pops it.
				pushTempConfig(dbConfig);

				try {
					// create a new connection to perform the migration
					Connection conn = SqlConnectionPool.createConnection(dbConfig);
					try {
						PreparedStatement schemaStmt = conn.prepareCall("SELECT value FROM properties WHERE name='db.schema'");
						try {
							executeMigrationScripts(conn, schemaStmt);
						} finally {
							schemaStmt.close();
						}
					} finally {
						conn.close();
					}
				} finally {
					popTempConfig(dbConfig);
				}

			} catch (Throwable e) {		
				String output;
				// Script output is attached to the error only when a script failed partway.
				if (itsScriptOutput == null) {
					output = null;
				} else {
					try {
						output = itsScriptOutput.toString("UTF-8");
					} catch (UnsupportedEncodingException ex) {
						Log.log(ApplicationMessages.UNSUPPORTED_ENCODING_EX, ex);
						output = null;
					}
				}
				if (output == null) {
					throw new APIException(e, SqlMessages.TABLE_MIGRATION_FAILED_NO_SCRIPT);
				} else {
					throw new APIException(e, SqlMessages.TABLE_MIGRATION_FAILED, output);
				}
			} finally {
				if (previousDCLKey != null) {
					dbConfig.getClassLoaderEnv().setKeyID(previousDCLKey);
				}
			}
		}

		private void executeMigrationScripts(Connection conn, PreparedStatement schemaStmt) throws Exception {
			String dbCurrentSchema = ProductInfo.getDbSchemaVersion();

			Map<String, String> migrationScriptsMapping = null;
			String previousDbVersion = null;
			String dbVersion = null;
			// Each pass reads db.schema and runs the one script mapped to that version, until the
			// version equals the product schema. Each script must therefore update db.schema
			// itself, for example moving A to B, then B to the current version.
			while (true) {
				ResultSet rs = schemaStmt.executeQuery();
				try {
					if (rs.next()) {
						dbVersion = rs.getString(1);
					} else {
						throw new APIException(
										SqlMessages.DB_SCHEMA_VERSION_NOT_FOUND);
					}
				} finally {
					rs.close();
				}
				
				if (dbCurrentSchema.equals(dbVersion)) {
					// the db is at the current version, all migration scripts have been run
					return;
				}
				
				// Stops the loop when the last script left db.schema unchanged; otherwise the same
				// script would run forever.
				if (previousDbVersion != null && previousDbVersion.equals(dbVersion)) {
					throw new APIException(SqlMessages.DB_SCHEMA_VERSION_UNCHANGED, new Object[] { dbVersion });
				}
				previousDbVersion = dbVersion;

				//
				// try to find a suitable migration script, if none is found
				// this will trigger an exception
				if (migrationScriptsMapping == null) {
					migrationScriptsMapping = readMigrationScriptsMapping();
					// An unknown product logs and leaves the database at its old version instead
					// of failing.
					if (migrationScriptsMapping == null) {
						Log.log(SqlMessages.NO_MIGRATION_SCRIPTS, new Object[] {
										dbVersion, dbCurrentSchema });
						return;
					}
				}

				String migrationScript = migrationScriptsMapping.get(dbVersion);
				if (migrationScript == null) {
					throw new APIException(SqlMessages.TABLE_MIGRATION_UNKNOWN_VERSION, new Object[] {
									dbVersion, dbCurrentSchema });
				}

				//
				// Execute the migration script
				InputStream in = SqlConnectionPool.class.getClassLoader().getResourceAsStream("SQL/Derby/" + migrationScript);
				try {
					itsScriptOutput = new ChunkByteArrayOutputStream();
					ij.runScript(conn, in, "UTF-8", itsScriptOutput, "UTF-8");
					if (Log.debugOn()) {
						Log.debug(SqlMessages.CATALOG, itsScriptOutput.toString());
					}
					// Cleared after a successful run, so the catch in execute reports only the
					// output of the script that failed.
					itsScriptOutput = null;
				} finally {
					in.close();
				}
			}
		}

		/**
		 * Return a map where keys are the different embedded db versions
		 * and the values are the name of the scripts migrating from that version.
		 * If migration isn't supported on the running product, null is returned.
		 * The line syntax is the following: &lt;db schema version&gt; &lt;migration script&gt;
		 * @return
		 * @throws APIException
		 */
		private static Map<String, String> readMigrationScriptsMapping() throws APIException {
			String migrationResourceName;
			if (ProductInfo.isIxderioServer()) {
				migrationResourceName = "Migration_IxderioServer.txt";
			} else if (ProductInfo.isIxderioIntermediary()) {
				migrationResourceName = "Migration_IxderioIntermediary.txt";
			} else if (ProductInfo.isIxderioAgent()) {
				migrationResourceName = "Migration_IxderioAgent.txt";
			} else {
				return null;
			}
			
			Map<String, String> map = new HashMap<String, String>();
			InputStream in = SqlConnectionPool.class.getClassLoader().getResourceAsStream("SQL/Derby/" + migrationResourceName);
			try {
				try {
					// Reads with the platform default charset.
					LineNumberReader reader = new LineNumberReader(
									new InputStreamReader(in));
	
					String line = reader.readLine();
					while (line != null) {
						line = line.trim();
						if (line.length() != 0) {
							// The first space splits version from script name, so "A B.sql" maps
							// key "A" to "B.sql". Lines without a space are skipped, and a
							// repeated version keeps the last script.
							int idx = line.indexOf(' ');
							if (idx >= 0) {
								String dbVersion = line.substring(0, idx).trim();
								String script = line.substring(idx + 1).trim();
	
								map.put(dbVersion, script);
							}
						}
						line = reader.readLine();
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new APIIOException(e);
			}
			return map;
		}
	}

	/**
	 * Utility class to find an authenticated user from the known embedded configurations matching the one
	 * passed as parameters of this matcher.
	 */
	public static class UserAuthenticatorMatcher extends BaseMatcher {

		/** The embedded db username to find. */
		private String itsUsername;
		
		/** The embedded db password to find. */
		private String itsPassword;

		/** The embedded db name to find. */
		private String itsDatabase;
		
		/** Defines that an authenticated user was found. */
		private boolean itHasAuthenticatedUser;

		UserAuthenticatorMatcher(String username, String password, String database) {
			itsUsername = username;
			itsPassword = password;
			itsDatabase = database;
		}

		public boolean hasAuthenicatedUser() {
			return itHasAuthenticatedUser;
		}

		public List<? extends BaseData> findMatches(BaseData base, IBaseDataMatcher.MatcherContext ctx) throws APIException {
			// Temp configs are checked under the same lock as push and pop. A match there skips
			// the persisted configs.
			synchronized (itsTempConfigs) {
				if (matches(itsTempConfigs.iterator())) {
					itHasAuthenticatedUser = true;
					// Always returns null; the result is reported through hasAuthenicatedUser.
					return null;
				}
			}

			Iterator it = getInstancesIterator(DBConfig.class, ctx);
			if (it == null) {
				return null;
			}
			// Stays false when there are no persisted instances to search.
			itHasAuthenticatedUser = matches(it);
			return null;
		}

		/**
		 * Iterate on an iterator to find an instance being authenticated
		 * @param it
		 * @return
		 * @throws APIException
		 */
		private boolean matches(Iterator<DBConfig> it) throws APIException {
			while (it.hasNext()) {
				if (matches(it.next())) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Find if an embedded Derby database config matches the searched credentials.
		 * @param dbConfig the embedded database to inspect
		 * @return true if the config matches the username, password and database, false otherwise
		 * @throws APIException  if an error occur
		 */
		private boolean matches(DBConfig dbConfig) throws APIException {

			// Disabled or non-embedded configs never authenticate anyone.
			if (BaseData.booleanValue(dbConfig.getIsDisabled())) {
				return false;
			}

			if (!DBType.DB_EMBEDDED_DERBY.equals(dbConfig.getDBType())) {
				return false;
			}

			if (!BaseUtil.equals(itsUsername, dbConfig._getUser())) {
				return false;
			}

			if (!BaseUtil.equals(itsPassword, dbConfig._getPassword())) {
				return false;
			}

			if (!BaseUtil.equals(itsDatabase, dbConfig.getDatabaseName())) {
				return false;
			}

			return true;
		}
	}

	/**
	 * UserAuthenticator class authenticate a user for the embedded Derby database.
	 * It is the mechanism needed to secure all the databases so other process won't
	 * be able to connect to the database.
	 */
	public static class UserAuthenticator implements org.apache.derby.authentication.UserAuthenticator {

		/**
		 * Authenticate the user =&gt; password pair against the known embedded Derby configurations.
		 * 
		 * @param username  The username of the connection being established.
		 * @param password  A token which varifies the user's identity.
		 * @param database  The name of the database being accessed.
		 * @param info	The complete set of attributes for the connection.
		 * @return true if the user is authenticated, false otherwise
		 */
		public boolean authenticateUser(String username, String password, String database, Properties info)
						throws SQLException {

			// A missing username or password is rejected without a lookup.
			if (username == null || password == null) {
				return false;
			}
			
			try {
				// search an embedded db with that username, password and database name
				UserAuthenticatorMatcher matcher = new UserAuthenticatorMatcher(username, password, database);
				Shared.designConfigMgr().executeMatcher(matcher, null);
				return matcher.hasAuthenicatedUser();

			} catch (APIException ex) {
				// A lookup error is logged and treated as a failed login.
				Log.log(ex);
			}
			return false;
		}
	}
	
	/**
	 * Creates the Ixderio tables, and the embedded Derby database if needed.
	 * 
	 * @param dbConfig  The embedded DBConfig to use for tables creation
	 * @throws APIException if a problem occurs
	 */
	public static void createTables(final DBConfig dbConfig) throws APIException {
		if (BaseUtil.isBlank(dbConfig)) {
			throw new APIInvalidParamException("DBConfig", "<<null>>");
		}
		if (Boolean.TRUE.equals(dbConfig.getIsDisabled())) {
			throw new APIInvalidParamException("db.isDisabled", dbConfig.getIsDisabled());
		}

		if (!DBType.DB_EMBEDDED_DERBY.equals(dbConfig.getDBType())) {
			throw new APIException(SqlMessages.TABLE_CREATION_WITH_EMBEDDED_DERBY_ONLY);
		}

		String scriptResourceName; // resource name for the SQL creation script
		if (ProductInfo.isIxderioServer()) {
			scriptResourceName = "IxderioServerCreationScript.sql";
		} else if (ProductInfo.isIxderioIntermediary()) {
			scriptResourceName = "IxderioIntermediaryCreationScript.sql";
		} else if (ProductInfo.isIxderioAgent()) {
			scriptResourceName = "IxderioAgentCreationScript.sql";
		} else {
			// Unknown products get no tables and no error.
			return;
		}
	
		// temporarily clear the class loader environment key
		DynamicClassLoaderEnvironment dynamicClassLoaderEnv = dbConfig.getClassLoaderEnv();
		String previousDCLKey = null;
		if (dynamicClassLoaderEnv == null) {
			previousDCLKey = null;
		} else {
			previousDCLKey = dynamicClassLoaderEnv.getKeyID();
			dynamicClassLoaderEnv.setKeyID(null);
		}

		ChunkByteArrayOutputStream cbaos = null;
		try {
			// enable the security if not already enable
			// NOTE: If security is already enable, enabling security again
			// will not have any effect.
			EmbeddedDatabaseManager.enableSecurity(dbConfig);
			pushTempConfig(dbConfig);

			try {
				// create a new connection to run the creation script
				Connection conn = SqlConnectionPool.createConnection(dbConfig);
				try {
					InputStream in = SqlConnectionPool.class.getClassLoader().getResourceAsStream("SQL/Derby/" + scriptResourceName);
					try {
						cbaos = new ChunkByteArrayOutputStream();
						ij.runScript(conn, in, "UTF-8", cbaos, "UTF-8");
						if (Log.debugOn()) {
							Log.debug(SqlMessages.CATALOG, cbaos.toString());
						}
						// Cleared after success, so a non-null buffer in the catch always holds
						// the output of the failed script.
						cbaos = null;
					} finally {
						in.close();
					}
				} finally {
					conn.close();
				}
			} finally {
				popTempConfig(dbConfig);
			}
		} catch (Throwable e) {
			String output;
			if (cbaos == null) {
				output = null;
			} else {
				try {
					output = cbaos.toString("UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Log.log(ApplicationMessages.UNSUPPORTED_ENCODING_EX, ex);
					output = null;
				}
			}
			if (output == null) {
				throw new APIException(e, SqlMessages.TABLE_CREATION_FAILED_NO_SCRIPT);
			} else {
				throw new APIException(e, SqlMessages.TABLE_CREATION_FAILED, output);
			}
		} finally {
			if (previousDCLKey != null) {
				dbConfig.getClassLoaderEnv().setKeyID(previousDCLKey);
			}
		}
	}
	
	/**
	 * Set a database property.
	 * @param connection
	 * @param propertyName
	 * @param propertyValue
	 * @throws SQLException
	 */
	private static void setDatabaseProperty(Connection connection, String propertyName,
					String propertyValue) throws SQLException {
		Statement stmt = connection.createStatement();
		try {
			String literalValue;
			// A null value is passed as SQL NULL; any other value is quoted as a string literal.
			if (propertyValue == null) {
				literalValue = "null";
			} else {
				literalValue = '\'' + propertyValue + '\'';
			}
			stmt.executeUpdate("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('"
							+ propertyName + "', " + literalValue + ')');
		} finally {
			stmt.close();
		}
	}
}
