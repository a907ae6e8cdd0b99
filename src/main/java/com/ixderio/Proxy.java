/*
 * Creates a JDK dynamic proxy that routes every call to the given handler. If the given type is an
 * interface, the proxy implements that type; otherwise it implements the interfaces the class
 * declares directly, because getInterfaces does not include inherited ones.
 */
package com.ixderio;

import java.lang.reflect.InvocationHandler;

/**
 * Helper class for creating dynamic proxies.
 */
public class Proxy
{
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(InvocationHandler handler, Class<T> interfaceClass)
	{
		Class<?>[] interfaces;
		if (interfaceClass.isInterface()) {
			interfaces = new Class[] {interfaceClass};
		} else {
			interfaces = interfaceClass.getInterfaces();
		}
		return (T) java.lang.reflect.Proxy.newProxyInstance(interfaceClass.getClassLoader(), interfaces, handler);
	}
}
