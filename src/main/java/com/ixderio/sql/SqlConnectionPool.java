/*
 * Keeps one JDBC connection pool per DBConfig key ID in a static map and runs work against them.
 * getInstance builds a pool the first time its key is requested. Building a pool loads the driver,
 * caps its size and schedules a background status check. The static query and update helpers take
 * a SqlConnection from the pool, run an ISqlTx, retry once on a dead connection and always release
 * the connection. A shared itIsConnected flag decides whether new connections are attempted:
 * invalidateAll clears it when a test connection fails, and DBStatusVerifierTask sets it again
 * once one succeeds. DBConfig callbacks remove and terminate matching pools, so the next
 * getInstance rebuilds them from current settings.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.ProductSettings;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.classloader.DynamicClassLoader;
import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.ICallback;
import com.ixderio.soapstation.plugin.inproc.ISqlConnection;
import com.ixderio.soapstation.plugin.inproc.ISqlTx;
import com.ixderio.util.IResource;
import com.ixderio.util.IResourcePoolEvents;
import com.ixderio.util.PeriodicTask;
import com.ixderio.util.ResourcePool;
import com.ixderio.util.Shared;
import com.ixderio.util.Task;
import com.ddtek.jdbc.extensions.ExtEmbeddedConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A pool of connections to a database based on a DBConfig entry.
 */
public class SqlConnectionPool
  extends ResourcePool
  implements CommonSettings
{
  public static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static SimpleDateFormat DATE_FORMATTER_MS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


  /*------------------------------------------------------------------------------------*/

  /** Key ID suffix selecting a pool with the long wait timeout */
  public static final String LONG_WAIT_TIMEOUT_KEY_SUFFIX = "LongWaitTimeout";

  /** String appended to custom pools */
  public static final String CUSTOM_POOL = "CustomPool";


  /** Interval between connection retries, in ms */
  public static long getConnectionRetryIntervalMs() {
    // The setting is in seconds and the 1000L factor makes the product a long; for example, a
    // setting of 30 gives 30000 ms between background retries.
    return CONN_RETRY_WAIT._getValue() * 1000L;
  }

  public String getDBConfigKeyID() {

    // getInstance sets the config key ID to the full requested key before construction, so this
    // may carry a CustomPool or LongWaitTimeout suffix.
    return itsDBConfigKeyID;
  }

  /** Private constructor; pools are created through getInstance */
  private SqlConnectionPool(DBConfig config)
    throws APIException
  {
    super(null, 60000L);

    // Events.create is the callback the base pool uses to produce each SqlConnection, so it must
    // be in place before any acquire.
    setEventHandler(new Events());

    // The dump records only whether a password is present, never its value.
    if (Log.debugOn()) {
      StringBuffer b = new StringBuffer();
      synchronized (b) {
        b.append("Creating connection pool ").append(toString());
        b.append(" for DBConfig with keyID ").append(config.getKeyID()).append('\n');
        b.append("KeyName     : ").append(config.getKeyName()).append('\n');
        b.append("URL         : ").append(config.getConnectionUrl()).append('\n');
        b.append("RT URL      : ").append(config._getUrl()).append('\n');
        b.append("Driver      : ").append(config._getDriverString()).append('\n');
        b.append("User        : ").append(config.getUser()).append('\n');
        b.append("Has password: ").append(config.getPassword() != null).append('\n');
        b.append("Disabled    : ").append(config.getIsDisabled()).append('\n');
        b.append("Max Conn    : ").append(config.getMaxConnections()).append('\n');
        b.append("Use default : ").append(config.getUseDefault()).append('\n');
        b.append("Wait timeout: ").append(config.fetchSocketTimeoutMS()).append(" ms\n");
        Log.debug(SqlMessages.CATALOG, b);
      }
    }

    itsDBConfigKeyID = config.getKeyID();

    // Zero or negative limits are raised to 1, so a configured 0 still gives a pool of one
    // connection.
    int maxConnections = BaseData.intValue(config.getMaxConnections());
    if (maxConnections < 1) {
      maxConnections = 1;
    }
    setMaxAllowedResources(maxConnections);

    // Every pool starts out compliant and already initialized; only DB_ORACLE pools re-run the
    // check below.
    itIsSQL99Compliant            = true;
    itIsSQL99CompliantInitialized = true;

    itsDBType = config.fetchEffectiveDBType();

    String url = config._getUrl();
    // Fetch driver up front
    itsDBDriver = loadDriver(config);
    itsUrl = url;
    itsUser = config._getUser();
    // The properties are built once here, so later DBConfig edits reach a pool only when the
    // Callback drops it and getInstance builds a new one.
    itsConnectionProperties = config.buildConnectionProperties();

    if (itsDBType == DBType.DB_UNKNOWN) {
      Log.log(SqlMessages.DB_UNKNOWN, url);
    }

    // If we're not able to open the connection initially we still need to
    // create the connection pool to keep trying in the background and assume
    // it is connected
    itIsConnected = true;

    // Check whether Oracle database is SQL99 compliant which unfortunately
    // can't be determined from the URL
    if (match(DBType.DB_ORACLE)) {
      // This opens a real connection during construction. If it fails, the flag stays
      // uninitialized and getIsSQL99Compliant retries on a later call.
      initIsSQL99Compliant();
    } else {
      itIsSQL99Compliant = true;
    }

    itsDBVerifierTask = new DBStatusVerifierTask();
    // The task runs at the connection retry interval and does nothing while the pool is connected;
    // _invalidate cancels it when the pool is removed.
    PeriodicTask.maintenance.schedule(itsDBVerifierTask, itsDBVerifierTask.getRate(), false);
  }

  /** Port number as available on the local host/machine. */
  public static boolean isAvailablePort(int port)
  {
    // Zero and negative ports are rejected before any socket is opened.
    if(port <= 0) {
      throw new IllegalArgumentException("Invalid value '" + port + "'. The passed in port number " +
                                         "must be a positive non-zero value.");
    }
    // Assume no connection is possible
    boolean result = false;
    // Binding and closing a ServerSocket is the probe: a successful bind returns true, an
    // IOException returns false, and a SecurityException that blocks the probe returns true.
    try {
      (new ServerSocket(port)).close();
      result = true;
    } catch (IOException e) {
      // Socket failed
    } catch (SecurityException e) {
      // Security failed
      result = true;
    }
    return result;
  }

  public boolean getIsSQL99Compliant()
  {
    // The compliance check runs only after an earlier attempt failed, and it runs under the pool
    // monitor so that concurrent callers take turns.
    if (!itIsSQL99CompliantInitialized) {
      synchronized (getMonitor()) {
        initIsSQL99Compliant();
      }
    }
    return itIsSQL99Compliant;
  }

  public DBType getDbType()
  {
    return itsDBType;
  }

  public String getUrl()
  {
    return itsUrl;
  }

  public Driver getDBDriver()
  {
    return itsDBDriver;
  }

  /** @return true if the given type is the same as this connection's */
  public boolean match(DBType dbType)
  {
    // DBType values are compared by identity.
    return itsDBType == dbType;
  }

  /** Invalidates all connections and marks the pool disconnected if the database can't be reached */
  @Override
  public void invalidateAll()
  {
    // All pooled connections are dropped first, then a fresh test connection decides the state. On
    // failure createConnection returns null until DBStatusVerifierTask succeeds again.
    synchronized (getMonitor()) {
      super.invalidateAll();
      if (!testConnection()) {
        itIsConnected = false;
      }
    }
  }

  /**
   * @return null if the pool is not connected, otherwise a valid JDBC connection
   * @throws SqlException if a non-trivial error occurred during the connection attempt
   */
  Connection createConnection()
    throws SqlException
  {

    // While disconnected, the driver is not contacted at all, so Events.create hands the base pool
    // a null.
    if (!itIsConnected) {
      return null;
    } else {
      return doCreateConnection();
    }
  }

  /** @returns true if a connection was successfully tested */
  boolean testConnection()
  {
    // The probe bypasses both the pool and the itIsConnected flag. Success requires opening a
    // connection and a setAutoCommit round trip; any Throwable counts as failure, and any
    // connection that was opened is closed either way.
    boolean ok = false;
    Connection conn = null;
    try {
      conn = doCreateConnection();
      conn.setAutoCommit(true);
      ok = true;
    } catch (Throwable e) {
    } // Do nothing

    if (conn != null) {
      try {
        conn.close();
      } catch (Throwable e) {}
    }

    return ok;
  }

  private Connection doCreateConnection()
    throws SqlException
  {
    try {
      Connection connection = createConnection(itsDBDriver, itsUrl, itsConnectionProperties);
      // A non-null last failure means the pool was failing, so a success is logged once as back
      // online. In the catch below, only the first failure of a streak is logged, while later ones
      // just replace the stored exception that is thrown.
      if (itsLastFailedConnectionException != null) {
        Log.log(SqlMessages.DATABASE_BACK_ONLINE, itsUrl, this);
      }
      itsLastFailedConnectionException = null;
      return connection;
    } catch (SQLException e) {
      boolean firstTime = (itsLastFailedConnectionException == null);
      itsLastFailedConnectionException = new SqlException(e);

      if (firstTime) {
        Log.log(SqlMessages.CONNECTION_FAILURE, new Object[] { itsUser, itsUrl, this }, e);
      }
      throw itsLastFailedConnectionException;
    }
  }

  /** Create connection with the given parameters */
  public static Connection createConnection(Driver driver, String url, Properties props)
    throws SQLException
  {
    Connection c = driver.connect(url, props);

    if (Log.debugOn()) {
      Log.debug(SqlMessages.CATALOG, "Creating SQL connection for user \"", props.get("user"), "\" at ", url, " (", c, ")");
    }

    // Connections from the embedded driver are unlocked before they are returned.
    if (c instanceof ExtEmbeddedConnection) {
      ((ExtEmbeddedConnection)c).unlock("<EMBEDDED_DB_UNLOCK_KEY>");
    }
    return c;
  }

  /**
   * Gives a one-off connection outside any pool: the driver is loaded on each call, and a
   * SQLException is wrapped in SqlException.
   */
  static Connection createConnection(DBConfig config)
    throws APIException
  {
    Driver driver = null;
    Connection connection = null;
    try {
      driver = loadDriver(config);
      connection = createConnection(driver, config._getUrl(), config.buildConnectionProperties());
    } catch (SQLException e) {
      throw new SqlException(e);
    }
    return connection;
  }


  /** Load the driver for the given DBConfig */
  public static Driver loadDriver(DBConfig config)
    throws APIException
  {
    String className = config._getDriverString();
    ClassLoader parent = null;

    // When useDefault is true, the driver comes from this class's own loader; otherwise it comes
    // from a DynamicClassLoader built from the config's class loader environment.
    if (BaseData.booleanValue(config.getUseDefault())) {
      parent = SqlConnectionPool.class.getClassLoader();
    } else {
      parent = DynamicClassLoader.create(config.getClassLoaderEnv());
    }

    return loadDriver(className, parent);
  }

  /** Instantiate the driver class through the given class loader */
  private static Driver loadDriver(String className, ClassLoader loader)
    throws APIException
  {
    try {
      // The driver class needs an accessible no-argument constructor, and each of the three
      // reflective failures maps to its own message.
      Driver driver = (Driver)loader.loadClass(className).newInstance();
      if (Log.debugOn()) {
        Log.log(SqlMessages.DB_DRIVER, className);
      }
      return driver;
    } catch (ClassNotFoundException e) {
      throw new APIException(e, ApplicationMessages.CLASS_NOT_FOUND_EX);
    } catch (InstantiationException e) {
      throw new APIException(e, ApplicationMessages.INSTANTIATION_EX);
    } catch (IllegalAccessException e) {
      throw new APIException(e, ApplicationMessages.ILLEGAL_ACCESS_EX);
    }
  }

  /** @overrides */
  public String toString()
  {
    // Appending the key ID lets log lines tell pools apart, including suffixed variants of the
    // same DBConfig.
    return super.toString() + "[keyID=" + itsDBConfigKeyID + "]";
  }


  /*----------------------------------------------------------------------------*/

  private class Events
    implements IResourcePoolEvents
  {
    /**
     * Create a new connection using the given DBConfig
     */
    public IResource create()
      throws APIException
    {
      // A disconnected pool makes this return null instead of throwing. A live connection is
      // wrapped with a back-reference to this pool and the pool's DB type.
      Connection conn = createConnection();
      if (conn == null) {
        return null;
      } else {
        SqlConnection sqlConn = new SqlConnection(SqlConnectionPool.this, conn);
        sqlConn.setDBType(itsDBType);
        return sqlConn;
      }
    }

    /**
     * Method gets called by ResourcePool when all resources in the pool have been released.
     */
    public void allResourcesAreUnused()
    {
      // FUTURE: Fill this out when needed
    }

    public void allResourcesAreClosed()
    {
      // FUTURE: Fill this out when needed
    }
  }



  /*------------------------------------------------------------------------------------*/

  public void invalidateUnusedIfNeeded(boolean forceTestConnection)
  {
    // Drains every resource in itsResources by acquiring each one with a -1 wait, passing
    // forceTestConnection through to acquire. The survivors are then released in reverse order so
    // they go back into the pool. The array is sized from the count taken while holding the
    // monitor, and that count bounds how many acquires the loop makes.
    synchronized (getMonitor()) {
      int numUnused = BaseUtil.size(itsResources);
      if (numUnused > 0) {
        IResource[] resources = new IResource[numUnused];
        int numEntries = 0;
        while (BaseUtil.size(itsResources) > 0) {
          try {
            resources[numEntries++] = acquire(-1L, false, forceTestConnection);
          } catch (APIException e) {
            assert false : "Unexpected exception thrown: " + e.message();
          }
        }
        // Slots where acquire returned null are skipped, and release(false) does not complain
        // about connections that were closed meanwhile.
        for (--numEntries ; numEntries >= 0; --numEntries) {
          if (resources[numEntries] != null) {
            resources[numEntries].release(false /* don't complain if it's closed */);
          }
        }
      }
    }
  }

  /**
   * Time of the last base-class cleanup. It starts at 0, so the first cleanup call always runs it.
   */
  private long itsLastExecutionTime;

  @Override
  protected void cleanup()
  {
    invalidateUnusedIfNeeded(false /* ie, do not force test connection */);

    // The idle check setting is in minutes and is clamped to at least 1. For example, 5 becomes
    // 300000 ms, and the base cleanup runs only once that much time has passed since its last run.
    // Math.abs also lets a clock that moved backwards trigger the cleanup.
    long timeout = SQL_CONNECTION_POOL_IDLE_CHECK._getValue();
    if (timeout < 1L) {
        timeout = 1L;
    }
    timeout = timeout*60L*1000L; /* minutes -> ms */
    long now = System.currentTimeMillis();

    if(timeout > Math.abs(now - itsLastExecutionTime)) {
      return;
    }
    super.cleanup();

    itsLastExecutionTime = now;
  }

  /**
   * Initialize SQL 99-compliance field.
   */
  private void initIsSQL99Compliant()
  {
    // The field is marked uninitialized first, so any failure below leaves it set for a later
    // retry.
    itIsSQL99CompliantInitialized = false;
    // Initialize SQL99 compliance of target database
    try {
      // When the pool is disconnected this returns null. getMetaData then fails, and the outer
      // catch logs the failure and leaves the flag unset.
      Connection conn = createConnection();
      try {
        DatabaseMetaData dbMetaData = conn.getMetaData();

        try {
          // A major version of 9 or above counts as compliant; for example, 8 gives false and 11
          // gives true.
          itIsSQL99Compliant = dbMetaData.getDatabaseMajorVersion() >= 9;
        } catch (SQLException e) {
          // DatabaseMetaData#getDatabaseMajorVersion was added in JDBC 3.0.
          // We'll have to search the version string for the oracle 9i compliant
          // version string
          String version = dbMetaData.getDatabaseProductVersion();
          // A null version string leaves itIsSQL99Compliant unchanged.
          if (version != null) {
            itIsSQL99Compliant = version.indexOf("Oracle9i") != -1;
          }
        }
        itIsSQL99CompliantInitialized = true;
      } finally {
        if (conn != null) {
          try {
            conn.close();
          } catch (Throwable e) { /* ignore */ }
        }
      }
    } catch (Throwable e) {
      Log.log(SqlMessages.FAILED_TO_DETECT_ORACLE_VERSION, e);
    }
  }

  /*------------------------------------------------------------------------------------*/

  private static void _invalidate(String keyID, boolean multipleExtra, String msg)
  {
    // Matching pools are removed from the map under the map lock, then terminated after it is
    // released. With multipleExtra false, "X.DBConfig" matches "X.DBConfigCustomPool" and
    // "X.DBConfigLongWaitTimeout" by prefix; with true, keys are matched by suffix.
    List<SqlConnectionPool> list = new ArrayList<SqlConnectionPool>();
    synchronized (getMapMonitor()) {
      Iterator<Map.Entry<String,SqlConnectionPool>> itr = itsSqlConnectionPools.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String,SqlConnectionPool> entry = itr.next();
        String curID = entry.getKey();
        if (multipleExtra && curID.endsWith(keyID)
          || !multipleExtra && curID.startsWith(keyID)) {

          list.add(entry.getValue());
          itr.remove();
        }
      }
    }

    if (list.size() == 0) {
      Log.debug(SqlMessages.CATALOG, msg, keyID, "\n" + "No action taken as there were no SQL connection pool for this DBConfig");
    } else {
      for (int i = 0; i < list.size(); ++i) {
        SqlConnectionPool conn = list.get(i);
        Log.debug(SqlMessages.CATALOG, msg, keyID, "\n", conn.toString(), " is being terminated.");

        try {
          // A terminate failure is only logged at debug level, and the verifier task is cancelled
          // either way.
          conn.terminate();
        } catch (Exception e) {
          Log.debug(SqlMessages.CATALOG, e);
        }

        conn.itsDBVerifierTask.cancel();
      }
    }
  }

  /**
   * Registered once by init for DBConfig events. New, changed and deleted configs all drop the
   * pools whose keys start with the config's key ID.
   */
  private static class Callback
    implements ICallback
  {
    public void isNew(Object data)
      throws APIException
    {
      invalidate((DBConfig)data, "New DBConfig: ");
    }

    public void isChanged(Object data)
      throws APIException
    {
      invalidate((DBConfig)data, "Modified DBConfig: ");
    }

    public void isDeleted(String keyID, Class< ? extends BaseData> type)
      throws APIException
    {
      SqlConnectionPool._invalidate(keyID, false /* multiple extra */, "Deleted DBConfig: ");
    }

    private void invalidate(DBConfig config, String message)
    {
      SqlConnectionPool._invalidate(config.getKeyID(), false /* multiple extra */, message);
    }
  }


  private class DBStatusVerifierTask
    extends Task
  {
    /**
     * Does nothing while connected. Otherwise a successful test connection sets the flag again,
     * which reopens createConnection and the static getConnection.
     */
    protected void doRun()
    {
      if (itIsConnected) {
        return;
      }
      itIsConnected = testConnection();
    }

    /** @overrides */
    protected long getRate()
    {
      return getConnectionRetryIntervalMs();
    }
  }

  private String itsDBConfigKeyID;
  private String itsUrl;
  private String itsUser;
  private DBType itsDBType;
  private boolean itIsSQL99Compliant;
  private boolean itIsSQL99CompliantInitialized;
  /**
   * Non-null while connection attempts are failing; it makes the failure and back-online messages
   * appear once per streak.
   */
  private SqlException itsLastFailedConnectionException;
  /**
   * Set true in the constructor, cleared by invalidateAll when a test fails, and set true again by
   * DBStatusVerifierTask.
   */
  private boolean itIsConnected;
  private Driver itsDBDriver;
  private DBStatusVerifierTask itsDBVerifierTask;
  private Properties itsConnectionProperties;


  /**
   * Lets init register the callback only once.
   */
  private static boolean itIsInit;


  /**
   * Keyed by the full key ID including any suffix; getMapMonitor also returns this map as the lock
   * for every access to it.
   */
  private static Map<String, SqlConnectionPool> itsSqlConnectionPools = new HashMap<String, SqlConnectionPool>();


  /*------------------------------------------------------------------------------------*/


  /**
   * Initialize this class (ensure that the class is loaded).
   */
  public static synchronized void init()
    throws APIException
  {
    // itIsInit is set before registration, so a failing register call is not retried by later init
    // calls.
    if (itIsInit) {
      return;
    }
    itIsInit = true;
    CallbackDispatcher.getDefault().register(DBConfig.class, new Callback());

    try {
      // The login timeout is set on DriverManager, and any failure here is ignored.
      ProductSettings _ps = ProductSettings.designSingleton();

      if (!BaseUtil.isBlank(_ps)) {
        DriverManager.setLoginTimeout(_ps._getDBLoginTimeout());
      }
    } catch (Throwable e) {
      // ignore
    }
  }


  /*------------------------------------------------------------------------------------*/

  public static boolean isConnected(String keyID)
    throws APIException
  {

    // getInstance creates and caches the pool if it is missing, so this check can start a pool. An
    // unknown or disabled config gives false.
    SqlConnectionPool pool = SqlConnectionPool.getInstance(keyID);
    if (pool == null) {
      return false;
    } else {
      return pool.itIsConnected;
    }
  }

  public static Object getMapMonitor()
  {
    // The map itself is the lock object used by getInstance and _invalidate.
    return itsSqlConnectionPools;
  }

  public static boolean query(String dbConfigKeyID, ISqlTx query)
    throws APIException
  {

    return query(dbConfigKeyID, query, true);
  }

  /*------------------------------------------------------------------------------------*/

  public static boolean queryProduct(ISqlTx query)
    throws APIException
  {

    // The config key depends on whether the product is the server or the audit variant.
    return query(ProductInfo.isIxderioServer() ? "Server.DBConfig" : "Audit.DBConfig", query);
  }

  /**
   * @param retry on invalid JDBC connnection once?
   * @return true if a SQL connection could be acquired.
   */
  public static boolean query(String dbConfigKeyID, ISqlTx query, boolean retry)
    throws APIException
  {

    // Returns false when no connection is available: the config is unknown or disabled, the pool
    // is disconnected, or the acquire timed out. A SQLException that invalidates the connection is
    // retried once with retry false; a second such failure throws BadSqlConnectionException. The
    // first connection is released by the finally only after the retry returns.
    SqlConnection conn = SqlConnectionPool.getConnection(dbConfigKeyID);
    if (conn == null) {
      return false;
    }

    try {
      query.execute(conn);
    } catch (Exception e) {
      APIException x = null;
      if (e instanceof APIException) {
        x = (APIException)e;
      } else if (e instanceof SQLException) {
        SQLException s = (SQLException)e;
        if (conn.invalidateIfNeeded(s)) {
          if (retry) {
            Log.log(SqlMessages.DB_CONNECTION_INVALID, e);
            return query(dbConfigKeyID, query, false);
          }
          throw new BadSqlConnectionException(s);
        }
        x = new SqlException((SQLException)e);
      } else {
        x = new APIException(e, ApplicationMessages.EXCEPTION);
      }

      throw x;

    } finally {
      if (conn != null) {
        conn.release();
      }
    }

    return true;
  }

  /*------------------------------------------------------------------------------------*/

  public static boolean update(String dbConfigKeyID, ISqlTx query)
    throws APIException
  {
    return update(dbConfigKeyID, query, true);
  }

  /*------------------------------------------------------------------------------------*/

  public static boolean updateProduct(ISqlTx query)
    throws APIException
  {
    return update(ProductInfo.isIxderioServer() ? "Server.DBConfig" : "Audit.DBConfig", query);
  }

  /**
   * @param retry on invalid JDBC connnection once?
   * @return true if a SQL connection could be acquired.
   */
  public static boolean update(String dbConfigKeyID, ISqlTx query, boolean retry)
    throws APIException
  {
    SqlConnection conn = SqlConnectionPool.getConnection(dbConfigKeyID);
    if (conn == null) {
      return false;
    }

    try {
      // Auto-commit is turned off so the whole ISqlTx commits as one unit. A failure anywhere,
      // including in commit, rolls back, and rollback errors are only logged so that the original
      // exception is the one classified below.
      conn.setAutoCommit(false);
      query.execute(conn);
      conn.commit();
    } catch (Exception e) {

      APIException x = null;
      try {
        if (!conn.isAutoCommit()) {
          conn.rollback();
        }
      } catch (Exception f) { Log.log(SqlMessages.ROLLBACK_FAILED, f); }

      if (e instanceof APIException) {
        x = (APIException)e;
      } else if (e instanceof SQLException) {
        SQLException s = (SQLException)e;
        if (conn.invalidateIfNeeded(s)) {
          if (retry) {
            Log.log(SqlMessages.DB_CONNECTION_INVALID, e);
            return update(dbConfigKeyID, query, false);
          }
          throw new BadSqlConnectionException(s);
        }
        x = new SqlException((SQLException)e);
      } else {
        x = new APIException(e, ApplicationMessages.EXCEPTION);
      }

      throw x;

    } finally {
      if (conn != null) {
        conn.release();
      }
    }

    return true;
  }

  /**
   * Acquire a SQL connection to the given database
   * @return the SQL connection; null if database is not available.
   */
  public static SqlConnection getConnection(String keyID)
    throws APIException
  {

    // Returns null for an unknown or disabled config, and for a pool that is currently marked
    // disconnected.
    SqlConnectionPool pool = SqlConnectionPool.getInstance(keyID);
    if (pool == null) {
      return null;
    } else if (!pool.itIsConnected) {
      return null;
    } else {
      return pool.getConnection();
    }
  }

  /*------------------------------------------------------------------------------------*/

  /**
   * @return the SQL connection; null if database is not available.
   */
  public SqlConnection getConnection()
      throws APIException
  {
    try
    {
      // The acquire timeout and the proactive check come from settings, and a timeout returns null
      // with a debug log. If the nested cause marks the connection as invalid, the whole pool is
      // invalidated before the exception is rethrown, and this can mark the pool disconnected.
      long WAIT_FOR_CONNECTION = SQL_CONNECTION_POOL_ACQUIRE_TIMEOUT._getValue();
      SqlConnection result = (SqlConnection)acquire(WAIT_FOR_CONNECTION,
          true,
          SQL_CONNECTION_POOL_PROACTIVE_CHECK.isTrue());

      if (result == null) {
        Log.debug(SqlMessages.CATALOG, "Failed to acquire database connection before timeout: ", WAIT_FOR_CONNECTION, "\n", toString());
      }
      return result;
    } catch (APIException e) {
      Throwable cause = e._getNested();
      if (cause instanceof SQLException && SqlConnection._isInvalidConnectionException((SQLException)cause)) {
        invalidateAll();
      }

      throw e;
    }
  }

  /*------------------------------------------------------------------------------------*/

  public static SqlConnectionPool getInstance(String keyID)
    throws APIException
  {

    // The fast path holds the lock only for the lookup. The config lookup and pool construction
    // below happen outside it, so the map is checked again before inserting.
    synchronized (getMapMonitor()) {
      SqlConnectionPool instance = null;
      instance = itsSqlConnectionPools.get(keyID);
      if (instance != null) {
        return instance;
      }
    }

    String baseKeyID = keyID;
    int timeoutOverride = 0;

    // For example, "Server.DBConfigLongWaitTimeout" resolves to base "Server.DBConfig" with the
    // SQL_LONG_WAIT_TIMEOUT override. The CustomPool suffix keeps an override of 0, and
    // lastIndexOf strips only the final occurrence.
    if (keyID.endsWith(CUSTOM_POOL)) {
      baseKeyID = keyID.substring(0,keyID.lastIndexOf(CUSTOM_POOL));

    // A long wait timeout pool uses the base DBConfig with an overridden socket timeout
    } else if (keyID.endsWith(LONG_WAIT_TIMEOUT_KEY_SUFFIX)) {
      baseKeyID = keyID.substring(0,keyID.lastIndexOf(LONG_WAIT_TIMEOUT_KEY_SUFFIX));
      timeoutOverride = SQL_LONG_WAIT_TIMEOUT._getValue();
    }

    // Nothing is cached for a missing or disabled config, so each later call looks it up again.
    DBConfig config = (DBConfig)Shared.designConfigMgr().findByKey(baseKeyID);
    if (config == null || BaseData.booleanValue(config.getIsDisabled())) {
      return null;
    } else {
      // Key the pool by the full ID
      config.setKeyID(keyID);
      // Plain and CustomPool keys pass 0 here.
      config.putOverrideWaitTimeout(timeoutOverride);
      SqlConnectionPool pool = null;
      // Thread safety: Only one thread can add a connection pool
      synchronized (getMapMonitor()) {
        // Recheck the field again just in case the pool have been added objects
     // while thread was waiting for lock to become available
     pool = itsSqlConnectionPools.get(keyID);
     // Only the thread that finds the key still absent builds the pool and triggers the embedded
     // restart. Construction, including any connection it opens, happens while the map lock is
     // held.
     if (pool == null) {
       pool = new SqlConnectionPool(config);
       itsSqlConnectionPools.put(keyID, pool);
       // Restart the embedded host if the embedded host was shutdown
       EmbeddedDatabaseManager.restartEmbeddedIfNeeded(config);
     }
   }

      return pool;
    }
  }

  /**
   * @throws APIException if the DBConfig for the current product (Audit/Server) failed validation
   */
  public static SqlConnectionPool getProductInstance()
    throws APIException
  {

    return getInstance(ProductInfo.isIxderioServer() ? "Server.DBConfig" : "Audit.DBConfig");
  }

  public static void invalidate(String keyID)
  {
    // Matches by prefix, so the suffixed variants of the key are dismissed as well.
    invalidate(keyID, false);
  }

  /**
   * @param multipleExtra true to match pools whose key ID ends with the given one,
   * false to match pools whose key ID starts with it
   */
  public static void invalidate(String keyID, boolean multipleExtra)
  {
    _invalidate(keyID, multipleExtra, "Dismissing DBConfig: ");
  }

  public static class Stub
    implements DBConfig.ISqlConnectionPool
  {
    /**
     * Adapts the static acquire and query helpers to DBConfig.ISqlConnectionPool. It returns null
     * under the same conditions as the static getConnection.
     */
    public ISqlConnection acquireConnection(String databaseConfigKeyID)
      throws Exception
    {
      return SqlConnectionPool.getConnection(databaseConfigKeyID);
    }

    public boolean query(String databaseConfigKeyID, ISqlTx query)
      throws Exception
    {
      return SqlConnectionPool.query(databaseConfigKeyID, query);
    }
  }


  /**
   * Makes EmbeddedDatabaseManager's authenticator available under this class's name without
   * changing it.
   */
  public static class UserAuthenticator
    extends EmbeddedDatabaseManager.UserAuthenticator
  {}

}
