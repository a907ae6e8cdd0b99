package com.ixderio.soapstation.plugin.inproc;

/**
 * A unit of SQL work run on a connection handed out by a connection pool.
 */
public interface ISqlTx
{
    /**
     * Runs this work on the given connection.
     * @param connection the connection acquired for this work
     * @throws Exception if the work fails; the pool decides on rollback and retry
     */
    public void execute(ISqlConnection connection) throws Exception;
}
