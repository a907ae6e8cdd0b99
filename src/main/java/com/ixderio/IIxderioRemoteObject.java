/*
 * Remote task type offering ping, which may throw APIException.
 */
package com.ixderio;

public interface IIxderioRemoteObject
	extends ITask
{
	public void ping() throws APIException;
}
