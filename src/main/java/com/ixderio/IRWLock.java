/*
 * Read-write lock contract: call forReading or forWriting, then release. create delegates to
 * RWLock, and NO_OP lets callers keep the same call pattern while doing no locking.
 */
package com.ixderio;

public abstract class		IRWLock
{
	public static IRWLock	create()
							{ return RWLock.create(); }
	
	public abstract void	forReading() throws APIException;
	public abstract void	forWriting() throws APIException;

	public abstract void	release() throws APIException;
	
	public static final IRWLock	NO_OP =
									new IRWLock()
									{
										public void forReading() throws APIException {}
										public void forWriting() throws APIException {}
										public void release() throws APIException {}
									};
}
