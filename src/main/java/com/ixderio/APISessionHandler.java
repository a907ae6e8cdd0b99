package com.ixderio;

import java.lang.reflect.Method;

public interface APISessionHandler {
	public interface Context {
		public Object[] getArgs();

		public boolean isOneway();

		public Method getMethod();

		public String getMethodName();

		public Object getFacade();

		public CallContext getCallContext();

		public Object invokeNext(Object target) throws Throwable;
	}

	/**
	 * Handle a method call. Call ctx.invokeNext(target) to go to the next
	 * invocation handler or to the target object.
	 * 
	 * @param ctx
	 *            the context of the call. Do not alter this object.
	 * @return the result must match the return type of the actual method.
	 * @exception Throwable
	 *                any exception that the method can throw.
	 */
	public Object invoke(Context ctx) throws Throwable;
}
