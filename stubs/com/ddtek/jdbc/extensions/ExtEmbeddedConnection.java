package com.ddtek.jdbc.extensions;

import java.sql.SQLException;

/**
 * Stand-in for the extension interface of a vendor's branded JDBC drivers, which can't be had.
 * A connection of such a driver must be unlocked with the product's key before use; no driver
 * of this build implements it, so SqlConnectionPool's unlock branch never runs.
 */
public interface ExtEmbeddedConnection
{
    /**
     * Unlocks the connection with the given key.
     */
    public boolean unlock(String theKey) throws SQLException;
}
