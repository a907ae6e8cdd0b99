/*
 * Declares the SQL catalog and its messages as shared constants, each tied to the catalog, an id
 * and a fixed Log severity. The id is the key into the SqlMessages bundle and, joined to the
 * catalog id, forms the qualified id, such as SQL-SQL_EX. Severities here range over DEBUG, INFO,
 * WARNING and ERROR, chosen per message.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The SQL message catalog; its texts are in SqlMessages.properties.
 */
public final class SqlMessages
{
	/**
	 * Has to come first: static fields initialize in textual order, and a Message built before it
	 * would keep a null catalog for good, since its field is final.
	 */
	public static final Catalog CATALOG = new Catalog("SQL", "SQL", "com.ixderio.catalog.SqlMessages");

	/**
	 * Keys are looked up as written. A missing key yields the id as the text, so a misspelled key
	 * shows up as a raw id rather than an exception.
	 */
	public static final Message ALL_VEC_STATS_ERROR = new Message(CATALOG, "ALL_VEC_STATS_ERROR", Log.ERROR);
	public static final Message CANT_DELETE_DB_USED_BY_NODE = new Message(CATALOG, "CANT_DELETE_DB_USED_BY_NODE", Log.ERROR);
	public static final Message CANT_DELETE_DB_USED_BY_PLUGIN = new Message(CATALOG, "CANT_DELETE_DB_USED_BY_PLUGIN", Log.ERROR);
	public static final Message CANT_DELETE_SERVER_DB = new Message(CATALOG, "CANT_DELETE_SERVER_DB", Log.ERROR);
	public static final Message CLEANUP_FLOWMAP_GATHER_ENTRIES = new Message(CATALOG, "CLEANUP_FLOWMAP_GATHER_ENTRIES", Log.INFO);
	public static final Message CLEANUP_GATHER_ENTRIES = new Message(CATALOG, "CLEANUP_GATHER_ENTRIES", Log.INFO);
	public static final Message CONNECTION_FAILURE = new Message(CATALOG, "CONNECTION_FAILURE", Log.ERROR);
	public static final Message DATABASE_BACK_ONLINE = new Message(CATALOG, "DATABASE_BACK_ONLINE", Log.INFO);
	public static final Message DBCONFIG_CONVERSION_ERROR = new Message(CATALOG, "DBCONFIG_CONVERSION_ERROR", Log.ERROR);
	public static final Message DBCONFIG_USE_AS_IS_JAVA = new Message(CATALOG, "DBCONFIG_USE_AS_IS_JAVA", Log.WARNING);
	/**
	 * The DB_CONNECTION_ messages for closing and creation are DEBUG, while an invalid connection
	 * is a WARNING.
	 */
	public static final Message DB_CONNECTION_CLOSED = new Message(CATALOG, "DB_CONNECTION_CLOSED", Log.DEBUG);
	public static final Message DB_CONNECTION_CLOSING_IDLE = new Message(CATALOG, "DB_CONNECTION_CLOSING_IDLE", Log.DEBUG);
	public static final Message DB_CONNECTION_CLOSING_STALE = new Message(CATALOG, "DB_CONNECTION_CLOSING_STALE", Log.DEBUG);
	public static final Message DB_CONNECTION_CREATED = new Message(CATALOG, "DB_CONNECTION_CREATED", Log.DEBUG);
	public static final Message DB_CONNECTION_INVALID = new Message(CATALOG, "DB_CONNECTION_INVALID", Log.WARNING);
	public static final Message DB_DB2 = new Message(CATALOG, "DB_DB2", Log.INFO);
	public static final Message DB_DERBY = new Message(CATALOG, "DB_DERBY", Log.INFO);
	public static final Message DB_DRIVER = new Message(CATALOG, "DB_DRIVER", Log.DEBUG);
	public static final Message DB_EMBEDDED_DERBY = new Message(CATALOG, "DB_EMBEDDED_DERBY", Log.INFO);
	/**
	 * ERROR, unlike the other database product messages here, which are INFO, except DB_UNKNOWN, a
	 * WARNING.
	 */
	public static final Message DB_MYSQL = new Message(CATALOG, "DB_MYSQL", Log.ERROR);
	public static final Message DB_NOT_LONGER_SUPPORTED = new Message(CATALOG, "DB_NOT_LONGER_SUPPORTED", Log.WARNING);
	public static final Message DB_OPENEDGE = new Message(CATALOG, "DB_OPENEDGE", Log.INFO);
	public static final Message DB_ORACLE = new Message(CATALOG, "DB_ORACLE", Log.INFO);
	public static final Message DB_POSTGRESQL = new Message(CATALOG, "DB_POSTGRESQL", Log.INFO);
	/**
	 * Changing a severity here affects only what this Message reports, since equals and hashCode
	 * ignore it.
	 */
	public static final Message DB_SCHEMA_VERSION_NOT_FOUND = new Message(CATALOG, "DB_SCHEMA_VERSION_NOT_FOUND", Log.ERROR);
	public static final Message DB_SCHEMA_VERSION_UNCHANGED = new Message(CATALOG, "DB_SCHEMA_VERSION_UNCHANGED", Log.ERROR);
	public static final Message DB_SQLSERVER = new Message(CATALOG, "DB_SQLSERVER", Log.INFO);
	public static final Message DB_UNKNOWN = new Message(CATALOG, "DB_UNKNOWN", Log.WARNING);
	public static final Message DERBY_DRIVER_SUCCESSFULLY_SHUTDOWN = new Message(CATALOG, "DERBY_DRIVER_SUCCESSFULLY_SHUTDOWN", Log.INFO);
	public static final Message DERBY_PORT_CLOSED = new Message(CATALOG, "DERBY_PORT_CLOSED", Log.INFO);
	public static final Message ERROR_STARTING_EMBEDDED_SERVER = new Message(CATALOG, "ERROR_STARTING_EMBEDDED_SERVER", Log.ERROR);
	public static final Message ERROR_STOPPING_EMBEDDED_SERVER = new Message(CATALOG, "ERROR_STOPPING_EMBEDDED_SERVER", Log.ERROR);
	public static final Message FAILED_TO_DETECT_ORACLE_VERSION = new Message(CATALOG, "FAILED_TO_DETECT_ORACLE_VERSION", Log.WARNING);
	public static final Message FAILED_TO_GET_DB_CONNECTION = new Message(CATALOG, "FAILED_TO_GET_DB_CONNECTION", Log.ERROR);
	public static final Message INSERT_FAILED_LOCATE_NEW_REC = new Message(CATALOG, "INSERT_FAILED_LOCATE_NEW_REC", Log.ERROR);
	public static final Message KEYGEN_NOT_SUPPORTED = new Message(CATALOG, "KEYGEN_NOT_SUPPORTED", Log.ERROR);
	public static final Message NO_MIGRATION_SCRIPTS = new Message(CATALOG, "NO_MIGRATION_SCRIPTS", Log.WARNING);
	public static final Message PORT_IN_USE_STARTING_LOCAL_EMBEDDED = new Message(CATALOG, "PORT_IN_USE_STARTING_LOCAL_EMBEDDED", Log.WARNING);
	public static final Message PROPERTY_TABLE_ACCESS = new Message(CATALOG, "PROPERTY_TABLE_ACCESS", Log.ERROR);
	public static final Message ROLLBACK_FAILED = new Message(CATALOG, "ROLLBACK_FAILED", Log.ERROR);
	/**
	 * Qualifies as SQL-SQL_EX because the catalog id and message id are joined with a hyphen;
	 * textWithId then prints [SQL-SQL_EX] followed by the text.
	 */
	public static final Message SQL_EX = new Message(CATALOG, "SQL_EX", Log.ERROR);
	public static final Message STARTING_EMBEDDED_SERVER = new Message(CATALOG, "STARTING_EMBEDDED_SERVER", Log.INFO);
	public static final Message STARTING_LOCAL_EMBEDDED = new Message(CATALOG, "STARTING_LOCAL_EMBEDDED", Log.INFO);
	/**
	 * With arguments, formatText doubles any single quote in the text first, so an apostrophe
	 * prints as itself rather than opening a MessageFormat quote.
	 */
	public static final Message STATS_ROLLUP_COMPLETED = new Message(CATALOG, "STATS_ROLLUP_COMPLETED", Log.INFO);
	public static final Message STATS_ROLLUP_STARTED = new Message(CATALOG, "STATS_ROLLUP_STARTED", Log.INFO);
	public static final Message STAT_PERSISTENCE_FAILURE = new Message(CATALOG, "STAT_PERSISTENCE_FAILURE", Log.ERROR);
	/**
	 * The _NO_SCRIPT ids are separate keys from their plain forms. equals compares id and catalog,
	 * so the two are never equal.
	 */
	public static final Message TABLE_CREATION_FAILED = new Message(CATALOG, "TABLE_CREATION_FAILED", Log.ERROR);
	public static final Message TABLE_CREATION_FAILED_NO_SCRIPT = new Message(CATALOG, "TABLE_CREATION_FAILED_NO_SCRIPT", Log.ERROR);
	public static final Message TABLE_CREATION_WITH_EMBEDDED_DERBY_ONLY = new Message(CATALOG, "TABLE_CREATION_WITH_EMBEDDED_DERBY_ONLY", Log.ERROR);
	public static final Message TABLE_MIGRATION_FAILED = new Message(CATALOG, "TABLE_MIGRATION_FAILED", Log.ERROR);
	public static final Message TABLE_MIGRATION_FAILED_NO_SCRIPT = new Message(CATALOG, "TABLE_MIGRATION_FAILED_NO_SCRIPT", Log.ERROR);
	public static final Message TABLE_MIGRATION_UNKNOWN_VERSION = new Message(CATALOG, "TABLE_MIGRATION_UNKNOWN_VERSION", Log.ERROR);
	/**
	 * TRUNCATED_VAR is a WARNING and TRUNCATING_FIELD an INFO; each is a separate key with its own
	 * text.
	 */
	public static final Message TRUNCATED_VAR = new Message(CATALOG, "TRUNCATED_VAR", Log.WARNING);
	public static final Message TRUNCATING_FIELD = new Message(CATALOG, "TRUNCATING_FIELD", Log.INFO);
	public static final Message UPDATE_ROWS_FAILED = new Message(CATALOG, "UPDATE_ROWS_FAILED", Log.ERROR);

	/**
	 * Private so this class only holds constants and is never instantiated.
	 */
	private SqlMessages() {}
}
