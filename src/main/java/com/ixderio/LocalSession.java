package com.ixderio;

import com.ixderio.catalog.ApiMessages;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class LocalSession
	implements APISessionHandlerFactory
{

	/*
	 * Protected static members
	 */
	
	private static HashMap itsSingletons = new HashMap();
	
	/*
	 * Data members
	 */
	
	private APICredential itsCredential;
	private String itsPackageName;
	
	public LocalSession(String location, APICredential credential)
	{
		itsCredential = credential;
		AccessControlState.setUserCred(credential);
		
		int index = location.indexOf("://");
		if (index >= 0)
		{
			itsPackageName = location.substring(index+3).trim();
			if (itsPackageName.length() == 0)
				itsPackageName = null;
		}
	}
	
	// Implements APISesionHandlerFactory
	
	public void close()
		throws APIException
	{
		// Nothing to do here!
	}

	// Implements APISessionHandlerFactory
	
	public Object create(APISession session, Class<?> clazz)
		throws APIException
	{
		String name = clazz.getName();
		String pkg = clazz.getPackage().getName();
		
		// The +1+1 skips the dot and the first character of the simple name. For example,
		// com.ixderio.IFoo maps to "Foo". The class must be in a named package.
		String shortName = name.substring(pkg.length()+1+1);
		
		if (itsPackageName != null)
			pkg = itsPackageName;
		String implClass = pkg +"." +shortName;
		
		return createImplObject(implClass);
	}
	
	/*
	 * Protected methods
	 */
	
	protected Object createImplObject(String implClass)
		throws APIException
	{
		try
		{
			Class clazz = Class.forName(implClass);
			return createImplObject(clazz);
		}
		catch (Throwable e)
		{
			// This carries over whether the cause was already logged.
			APIException ex = new APIException(e, ApiMessages.kFactoryCreateFailed);
			ex.wasLogged(e instanceof APIException && ((APIException)e).wasLogged());
			throw ex;
		}
	}
	
	protected Object createImplObject(Class clazz)
		throws APIException
	{
		// Check if implementation creates singletons
		
		if (ISingleton.class.isAssignableFrom(clazz))
		{
			// The map is static, so the first session to request the class builds it with its own
			// credential. Every later session gets that same instance.
			synchronized (itsSingletons)
			{
				Object object = itsSingletons.get(clazz);
				if (object == null)
				{
					object = createImplObjectEx(clazz);
					itsSingletons.put(clazz, object);
				}
				return object;
			}
		}
		else
		{
			return createImplObjectEx(clazz);
		}
	}

	protected Object createImplObjectEx(Class clazz)
		throws APIException
	{
		try
		{
			// Try constructor with argument
			
			try
			{
				// The constructor taking an APICredential is preferred. The no-argument
				// constructor is used only when that one does not exist.
				Class[] sig = { APICredential.class };
				Constructor ctor = clazz.getDeclaredConstructor(sig);
				Object[] args = { itsCredential };
				return ctor.newInstance(args);
			}
			catch (NoSuchMethodException e)
			{
				// Try constructor with no arguments
				
				return clazz.newInstance();
			}
		}
		catch (Throwable e)
		{
			// If unwrapping yields an APIException, it is rethrown as is; anything else is
			// wrapped.
			e = APIException._unwrap(e);
			if (e instanceof APIException)
				throw (APIException)e;
			
			throw new APIException(e, ApiMessages.kFactoryCreateFailed);
		}
	}

}
