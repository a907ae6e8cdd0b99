package com.ixderio;

import java.rmi.Remote;

/**
 	A simple implementation of APIAuthenticator that permits all API calls.
 */
public class APIAuthPassThru implements APIAuthenticator, Remote
	{
	/** 
 		Always authenticates successfully.
 		@return always returns <code>true</code>
 	*/
	public boolean authenticateAPI(String user, String password) throws APIException
		{
		return true;
		}	
	} // end of class
