/*
 * RMI remote interface whose login exchanges a user id and password for an APISession.
 */
package com.ixderio;

import java.rmi.Remote;

public interface IRMISessionFactory
	extends Remote
{
	public APISession		login(String aUserId, String aPassword) throws APIException;
}
