/*
 * Holds one database connection configuration as persisted BaseData and turns it into what a JDBC
 * connection needs. Typed fields go through getters and setters. _getUrl builds and caches a
 * driver URL from the type, host, port, database name, retry settings and alternate servers, while
 * buildConnectionProperties supplies credentials and driver-specific properties.
 * fetchEffectiveDBType infers a type from the configured driver class when none is set.
 * finishConversion upgrades configurations read from older versions, either splitting a legacy
 * connection URL into fields or keeping it as a custom DB_UNKNOWN setup, and connections and
 * queries are delegated to a pool keyed by this config's key ID.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.NVPair;
import com.ixderio.ProductInfo;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.classloader.DynamicClassLoaderEnvironment;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.EncryptedString;
import com.ixderio.config.FieldInfo;
import com.ixderio.config.Util;
import com.ixderio.soapstation.plugin.inproc.ISqlConnection;
import com.ixderio.soapstation.plugin.inproc.ISqlDatabase;
import com.ixderio.soapstation.plugin.inproc.ISqlTx;

import java.sql.DriverManager;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DBConfig extends BaseData implements ISqlDatabase {
	public static final String XMLTYPE_XMLNS = "http://db.lg.ixderio.com";

	public static final String CONNECT_PROPERTY_USER = "user";
	public static final String CONNECT_PROPERTY_PASS = "password";
	
	/**
	 * Used by _getUrl when no retry count or delay is configured; both are appended only for the
	 * types that allow extended parameters.
	 */
	public static final Integer DEFAULT_RETRY_COUNT = 5;
	public static final Integer DEFAULT_RETRY_DELAY = 1;
	
	// values to use when maxConnections is unspecified (undefined or null) 
	public static final int DEFAULT_CONNECTIONS = 4;

	/**
	 * Milliseconds. It is put as the read-timeout property for URLs starting with
	 * ORACLE_URL_PREFIX unless an override wait timeout is set, and fetchSocketTimeoutMS returns
	 * it as a fallback.
	 */
	public static final int DEFAULT_SOCKET_TIMEOUT_MS = 60000;
	
	static private final String ORACLE_URL_PREFIX = "jdbc:oracle:";
	static private final String ORACLE_DATADIRECT_URL_PREFIX = "jdbc:ixderio:oracle:";
	/**
	 * Driver property key whose value is a read timeout in milliseconds, written by
	 * buildConnectionProperties.
	 */
	static private final String ORACLE_JDBC_READ_TIMEOUT = "oracle.jdbc.ReadTimeout";
	
	// To enable the DataDirect drivers batching mechanism over Oracle for inserting large amounts of sequential data.
	static private final String ORACLE_DATADIRECT_BATCH_INSERT =
		"batchperformanceworkaround";
    
	/**
	 * The only user subValidate accepts for DB_EMBEDDED_DERBY, and the user _setDefaults assigns.
	 */
	public static final String EMBEDDED_ADMIN_USERNAME = "admin";

	/**
	 * Key IDs compared against getKeyID(); SERVER_DB is also what finishConversion assigns to
	 * configs migrated from the older mapper key.
	 */
	public static final String AUDIT_DB = "Audit.DBConfig";
	public static final String SERVER_DB = "Server.DBConfig";
	/**
	 * Key names given by _setDefaults and finishConversion when the key name is blank or is being
	 * reassigned.
	 */
	public static final String DEFAULT_SERVER_DB_KEY_NAME = "Server Database";
	public static final String DEFAULT_AGENT_DB_KEY_NAME = "default";
	public static final String DEFAULT_PLUGIN_DB_KEY_NAME = "Plugin Database";

    protected Integer itsMaxConnections;
	protected Boolean itsUseDefault;
	protected DBType itsDBType;
	/**
	 * Secondary type consulted by fetchEffectiveDBType when itsDBType is null or DB_UNKNOWN.
	 */
	protected DBType itsEffectiveDBType; 
	
	protected String itsDBTypeName;
	protected DBFunctionalityType itsDBFunctionalityType;
	protected String itsHost;
	protected Integer itsPort;
	protected String itsDatabaseName;
	protected String itsAdditionalParams;
	protected NVPair.VectorOf itsAdditionalProperties; 
	protected String itsUser;
	protected EncryptedString itsPassword;
	protected DbServerInfo.VectorOf itsAlternateServers;
	protected Boolean itsLoadBalancing;
	protected Boolean itsFailOver;
	protected Integer itsConnectionRetryCount;
	protected Integer itsConnectionRetryDelay;
	protected String itsConnectionUrl;
	/**
	 * Cache for _getUrl; transient, so it is rebuilt after deserialization. The setters don't
	 * clear it, so a changed host or type reaches the URL only after
	 * _setRuntimeConnectionUrl(null).
	 */
	protected transient String itsRuntimeConnectionUrl;
	protected String itsJdbcDriverClass;
	protected DynamicClassLoaderEnvironment itsClassLoaderEnv;

	protected Boolean itIsDisabled;
 
    protected Long itsTimeStamp;
	/**
	 * Seconds, with 0 meaning none. It is set only through putOverrideWaitTimeout and is read by
	 * buildConnectionProperties, which sends it in milliseconds.
	 */
	protected transient int itsOverrideWaitTimeout;

	public static class VectorOf extends TypedVector<DBConfig> {
	    public VectorOf()                                     { super(); }
	    public VectorOf(int aCapacity)                        { super(aCapacity); }
	    public VectorOf(Collection<? extends DBConfig> other) { super(other); }
	    public DBConfig typedGet(int aIdx)                    { return this.get(aIdx); }
	} 

	
	static final FieldInfo itsClassLoaderEnvInfo = new FieldInfo(8);
	static ISqlConnectionPool itsSqlConnectionPool;

	static {
		// If creating the stub throws, the error is only logged and itsSqlConnectionPool stays
		// null, so acquireConnection would then throw NullPointerException.
		try {
			itsSqlConnectionPool = new SqlConnectionPool.Stub();
		} catch (Throwable e) {
			Log.log(ApplicationMessages.EXCEPTION, e);
		}
	}

	
	/**
	 * Compares the fields listed below one by one with BaseUtil.equals. Alternate servers,
	 * additional properties, retry settings, load balancing, failover, the class loader
	 * environment and the timestamp are not compared, and the driver class is compared only in the
	 * check below.
	 */
	public boolean equalsByValue(DBConfig b) throws APIException {
		if (b == null)
		    return false;
		if (b == this)
		    return true;
		 
		// For a DB_UNKNOWN config with different driver classes, configs whose effective types
		// match are reported unequal at once; otherwise the field comparison below decides.
		if (getDBType() == DBType.DB_UNKNOWN && !BaseUtil.equals(getJdbcDriverClass(), b.getJdbcDriverClass()))
		    if (getEffectiveDBType() == b.getEffectiveDBType())
		        return false;
		
		return BaseUtil.equals(getMaxConnections(), b.getMaxConnections()) &&
			BaseUtil.equals(getUseDefault(), b.getUseDefault()) &&
		    BaseUtil.equals(getDBType(), b.getDBType()) &&
		    BaseUtil.equals(getEffectiveDBType(), b.getEffectiveDBType()) &&
		    BaseUtil.equals(getDBTypeName(), b.getDBTypeName()) &&
		    BaseUtil.equals(getHost(), b.getHost()) &&
		    BaseUtil.equals(getPort(), b.getPort()) &&
		    BaseUtil.equals(getDatabaseName(), b.getDatabaseName()) &&
		    BaseUtil.equals(getAdditionalParams(), b.getAdditionalParams()) &&
		    BaseUtil.equals(getUser(), b.getUser()) &&
		    BaseUtil.equals(getPassword(), b.getPassword()) &&
		    BaseUtil.equals(getConnectionUrl(), b.getConnectionUrl()) &&
		    BaseUtil.equals(getIsDisabled(), b.getIsDisabled()) &&
		    BaseUtil.equals(getDBFunctionalityType(), b.getDBFunctionalityType());
	}

	protected static String _getDriver(DBType aDBType) {
		return aDBType != null ? aDBType.getDriverName() : null;
	}

	/**
	 * Resets this config to an embedded database: type DB_EMBEDDED_DERBY, the canonical local host
	 * name, a fixed database name, the admin user, a fresh random GUID as password and a new
	 * timestamp. Key name and max connections are filled in only when blank or null, so existing
	 * values survive.
	 */
	public void _setDefaults() throws APIException {
		setUseDefault(new Boolean(true));

		Integer port;
		// Server products get a fixed port. Elsewhere the port stays null, and the embedded URL
		// built by _getUrl does not use it anyway.
		if (ProductInfo.isIxderioServer()) {
			port = new Integer(4527);	
		} else {
			//undefined port for derby
			port = null;
		}

		DBType computedDBType = DBType.DB_EMBEDDED_DERBY;
		
		if (BaseUtil.isBlank(getKeyName()))
			setKeyName(DEFAULT_AGENT_DB_KEY_NAME);
		if (getMaxConnections() == null)
		    setMaxConnections(new Integer(DEFAULT_CONNECTIONS));
		setDBType(computedDBType);
		setDBTypeName(computedDBType.expr());
		setHost(BaseUtil.getCanonicalHostNameAPIEx());
		setPort(port);
		setDatabaseName("ixderio");
		setUser(EMBEDDED_ADMIN_USERNAME);
		setPassword(new EncryptedString(BaseData.generateBaseDataGUID()));
		setTimeStamp(new Long(System.currentTimeMillis()));
	}
	
	/**
	 * Like the other typed accessors below, reads call get() first and writes are bracketed by
	 * preSet() and postSet() from BaseData.
	 */
	public Boolean getIsDisabled() throws APIException {
		get();
		return itIsDisabled;
	}

	public void setIsDisabled(Boolean aIsDisabled) throws APIException {
		preSet();
		itIsDisabled = aIsDisabled;
		postSet();
	}
    
	public Integer getMaxConnections() throws APIException {
		get();
		return itsMaxConnections;
	}

	public void setMaxConnections(Integer aMaxConnections) throws APIException {
		preSet();
		itsMaxConnections = aMaxConnections;
		postSet();
	}    

	public Boolean getUseDefault() throws APIException {
		get();
		return itsUseDefault;
	}

	public void setUseDefault(Boolean aUseDefault) throws APIException {
		preSet();
		itsUseDefault = aUseDefault;
		postSet();
	}

	public DBType getDBType() throws APIException {
		get();
		return itsDBType;
	}

	public void setDBType(DBType aDBType) throws APIException {
		preSet();
		itsDBType = aDBType;
		postSet();
	}

	public DBType getEffectiveDBType() throws APIException {
		get();
		return itsEffectiveDBType;
	}

	public void setEffectiveDBType(DBType aDBType) throws APIException {
		preSet();
		itsEffectiveDBType = aDBType;
		postSet();
	}

	public String getDBTypeName() throws APIException {
		get();
		return itsDBTypeName;
	}

	public void setDBTypeName(String aDBTypeName) throws APIException {
		preSet();
		itsDBTypeName = aDBTypeName;
		postSet();
	}

	public DBFunctionalityType getDBFunctionalityType() throws APIException {
	    get();
	    return itsDBFunctionalityType;
	}


	public void setDBFunctionalityType(DBFunctionalityType aDBFunctionalityType) throws APIException {
	    preSet();
	    itsDBFunctionalityType = aDBFunctionalityType;
	    postSet();
	}	
	
	
	public String getHost() throws APIException {
		get();
		return itsHost;
	}

	public void setHost(String aHost) throws APIException {
		preSet();
		itsHost = aHost;
		postSet();
	}

	public Integer getPort() throws APIException {
		get();
		return itsPort;
	}

	public void setPort(Integer aPort) throws APIException {
		preSet();
		itsPort = aPort;
		postSet();
	}

	public String getDatabaseName() throws APIException {
		get();
		return itsDatabaseName;
	}

	public void setDatabaseName(String aDatabaseName) throws APIException {
		preSet();
		itsDatabaseName = aDatabaseName;
		postSet();
	}

	public String getAdditionalParams() throws APIException {
		get();
		return itsAdditionalParams;
	}

	public void setAdditionalParams(String aAdditionalParams) throws APIException {
		preSet();
		itsAdditionalParams = aAdditionalParams;
		postSet();
	}

	public NVPair.VectorOf getAdditionalProperties() throws APIException {
		get();
		return itsAdditionalProperties;
	}

	public void setAdditionalProperties(NVPair.VectorOf aAdditionalProperties) throws APIException {
		preSet();
		itsAdditionalProperties = aAdditionalProperties;
		postSet();
	}
	
	public DbServerInfo.VectorOf getAlternateServers() throws APIException {
		get();
		return itsAlternateServers;
	}

	public void setAlternateServers(DbServerInfo.VectorOf aAlternateServers) throws APIException {
		preSet();
		itsAlternateServers = aAlternateServers;
		postSet();
	}

	public Boolean getLoadBalancing() throws APIException {
		get();
		return itsLoadBalancing;
	}

	public void setLoadBalancing(Boolean aLoadBalancing) throws APIException {
		preSet();
		itsLoadBalancing = aLoadBalancing;
		postSet();
	}
	
	public Boolean getFailOver() throws APIException {
		get();
		return itsFailOver;
	}

	public void setFailOver(Boolean aFailOver) throws APIException {
		preSet();
		itsFailOver = aFailOver;
		postSet();
	}

	public Integer getConnectionRetryCount() throws APIException {
		get();
		return itsConnectionRetryCount;
	}

	public void setConnectionRetryCount(Integer aConnectionRetryCount) throws APIException {
		preSet();
		itsConnectionRetryCount = aConnectionRetryCount;
		postSet();
	}
	
	public Integer getConnectionRetryDelay() throws APIException {
		get();
		return itsConnectionRetryDelay;
	}

	public void setConnectionRetryDelay(Integer aConnectionRetryDelay) throws APIException {
		preSet();
		itsConnectionRetryDelay = aConnectionRetryDelay;
		postSet();
	}
	
	public String getConnectionUrl() throws APIException {
		get();
		return itsConnectionUrl;
	}

	public void setConnectionUrl(String aConnectionUrl) throws APIException {
		preSet();
		itsConnectionUrl = aConnectionUrl;
		postSet();
	}

	public String getJdbcDriverClass() throws APIException {
		get();
		return itsJdbcDriverClass;
	}

	public void setJdbcDriverClass(String aJdbcDriverClass) throws APIException {
		preSet();
		itsJdbcDriverClass = aJdbcDriverClass;
		postSet();
	}

	public DynamicClassLoaderEnvironment getClassLoaderEnv() throws APIException {
		get();
		return itsClassLoaderEnv;
	}

	public void setClassLoaderEnv(DynamicClassLoaderEnvironment aClassLoaderEnv) throws APIException {
		preSet();
		itsClassLoaderEnv = aClassLoaderEnv;
		postSet();
	}

	public String getUser() throws APIException {
		get();
		return itsUser;
	}

	public void setUser(String aUser) throws APIException {
		preSet();
		itsUser = aUser;
		postSet();
	}

	public EncryptedString getPassword() throws APIException {
		get();
		return itsPassword;
	}

	public void setPassword(EncryptedString aPassword) throws APIException {
		preSet();
		itsPassword = aPassword;
		postSet();
	}

	public Long getTimeStamp() throws APIException {
		get();
		return itsTimeStamp;
	}

	public void setTimeStamp(Long aTimeStamp) throws APIException {
		preSet();
		itsTimeStamp = aTimeStamp;
		postSet();
	}
	
	/**
	 * For DB_UNKNOWN, including a null type, this returns the configured driver class name;
	 * otherwise it returns the driver name the DBType carries.
	 */
	public String _getDriverString() throws APIException {
		DBType aDBType = _getDBType();
		return aDBType == DBType.DB_UNKNOWN ? getJdbcDriverClass() : _getDriver(aDBType);
	}

	/**
	 * Never returns null: a missing type is reported as DB_UNKNOWN.
	 */
	public DBType _getDBType() throws APIException {
		final DBType aDBType = getDBType();
		return (aDBType == null) ? DBType.DB_UNKNOWN : aDBType;
	}

	/**
	 * Both URL checks go through _getUrl, so they build and cache the runtime URL as a side
	 * effect, see an empty URL for disabled configs and throw for DB_MYSQL.
	 */
	private boolean fetchIsOracleURL() throws APIException {
		final String aRuntimeURL = _getUrl();
		return aRuntimeURL != null && aRuntimeURL.startsWith(ORACLE_URL_PREFIX);
	}
	
	private boolean fetchIsOracleDataDirect() throws APIException {
		final String aRuntimeURL = _getUrl();
		return aRuntimeURL != null && aRuntimeURL.startsWith(ORACLE_DATADIRECT_URL_PREFIX);
	}
	
	/**
	 * Resolves a type in priority order: itsDBType, then itsEffectiveDBType, then a name lookup on
	 * the driver class, then substring matching on the lowercased class name. The first result
	 * that is not DB_UNKNOWN wins, and a blank driver class ends the search with DB_UNKNOWN.
	 */
	public DBType fetchEffectiveDBType() throws APIException {
		// do not validate. just ensure that we have one. 
		DBType aDBType = DBType.nonNullDBType(getDBType());  
		if (aDBType != DBType.DB_UNKNOWN)
			return aDBType;
		
		aDBType = DBType.nonNullDBType(getEffectiveDBType()) ;
		if (aDBType != DBType.DB_UNKNOWN)
			return aDBType;

		final String aDriver = getJdbcDriverClass();   
		if (BaseUtil.isBlank(aDriver))
			return DBType.DB_UNKNOWN;
		
		aDBType = DBType.nonNullDBType(DBType.fetchDBTypeFromName(aDriver));
		if (aDBType != DBType.DB_UNKNOWN)
			return aDBType;
		
		// match our protocol drivers, ignoring case.
		// mysql is not recognized.
		final String aLowerCaseDriver = aDriver.toLowerCase();
		// Checks run in this order and the first hit wins, so a name containing several keywords
		// takes the earliest. Example: com.ibm.db2.jcc.DB2Driver misses sqlserver, oracle and
		// postgres and maps to DB_DB2. A derby name maps to DB_EMBEDDED_DERBY only if it also
		// contains embedded.
		if (aLowerCaseDriver.indexOf("sqlserver")!=-1)
			return DBType.DB_SQLSERVER;
		if (aLowerCaseDriver.indexOf("oracle")!=-1)
			return DBType.DB_ORACLE;
		// Ignore the actual aDriver class name, if it contains postgres, 
		// we'll assume it is the postgres RDB.
		if (aLowerCaseDriver.indexOf("postgres")!=-1)
			return DBType.DB_POSTGRESQL;
		//com.ibm.db2.jcc.DB2Driver
		if (aLowerCaseDriver.indexOf("db2")!=-1)
			return DBType.DB_DB2;
		//com.ddtek.jdbc.openedge.OpenEdgeDriver
		//com.ixderio.jdbc.openedge.OpenEdgeDriver
		if (aLowerCaseDriver.indexOf("openedge")!=-1)
			return DBType.DB_OPENEDGE;
		//org.apache.derby....
		if (aLowerCaseDriver.indexOf("derby")!=-1) 
			return (aLowerCaseDriver.indexOf("embedded") < 0) ? DBType.DB_DERBY : DBType.DB_EMBEDDED_DERBY;
		
		return DBType.DB_UNKNOWN;
	}

	/**
	 * Returns a key ID, not a key name: SERVER_DB on server products and AUDIT_DB otherwise.
	 */
	public static String fetchDefaultDBKeyName() {
        return ProductInfo.isIxderioServer() ? SERVER_DB : AUDIT_DB;
	}
	
	/**
	 * Key name and functionality type are always checked, and the config keyed SERVER_DB must have
	 * functionality SERVER. A disabled config stops there. An enabled DB_UNKNOWN config needs only
	 * a connection URL, while typed configs need host, database name and maxConnections of at
	 * least 1.
	 */
	@Override
	protected void subValidate(List<APIException> aWarnings) throws APIException {
		Util.validateNotIsBlank(aWarnings, this, "keyName", itsKeyName, false);

		Util.validateNotIsBlank(aWarnings, this, "dbFunctionalityType", itsDBFunctionalityType, false);
		if (SERVER_DB.equals(getKeyID())) {
		    Util.validateEquals(aWarnings, this, "dbFunctionalityType", itsDBFunctionalityType, false, DBFunctionalityType.SERVER);
		}

		if (BaseData.booleanValue(itIsDisabled))
			return;

		if (_getDBType() == DBType.DB_UNKNOWN) {
			// check just for the existence of the connection url
			Util.validateNotIsBlank(aWarnings, this, "connectionUrl", itsConnectionUrl, false);
			return;
		}
		else {
			// Embedded configs may omit the port, but a given port must be at least 1. The user
			// must be exactly the admin name, and a password must be present.
			if (_getDBType() == DBType.DB_EMBEDDED_DERBY) {
				if (itsPort != null) {
					Util.validateInRange(aWarnings, this, "port", itsPort, false, new Integer(1), null);
				}
				Util.validateEquals(aWarnings, this, "user", itsUser, false, EMBEDDED_ADMIN_USERNAME);
				Util.validateNotIsBlank(aWarnings, this, "password", itsPassword, false);
			}
			Util.validateNotIsBlank(aWarnings, this, "host", itsHost, false);
			Util.validateNotIsBlank(aWarnings, this, "databaseName", itsDatabaseName, false);
			Util.validateInRange(aWarnings, this, "maxConnections", itsMaxConnections, false, new Integer(1), null);
		}

		// Alternate server hosts are checked only for enabled typed configs, since the DB_UNKNOWN
		// branch returns early.
		if (BaseUtil.size(itsAlternateServers) > 0)
			for (DbServerInfo aInfo: itsAlternateServers)
				Util.validateNotIsBlank(aWarnings, this, "alternate server itsHost", aInfo.itsHost, false);
	}

	/**
	 * Skips checks when the disabled flag is null or true, unlike subValidate, which treats null
	 * as enabled. Only maxConnections of enabled typed configs is range-checked.
	 */
	@Override
	protected void lightValidate(List<APIException> aWarnings) throws APIException {
		if (itIsDisabled == null || booleanValue(itIsDisabled))
			return;
		if (_getDBType() == null || _getDBType() == DBType.DB_UNKNOWN)
			return;
		
		Util.validateInRange(aWarnings, this, "maxConnections", itsMaxConnections, true, new Integer(1), null);
	}

	/**
	 * Trimmed user, or an empty string when none is set, so buildConnectionProperties always puts
	 * a user property.
	 */
	public String _getUser() throws APIException {
		get();
		return itsUser != null ? itsUser.trim() : "";
	}

	/**
	 * Decrypted password, or null when none is set; buildConnectionProperties turns null into an
	 * empty string.
	 */
	public String _getPassword() throws APIException {
		get(); 
		return itsPassword != null ? itsPassword._getClearValue() : null;
	}

	/**
	 * The override is kept only when the runtime URL starts with "jdbc:oracle:". A URL built for
	 * DB_ORACLE starts with "jdbc:ixderio:oracle:" and does not match.
	 */
	public void putOverrideWaitTimeout(int aSeconds) throws APIException {
		if (fetchIsOracleURL())
			itsOverrideWaitTimeout = aSeconds;
	}

	/**
	 * Properties are put in an order that sets precedence: user and password, then the default
	 * read timeout when no override exists, then the batch flag, then each additional property,
	 * which can replace any earlier key, and finally the override timeout.
	 */
	public Properties buildConnectionProperties() throws APIException {
		Properties aConProp = new Properties();
		String aValue = _getUser();
		if (aValue!=null)
			aConProp.put(CONNECT_PROPERTY_USER, aValue);
		aValue = _getPassword();
		// A missing password is sent as an empty string, and a present one is trimmed.
		aValue = aValue != null ? aValue.trim() : "";
		if (aValue!=null)
			aConProp.put(CONNECT_PROPERTY_PASS, aValue);
		
		NVPair.VectorOf aADVect = getAdditionalProperties();
		// The default applies only to URLs starting with ORACLE_URL_PREFIX; with an override set,
		// the last step writes the timeout instead.
		if (fetchIsOracleURL() && itsOverrideWaitTimeout <= 0) {
			aConProp.put(ORACLE_JDBC_READ_TIMEOUT, String.valueOf(DEFAULT_SOCKET_TIMEOUT_MS));
		}
		
		// URLs built for DB_ORACLE start with ORACLE_DATADIRECT_URL_PREFIX, so they get the batch
		// insert flag and not the read timeout.
		if (fetchIsOracleDataDirect()){
			aConProp.put(ORACLE_DATADIRECT_BATCH_INSERT, String.valueOf(true));
		}
		
		int aSize = BaseUtil.size(aADVect);
		// Additional properties are added in list order, so a later duplicate name wins.
		// Properties rejects a null name or value with NullPointerException.
		for (int i = 0; i < aSize; ++i) { 
			final NVPair aNVP = aADVect.get(i);
			aConProp.put(aNVP.getName(), aNVP.getValue());
		}

		// Written last so an override, given in seconds, wins over an additional property of the
		// same key. Example: 90 becomes 90000.
		if (fetchIsOracleURL() && itsOverrideWaitTimeout > 0)
			aConProp.put(ORACLE_JDBC_READ_TIMEOUT, String.valueOf(itsOverrideWaitTimeout * 1000));

		return aConProp;
	}

	/**
	 * Builds the full property set only to read back the effective read timeout in milliseconds;
	 * URLs not starting with ORACLE_URL_PREFIX give 0. A non-numeric value from an additional
	 * property makes Long.parseLong throw NumberFormatException.
	 */
	public long fetchSocketTimeoutMS() throws APIException {
		final String aURL = _getUrl();
		if (aURL != null && aURL.startsWith(ORACLE_URL_PREFIX)) {
			final String aDefaultValue = buildConnectionProperties().getProperty(ORACLE_JDBC_READ_TIMEOUT);
			return aDefaultValue == null ? DEFAULT_SOCKET_TIMEOUT_MS : Long.parseLong(aDefaultValue);				
		}
		else
			return 0;
	}

	/**
	 * Builds the runtime JDBC URL on first use and caches it. A disabled config returns an empty
	 * string without caching, DB_MYSQL throws, and DB_UNKNOWN uses the stored connection URL as
	 * is. DB_EMBEDDED_DERBY uses only the database name with create=true. Other types get a
	 * prefix, //host, an optional :port, a type-specific delimiter, the database name and any
	 * appended parameters.
	 */
	public String _getUrl() throws APIException {
		get();

		if (BaseData.booleanValue(itIsDisabled))
			return "";
		if (itsRuntimeConnectionUrl == null) {
			if (itsDBType == DBType.DB_MYSQL) 
				throw new APIException(SqlMessages.DB_MYSQL);
			
			// Use the connection url as-is if the production jar
			// being used doesn't recognize the library.
			if (itsDBType == DBType.DB_UNKNOWN) {
				itsRuntimeConnectionUrl = getConnectionUrl();
			}
			else {
				String aDelim = "";
				
				String aPrefix = "";
				
				// Only the types that set this true get retry, alternate server, failover and load
				// balancing parameters; DB_POSTGRESQL and DB_DERBY get just the additional params.
				boolean aAllowExtendedParams = false;
	
				if (itsDBType == DBType.DB_SQLSERVER) {
					aAllowExtendedParams = true;
					aDelim = ";DatabaseName=";
					aPrefix = "jdbc:ixderio:sqlserver:";
				}
				else if (itsDBType == DBType.DB_ORACLE) {
					aAllowExtendedParams = true;
					aDelim = ";SID=";
					aPrefix = ORACLE_DATADIRECT_URL_PREFIX;
				}
				else if (itsDBType == DBType.DB_POSTGRESQL) {
					aDelim = "/";
					aPrefix = "jdbc:postgresql:";
				}
				else if (itsDBType == DBType.DB_DERBY) {
					aDelim = "/";
					aPrefix = "jdbc:derby:";
				}
				else if (itsDBType == DBType.DB_EMBEDDED_DERBY) {
					itsRuntimeConnectionUrl = "jdbc:derby:" + itsDatabaseName + ";create=true";
					return itsRuntimeConnectionUrl;
				}
				else if (itsDBType == DBType.DB_DB2) {
		            //jdbc:ixderio:db2://host:50000;DatabaseName=database_name
		            aAllowExtendedParams = true;
					aDelim = ";DatabaseName=";
		            aPrefix = "jdbc:ixderio:db2:";
				}
				else if (itsDBType == DBType.DB_OPENEDGE) {
		            aAllowExtendedParams = true;
					aDelim = ";databaseName=";
		            aPrefix = "jdbc:datadirect:openedge:";
				}					
				
				// Despite its name, this collects every parameter after the database name,
				// starting with the raw additional params string.
				StringBuilder aFailoverServers = new StringBuilder(512);
				String aAdditionalParams = getAdditionalParams();
				if (!Util.isBlank(aAdditionalParams)) {
					aFailoverServers.append(";").append(aAdditionalParams);
				}
				
				// Now append the  ;AlternateServers=(server2:1521;DatabaseName=dynadiver,server3:1521;DatabaseName=primaryDB)
				// These params are only applicable for Oracle, db2, sql server and openedge protocols 
				if (aAllowExtendedParams) {
					
					// An unset retry count or delay falls back to the defaults, and the resolved
					// values also feed the LoginTimeout calculation below.
					final Integer aRetryCountMaybe = getConnectionRetryCount();
					final int aRetryCount = aRetryCountMaybe == null ? DEFAULT_RETRY_COUNT : aRetryCountMaybe;
					aFailoverServers.append(";ConnectionRetryCount=").append(aRetryCount);
		
					final Integer aRetryDelayMaybe = getConnectionRetryDelay();
					final int aRetryDelay = aRetryDelayMaybe == null ? DEFAULT_RETRY_DELAY : aRetryDelayMaybe;
					aFailoverServers.append(";ConnectionRetryDelay=").append(aRetryDelay);
		   
					DbServerInfo.VectorOf aAlternateDBServers = getAlternateServers();
					// Each alternate becomes host[:port][delimiter database], with port and
					// database name falling back to this config's own. It is followed by the
					// alternate's own name=value properties or, when it has none, the main
					// additional params again. Example for DB_SQLSERVER with alternates a and b,
					// port 1433 and database d:
					// ;AlternateServers=(a:1433;DatabaseName=d,b:1433;DatabaseName=d).
					if (!BaseUtil.isBlank(aAlternateDBServers)) {
						aFailoverServers.append(";AlternateServers=(");
						boolean first = true;
						for (DbServerInfo aAltDBSvr : aAlternateDBServers) {
							if (first) {
								first = false;
							} else {
								aFailoverServers.append(",");
							}
		
							aFailoverServers.append(aAltDBSvr.getHost());
							if (!BaseUtil.isBlank(aAltDBSvr.getPort()))
								aFailoverServers.append(":").append(aAltDBSvr.getPort());
							else if (!BaseUtil.isBlank(itsPort))
								aFailoverServers.append(":").append(itsPort);
		
							if (!BaseUtil.isBlank(aAltDBSvr.getDatabaseName()))
								aFailoverServers.append(aDelim).append(aAltDBSvr.getDatabaseName());
							else if (!BaseUtil.isBlank(itsDatabaseName))
								aFailoverServers.append(aDelim).append(itsDatabaseName);
		
							NVPair.VectorOf aADVect = aAltDBSvr.getAdditionalProperties();
							if (!BaseUtil.isBlank(aADVect)) {
								for (NVPair aAD: aADVect) {
					                aFailoverServers.append(";").append(aAD.getName());
					                aFailoverServers.append("=").append(aAD.getValue());
								}
							}
							else {
								if (!BaseUtil.isBlank(aAdditionalParams)) {
									aFailoverServers.append(";").append(aAdditionalParams);
								}
							}
						}
						aFailoverServers.append(")");
						
						// FailOver and LoadBalancing are emitted only when alternate servers exist
						// and the flag is non-null; false is written explicitly.
						final Boolean aFailOverMaybe = getFailOver();
						if (aFailOverMaybe != null) {
							final boolean aFailOver = aFailOverMaybe;
							aFailoverServers.append(";FailOver=").append(aFailOver ?  "true" : "false");
							// LoginTimeout is skipped when the parameters built so far already
							// contain one, for instance from the additional params.
							if (aFailOver &&  aFailoverServers.indexOf("LoginTimeout=") < 0) {
								int aSeconds = DriverManager.getLoginTimeout();
								// The login timeout per attempt is capped at 30 seconds, then scaled by the
								// number of attempts over all servers plus the total retry delay.
								final int LIMIT_LOGINTIMEOUT_AT_FAILOVER = 30;
								if (aSeconds > LIMIT_LOGINTIMEOUT_AT_FAILOVER)
									aSeconds = LIMIT_LOGINTIMEOUT_AT_FAILOVER;
						        // Example: a driver login timeout of 60 is capped to 30, and with
						        // retry count 5, delay 1 and two alternates this gives 30 * (6 *
						        // 3) + 5 * 1 = 545 seconds. With the DriverManager default of 0,
						        // only the retry delays remain, here 5.
						        aSeconds = aSeconds * ((1 + aRetryCount) * (1 + aAlternateDBServers.size())) + (aRetryCount * aRetryDelay);
		
								aFailoverServers.append(";LoginTimeout=").append(aSeconds);
							}
						}
						
						final Boolean aLoadBalancingMaybe = getLoadBalancing();
						if (aLoadBalancingMaybe != null) {
							aFailoverServers.append(";LoadBalancing=").append(aLoadBalancingMaybe ?  "true" : "false");
						}
					}
				}
				
				if (Util.isBlank(itsPort))
					itsRuntimeConnectionUrl = aPrefix + "//" + itsHost + aDelim + itsDatabaseName + aFailoverServers; 
				else
					itsRuntimeConnectionUrl = aPrefix + "//" + itsHost + ":" + itsPort + aDelim + itsDatabaseName + aFailoverServers; 
			}
		}
		return itsRuntimeConnectionUrl;
	}

	/**
	 * Replaces the cached runtime URL; passing null makes the next _getUrl rebuild it from the
	 * fields.
	 */
	public void _setRuntimeConnectionUrl(String aRuntimeConnectionUrl) {
		itsRuntimeConnectionUrl = aRuntimeConnectionUrl;
	}

	/**
	 * Runs after a config is read, with aCR giving the version of the source data. Configs older
	 * than 8.2000 first get key IDs, key names and functionality types reassigned, and some are
	 * queued for removal through getRemoveBDs. Enabled configs then get defaults when useDefault
	 * is set. Configs from 5.5 on only get a default maxConnections, while older ones have their
	 * single connection URL parsed into type, host, port, database name and additional params.
	 */
	@Override
	public void finishConversion(ConfigReader aCR, Map<String, Object> aMaps) throws APIException {
	    super.finishConversion(aCR, aMaps);
	    if (aCR.compareVersion("8.2000") < 0) {
	        // The old mapper config becomes the server database, keeping a non-blank key name.
	        if (itsKeyID.equals("RDBMapper.DBConfig")) {
	            if (BaseUtil.isBlank(itsKeyName))
	                setKeyName(DEFAULT_SERVER_DB_KEY_NAME);
		        setKeyID(SERVER_DB);
		        setDBFunctionalityType(DBFunctionalityType.SERVER);
	        } else {
	        	 // Archive configs are dropped on every product, and on server products the audit
	        	 // config is dropped too; returning skips the rest of the conversion for them.
	        	 if (itsKeyID.equals("Archive.DBConfig")) {
		            aCR.getRemoveBDs().add(this);
		            return;
	        	 }
	            // On a server product, any other config becomes an unpublished plugin database
	            // with functionality OTHER.
	            if (ProductInfo.isIxderioServer()) {
	            	if (itsKeyID.equals(AUDIT_DB)) {
			            aCR.getRemoveBDs().add(this);
			            return;
	            	}

	            	setKeyName(DEFAULT_PLUGIN_DB_KEY_NAME);
		            setDBFunctionalityType(DBFunctionalityType.OTHER);
	            	_setIsPublished(false);
	           } else {
	                // On other products, SERVER_DB gets functionality SERVER and other published
	                // non-audit configs become unpublished plugin databases. The rest get AGENT or
	                // INTERMEDIARY, depending on whether the product is an agent.
	                if (itsKeyID.equals(SERVER_DB))
	                	setDBFunctionalityType(DBFunctionalityType.SERVER);
	               	else if (!itsKeyID.equals(AUDIT_DB) && _getIsPublished()) {
		            	setKeyName(DEFAULT_PLUGIN_DB_KEY_NAME);
			            setDBFunctionalityType(DBFunctionalityType.OTHER);
	                	_setIsPublished(false);
	                } else {
		                if (BaseUtil.isBlank(itsKeyName))
		                	setKeyName(DEFAULT_AGENT_DB_KEY_NAME);
	                	if (ProductInfo.isIxderioAgent())
				            setDBFunctionalityType(DBFunctionalityType.AGENT);
	                	else
				            setDBFunctionalityType(DBFunctionalityType.INTERMEDIARY);
	                }
	            }
	        }
	    }

	    if (booleanValue(getIsDisabled()))
	        return;

	    if (booleanValue(getUseDefault()))
	        _setDefaults();

		// From 5.5 on, the config already holds separate fields, so only a missing maxConnections
		// is filled in.
		if (aCR.compareVersion("5.5") >= 0) {
			if (itsMaxConnections == null)
				setMaxConnections(new Integer(DEFAULT_CONNECTIONS));
		}
		else {
			// A blank legacy URL cannot be converted, so conversionError disables the config.
			String aConnectionURL = getConnectionUrl(); 
			if (Util.isBlank(aConnectionURL)) {
				conversionError();				
				return;
			}
			
			String aConnULR = aConnectionURL.toLowerCase(); 
			
			// Keywords are matched on the lowercased URL, but the host and database splitting
			// below works on the original, case-sensitive URL.
			if (aConnULR.indexOf("mysql") != -1) {
				Log.log(SqlMessages.DB_NOT_LONGER_SUPPORTED, "MySql");
				setIsDisabled(Boolean.TRUE);		// won't be using this				
				return;
			}

			//	Sample URL: jdbc:sqlserver://db.example:1433;databaseName=SampleDb;
			String aHost = null;		
			String aPort = null;
			String aDatabaseName = null;
			String aAdditionalParams = null;
			DBType aDBType;
			
			// Default delimiter for DB_SQLSERVER and DB_DB2; the oracle and postgresql branches
			// replace it.
			String aDBDelim = ";DatabaseName=";
			
			if (aConnULR.indexOf(":sqlserver") != -1) {
				aDBType = DBType.DB_SQLSERVER;
			}
			else if (aConnULR.indexOf(":oracle") != -1) {
				aDBType = DBType.DB_ORACLE;
				aDBDelim = ";SID=";
			}
			else if (aConnULR.indexOf(":postgresql") != -1) {
				aDBType = DBType.DB_POSTGRESQL;
				aDBDelim = "/";
			}
			else if (aConnULR.indexOf(":db2") != -1) {
				aDBType = DBType.DB_DB2;
			}
			else {
				// default to custom for all db products we don't know at conversion time.
				useCustomConfiguration();
				return;
			}
			
			// The host part starts after ://, or after :@// in the thin-driver form shown; URLs
			// with neither stay custom.
			int aHostNameIdx = aConnectionURL.indexOf("://");
			if (aHostNameIdx== -1)
				//  jdbc:oracle:thin:user/pass@//db.example:1521/service.example
			    aHostNameIdx = aConnectionURL.indexOf(":@//");
			
			// third party drivers are kept as a custom configuration
			if (aHostNameIdx== -1) {
				useCustomConfiguration();
				return;
			}
			
			String aServerName = aConnectionURL.substring(aHostNameIdx + 3);
			if (Util.isBlank(aServerName)) {
				useCustomConfiguration();
				return;
			}
			
			// When the type's delimiter is missing and it is not the / literal, a / is tried as
			// the split point instead.
			int aIDX = aServerName.indexOf(aDBDelim);
			if (aIDX == -1 && aDBDelim != "/")
				aIDX = aServerName.indexOf("/");
			
			if (aIDX == -1) {
				useCustomConfiguration();
				return;
			}
			
			aHost = aServerName.substring(0, aIDX);
			// The database part still begins with the delimiter here; it is stripped after the
			// port is split off the host.
			aDatabaseName = aServerName.substring(aIDX);
			if (Util.isBlank(aDatabaseName) || Util.isBlank(aHost)) {
				useCustomConfiguration();
				return;
			}
	
			// The first colon splits host from port, so dbhost:1433 gives dbhost and 1433.
			aIDX = aHost.indexOf(":");
			if (aIDX != -1) {
				aPort = aHost.substring(aIDX + 1);
				aHost = aHost.substring(0, aIDX);
			}
	
			if (Util.isBlank(aHost)) {
				useCustomConfiguration();
				return;
			}
			
			aDatabaseName = aDatabaseName.substring(aDBDelim.length());
	
			// Anything after the first semicolon following the database name is kept as additional
			// params, without the leading semicolon.
			aIDX = aDatabaseName.indexOf(";");
			if (aIDX != -1) {
				aAdditionalParams = aDatabaseName.substring(aIDX + 1);
				aDatabaseName = aDatabaseName.substring(0, aIDX);
			}
			
			if (Util.isBlank(aDatabaseName)) {
				useCustomConfiguration();
				return;
			}
					
			// Fields are set only after every parsing check has passed, so a config that falls
			// back to custom keeps its fields and URL unchanged.
			setDBType(aDBType);				// change here to make it easier to test any exceptions that may be thrown
			setDBTypeName(aDBType.expr());
			setHost(aHost);
			// new Integer throws NumberFormatException for a port that is not a number.
			if (!Util.isBlank(aPort))
				setPort(new Integer(aPort));
			setDatabaseName(aDatabaseName);
			if (!Util.isBlank(aAdditionalParams))
				setAdditionalParams(aAdditionalParams);
			// The URL is cleared because _getUrl now builds it from the parsed fields.
			setConnectionUrl("");
			setTimeStamp(new Long(System.currentTimeMillis()));
		}
	}

	/**
	 * Logs the unparseable URL and disables the config, so validation and _getUrl treat it as
	 * disabled.
	 */
	protected void conversionError() throws APIException {
		Log.log(SqlMessages.DBCONFIG_CONVERSION_ERROR, getConnectionUrl());								
		setIsDisabled(Boolean.TRUE);		// won't be using this				
	}

	/**
	 * Keeps the stored URL and driver class as they are by marking the type DB_UNKNOWN, which
	 * makes _getUrl use the URL verbatim and _getDriverString use the driver class.
	 */
	protected void useCustomConfiguration() throws APIException {
		Log.log(SqlMessages.DBCONFIG_USE_AS_IS_JAVA, getConnectionUrl(), getJdbcDriverClass());
		setDBType(DBType.DB_UNKNOWN);		
		setDBTypeName(DBType.DB_UNKNOWN.expr());
	}

	/**
	 * Connections come from the static pool field, while query below calls SqlConnectionPool.query
	 * directly rather than going through that field.
	 */
	public ISqlConnection acquireConnection() throws Exception {
		return itsSqlConnectionPool.acquireConnection(getKeyID());
	}

	public boolean query(ISqlTx aSqlTx) throws Exception {
		return SqlConnectionPool.query(getKeyID(), aSqlTx);
	}
	
	
	/**
	 * Pool contract keyed by a config's key ID, which is what acquireConnection passes.
	 */
	public interface ISqlConnectionPool {
		ISqlConnection acquireConnection(String aDBKeyID) throws Exception;
		boolean query(String aDBKeyID, ISqlTx aSqlTx) throws Exception;
	}
	
	/**
	 * Checks for references to this DBConfig by AgentConfig, PluginProperty
	 * See doc in superclass for info on required method. 
	 */
	@Override
	protected void doCanDelete() throws APIException {
		// On server products, the server database cannot be deleted; this check runs before the
		// reference lookups.
		if (ProductInfo.isIxderioServer() && SERVER_DB.equals(getKeyID())) {
			throw new APIException(SqlMessages.CANT_DELETE_SERVER_DB, getKeyName());
		}
		
		// Referencing classes are loaded by name. A reference from an agent config is reported
		// before one from a plugin property, and the base check runs only when neither exists.
		final Class<? extends BaseData> anAgentConfigClass = Util.classForName("com.ixderio.lg.db.AgentConfig", true);
		if (!Util.isBlank(inUseBy(anAgentConfigClass)))
			throw new APIException(SqlMessages.CANT_DELETE_DB_USED_BY_NODE, getKeyName());

		final Class<? extends BaseData> aPluginPropertyClass = Util.classForName("com.ixderio.db.PluginProperty", true);
		if (!Util.isBlank(inUseBy(aPluginPropertyClass)))
			throw new APIException(SqlMessages.CANT_DELETE_DB_USED_BY_PLUGIN, getKeyName());

		super.doCanDelete();
	}
}
