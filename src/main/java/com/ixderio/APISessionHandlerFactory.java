package com.ixderio;

/**
 * Creates the objects handed out by an API session.
 */
public interface APISessionHandlerFactory {
	/**
	 * Create an object for the given API type.
	 * 
	 * @param factory
	 *            the session requesting the object
	 * @param t
	 *            the API object type
	 * @return Object the object or an APISessionHandler for it
	 * 
	 * @exception APIException
	 */
	public Object create(APISession factory, Class<?> t) throws APIException;

	/**
	 * Close this session.
	 * 
	 * @exception APIException
	 */
	public void close() throws APIException;
}
