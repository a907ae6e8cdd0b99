package com.ixderio;

import java.rmi.Remote;

/**
 * The root of the other API classes.
 */
public interface APISession extends Remote {
	/**
	 * Create an object representing an instance of the given API type.
	 * 
	 * @param t
	 *            the API object type
	 * @return an object (possibly a proxy) implementing the given type
	 * 
	 * @exception APIException
	 */
	public <T> T create(Class<T> t) throws APIException;

	/**
	 * Close this session.
	 * 
	 * @exception APIException
	 */
	public void close() throws APIException;
}
