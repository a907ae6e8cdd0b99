package com.ixderio.config;

import com.ixderio.APISession;
import com.ixderio.APISessionHandler;

class ConfigMgrProxy
	implements APISessionHandler
{
	ConfigMgrProxy(Object aDelegate, APISession aSession, ConfigMgrSession aFactory)
	{
		itsDelegate = aDelegate;
		itsFacade = aSession;
		itsSession = aFactory;
	}
	
	/**
	*	Every method is delegated to the underlying object.
	*/
	public Object invoke(Context aContext) throws Throwable
	{
		Object result = aContext.invokeNext(itsDelegate);

		// We deep traverse the returns to inject the ConfigTask
		
		IConfigTask lConfigTask = itsSession.getConfigTask(itsFacade);
		// Every return value is traversed. The task is looked up on each call, but the factory
		// creates it only once.
		new SetConfigMgrTraversal(lConfigTask).traverse(result);
		
		return result;
	}
	
	//
	// Attributes...
	//
	
	private Object itsDelegate;
	private APISession itsFacade;
	private ConfigMgrSession itsSession;
}
