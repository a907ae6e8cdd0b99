/*
 * Marker interface with no members, making every task an RMI Remote type.
 */
package com.ixderio;

import java.rmi.Remote;

public interface ITask
	extends Remote
{
}
