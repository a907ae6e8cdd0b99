package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APISession;
import com.ixderio.APISessionHandlerFactory;
import com.ixderio.catalog.CfgmgrMessages;

/**
*	The ConfigMgrCacheSession class specializes the APISessionHandlerFactory to create instances
*	of objects which are ConfigTasks. This factory returns instances of ConfigMgrCacheProxy objects,
*	which in turn, dispatch all method calls to underlying ConfigTasks.
*/	
public class ConfigMgrCacheSession
	implements APISessionHandlerFactory
{
	/**
	*	Constructor
	*/
	public ConfigMgrCacheSession(APISessionHandlerFactory a_session) throws APIException
	{
		itsSession = a_session;
	}
	
	/**
	*	Closes this session and the underlying factory
	*/
	public void close() throws APIException
	{
		itsSession.close();
		// After close, this factory cannot create objects again.
		itsSession = null;
	}
	
	/**
	*	Create an instance of the specified APIObject, wrapped in a ConfigMgrCacheProxy.
	*	If the APIObject is not a ConfigTask, we throw an exception.
	*/
	public synchronized Object create(APISession aFacade, Class<?> aClass) throws APIException
	{
		// The class is checked before the underlying object is created, so a rejected class never
		// gets a target.
		if (!IConfigTask.class.isAssignableFrom(aClass))
		{
			Object[] args = { aClass.getName() };
			throw new APIException(CfgmgrMessages.kCacheProxyFailed, args);
		}
		
		Object target = itsSession.create(aFacade, aClass);
					
		return new ConfigMgrCacheProxy(target);
	}
	
	//
	// Attribute...
	//
	
	private APISessionHandlerFactory itsSession;
}
