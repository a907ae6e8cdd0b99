package com.ixderio.soapstation.plugin.inproc;

/**
 * A configured database that hands out connections and runs SQL work.
 */
public interface ISqlDatabase
{
    /**
     * Acquires a connection to this database.
     * @return the connection, or null if the database is not available
     */
    public ISqlConnection acquireConnection() throws Exception;

    /**
     * Runs the given work on a connection to this database.
     * @return true if a connection could be acquired
     */
    public boolean query(ISqlTx tx) throws Exception;
}
