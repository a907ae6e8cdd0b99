package com.ixderio.soapstation.plugin.inproc;

/**
 * A pooled connection to a database, as handed to an {@link ISqlTx}.
 */
public interface ISqlConnection
{
}
