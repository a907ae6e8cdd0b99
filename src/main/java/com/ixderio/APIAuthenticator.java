package com.ixderio;

import java.rmi.Remote;

/**
 	The pluggable interface for API security.
 	The <code>APIAuthenticator</code> implementation class is identified by the
 	<i>api.authenticator</i> property (see {@link APIFactory#authenticator()}).
 */
public interface APIAuthenticator extends Remote
	{
 	/** 
		Authenticates the user for an API call.
 		@throws APIException when the user is not allowed to execute an API call.
 	*/
	boolean authenticateAPI(String user, String password) throws APIException;
	} // end of class
