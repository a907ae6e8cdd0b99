/*
 * Empty base class with only a no-argument constructor and no state.
 */
package com.ixderio;

public class RMIUnicastRemoteObject
{
	public RMIUnicastRemoteObject()
	{
	}
}
