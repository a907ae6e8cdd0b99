package com.ixderio;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;

// Wrapper class to make SOAPFramework elements compatible with RMI.

public class RMIProxy extends RMIUnicastRemoteObject
    implements Remote, Serializable, InvocationHandler
{
    /**
     * Every call on a proxy built with this handler is forwarded to this object.
     */
    Object itsDelegate = null;

    public RMIProxy(Object delegate)
        throws APIException
    {
        itsDelegate = delegate;
    }

    /**
     * Dispatches an invocation resulting from a method invocation on a proxy
     * instance on which this invocation handler is set, to this delegate.
     * All methods end up here, and are redirected to the front-end method
     * that was the target of the method call.
     *
     * @param proxy  The proxy instance that the method was invoked upon.
     * @param method The <code>Method</code> object identifying the
     *               method to invoke.
     * @param args   An array of objects containing the values of the
     *               arguments passed in the method invocation on the object.
     * @return The returned value of the method, or the exception thrown.
     * @throws java.lang.Throwable Any exception thrown by the called method or by this delegate.
     */
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        try {
            // A null args array, as passed for no-argument methods, is accepted by Method.invoke.
            return method.invoke(itsDelegate, args);
        }
        catch(InvocationTargetException ex) {
            // The reflection wrapper is handed to APIException._unwrapException, and whatever it
            // returns is thrown to the proxy's caller.
            throw APIException._unwrapException(ex);
        }
    }
}
