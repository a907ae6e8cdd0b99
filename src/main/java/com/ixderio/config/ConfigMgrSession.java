package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APISession;
import com.ixderio.APISessionHandlerFactory;
import com.ixderio.RMIUnicastRemoteObject;

/**
*	The ConfigMgrSession class specializes the APISessionHandlerFactory to create instances
*	of objects which are ConfigTasks. This factory returns instances of ConfigMgrProxy objects,
*	which in turn, dispatch all method calls to underlying ConfigTasks.
*/	
public class ConfigMgrSession extends RMIUnicastRemoteObject
	implements APISessionHandlerFactory
{
	/**
	*	Constructor
	*/
	public ConfigMgrSession(APISessionHandlerFactory aSession) throws APIException
	{
		itsSession = aSession;
	}
	
	/**
	*	Closes this session and the underlying factory
	*/
	public void close() throws APIException
	{
		itsSession.close();
		// After close, create can no longer be used.
		itsSession = null;
	}
	
	/**
	*	Create an instance of the specified APIObject, wrapped in a ConfigMgrProxy.
	*/
	public synchronized Object create(APISession aFacade, Class<?> aClass) throws APIException
	{
		Object target = itsSession.create( aFacade, aClass);
					
		// Passing this lets each proxy share the task cached by getConfigTask.
		return new ConfigMgrProxy(target, aFacade, this);
	}
	
	public IConfigTask getConfigTask(APISession aFacade) throws APIException
	{
		// The first task created is kept and returned for every later facade, not only the one
		// that created it.
		synchronized (itsConfigTaskLock)
		{
			IConfigTask lTask = itsConfigTask;
			
			if (lTask == null)
			{
				lTask = aFacade.create(IConfigTask.class);
				itsConfigTask = lTask;
			}
			
			return lTask;
		}
	}
	
	//
	// Attribute...
	//
	
	private IConfigTask itsConfigTask;
	
	private final Object itsConfigTaskLock = new Object();
	
	private APISessionHandlerFactory itsSession;
}
