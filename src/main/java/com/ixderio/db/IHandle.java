/*
 * Declares one accessor for a handle's string key.
 */
package com.ixderio.db;

public interface IHandle {

    public String getKey();

}
