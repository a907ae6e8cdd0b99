package com.ixderio.sql;

import com.ixderio.catalog.Message;
import com.ixderio.catalog.SqlMessages;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration class for supported database types.
 * 
 */
public class DBType extends com.ixderio.Enum {
  private static final String XMLTYPE_XMLNS = "http://db.lg.example";

  /**
   * Cache of DB Enum objects keyed by the driver name.
   */
  private static Map<String, DBType> itsDriverNameToType = new HashMap<String, DBType>();

  /**
   * Enumeration Value: DB_UNKNOWN.
   */
  public final static String _DB_UNKNOWN = "DB_UNKNOWN";

  /**
   * Enumeration Value: DB_MYSQL.
   */
  public final static String _DB_MYSQL = "DB_MYSQL";

  /**
   * Enumeration Value: DB_ORACLE.
   */
  public final static String _DB_ORACLE = "DB_ORACLE";

  /**
   * Enumeration Value: DB_SQLSERVER.
   */
  public final static String _DB_SQLSERVER = "DB_SQLSERVER";

  /**
   * Enumeration Value: DB_POSTGRESQL.
   */
  public final static String _DB_POSTGRESQL = "DB_POSTGRESQL";

  /**
   * Enumeration Value: DB_DB2.
   */
  public final static String _DB_DB2 = "DB_DB2";
  
  /**
   * Enumeration Value: DB_OPENEDGE.
   */
  public final static String _DB_OPENEDGE = "DB_OPENEDGE";

  /**
   * Enumeration Value: DB_DERBY.
   */
  public final static String _DB_DERBY = "DB_DERBY";
  
  /**
   * Enumeration Value: DB_EMBEDDED_DERBY.
   */
  public final static String _DB_EMBEDDED_DERBY = "DB_EMBEDDED_DERBY";

  /**
   * Database driver names.
   */
  private static final String DB_DRIVER_SQLSERVER = "com.ixderio.sql.jdbc.sqlserver.SQLServerDriver";
  private static final String DB_DRIVER_ORACLE = "com.ixderio.sql.jdbc.oracle.OracleDriver";
  private static final String DB_DRIVER_DB2 = "com.ixderio.sql.jdbc.db2.DB2Driver";
  private static final String DB_DRIVER_POSTGRESQL = "org.postgresql.Driver";
  private static final String DB_DRIVER_OPENEDGE = "com.ddtek.jdbc.openedge.OpenEdgeDriver";
  private static final String DB_DRIVER_DERBY = "org.apache.derby.jdbc.ClientDriver";
  private static final String DB_DRIVER_EMBEDDED_DERBY = "org.apache.derby.jdbc.EmbeddedDriver";
  
  public static final DBType DB_UNKNOWN = new DBType(
    DBType._DB_UNKNOWN,
    SqlMessages.DB_UNKNOWN,
    null,
    new SqlBuilder());

  /**
   * DB_UNKNOWN and DB_MYSQL both have a null driver name; HashMap accepts a null key, and this
   * later put replaces DB_UNKNOWN, so a lookup by null yields DB_MYSQL.
   */
  public static final DBType DB_MYSQL = new DBType(
    DBType._DB_MYSQL,
    SqlMessages.DB_MYSQL,
    null,
    new SqlBuilder.MYSQL());

  public static final DBType DB_ORACLE = new DBType(
    DBType._DB_ORACLE,
    SqlMessages.DB_ORACLE,
    DB_DRIVER_ORACLE,
    new SqlBuilder.Oracle());

  public static final DBType DB_SQLSERVER = new DBType(
    DBType._DB_SQLSERVER,
    SqlMessages.DB_SQLSERVER,
    DB_DRIVER_SQLSERVER,
    new SqlBuilder.MSSqlServer());

  public static final DBType DB_POSTGRESQL = new DBType(
    DBType._DB_POSTGRESQL,
    SqlMessages.DB_POSTGRESQL,
    DB_DRIVER_POSTGRESQL,
    new SqlBuilder.Postgres());

  public static final DBType DB_DB2 = new DBType(
    DBType._DB_DB2,
    SqlMessages.DB_DB2,
    DB_DRIVER_DB2,
    new SqlBuilder.DB2());
  
  public static final DBType DB_OPENEDGE = new DBType(
	DBType._DB_OPENEDGE,
	SqlMessages.DB_OPENEDGE,
	DB_DRIVER_OPENEDGE,
	new SqlBuilder.OpenEdge());

  public static final DBType DB_DERBY = new DBType(
	DBType._DB_DERBY,
	SqlMessages.DB_DERBY,
	DB_DRIVER_DERBY,
	new SqlBuilder.Derby());
  
  /**
   * Gets its own Derby builder rather than DB_DERBY's, so each builder here receives setDBType
   * from exactly one type.
   */
  public static final DBType DB_EMBEDDED_DERBY = new DBType(
	  DBType._DB_EMBEDDED_DERBY,
	  SqlMessages.DB_EMBEDDED_DERBY,
	  DB_DRIVER_EMBEDDED_DERBY,
	  new SqlBuilder.Derby());

  private String itsUserFriendlyExpr; // This is the one to use in UI or messages
  private SqlBuilder itsSqlBuilder;
  private String itsDriverName;

  /**
   * <code>DBType</code> constructor.
   * 
   * @param aValue
   *            Enumeration value of the database type.
   * @param aName
   *            Name of the database type.
   * @param aDriverName
   *            Driver name of the database type.
   * @param theSqlBuilder
   *            Object builder to use for SQL.
   */
  protected DBType(String aValue, Message aName, String aDriverName, SqlBuilder theSqlBuilder) {
    super(aValue);
    // aName must not be null; its text is read once here, so the display text is fixed when the
    // class loads.
    itsUserFriendlyExpr = aName.text();
    itsDriverName = aDriverName;
    // Static fields initialize in text order, so the driver map must stay declared above the
    // instances or this put runs on a null map during class loading. A repeated driver name
    // replaces the earlier entry.
    DBType.itsDriverNameToType.put(aDriverName, this);
    itsSqlBuilder = theSqlBuilder;

    if (itsSqlBuilder != null) {
      itsSqlBuilder.setDBType(this);
    }

  }

  /**
   * <code>DBType</code> ValueOf method.
   * 
   * @param aValue
   *            Enumeration value of the database type.
   * 
   * @return Static singleton instance of DBType.
   */
  public static DBType fromValue(String aValue) {
    return com.ixderio.Enum.fromValue(DBType.class, aValue);
  }

  /**
   * <code>DBType</code> valueOf method.
   * 
   * @param anExpr
   *            Enumeration name of the database type.
   * 
   * @return Static singleton instance of DBType.
   */
  public static DBType fromString( String anExpr ) {
    return com.ixderio.Enum.fromString( DBType.class, anExpr );
  }

  /**
   * <code>DBType</code> expression access.
   * 
   * @return expression value.
   */
  public String expr() {
    return (itsUserFriendlyExpr);
  }

  /**
   * Get the sql builder for this object.
   * 
   * @return the SqlBuilder.
   */
  public SqlBuilder fetchSqlBuilder() {
    return (itsSqlBuilder);
  }

  /**
   * Get the driver name of this DBType.
   * 
   * @return the driver name.
   */
  public String getDriverName() {
    return (itsDriverName);
  }

  /**
   * Fetch the db type from the name.
   * 
   * @param aDriverName
   *            Name of the driver.
   * 
   * @return DBType with matching driver.
   */
  public static DBType fetchDBTypeFromName(String aDriverName) {
    // Exact match on the driver name; an unknown name returns null, and null returns DB_MYSQL as
    // noted above.
    return (DBType.itsDriverNameToType.get(aDriverName));
  }

  /**
   * Yields a DBType if passed value is null.
   * 
   * @param aDbType
   *            DBType to check for null value.
   * 
   * @return The DBType passed, or the default DBType.
   */
  public static DBType nonNullDBType(DBType aDbType) {
    // Lets callers fall back to DB_UNKNOWN and its plain SqlBuilder in place of a missing type.
    return (aDbType != null ? aDbType : DBType.DB_UNKNOWN);
  }
}
