/*
 * Serves as the remote session object. create asks the wrapped factory for an object of the
 * requested type and returns it directly, or wraps an APISessionHandler in a proxy whose calls run
 * through Handler. For each proxied call, Handler builds a Context exposing the method, arguments
 * and facade. The handler may forward that context along a chain through invokeNext until the
 * target is called reflectively. Exceptions coming back are matched against the method's declared
 * throws list before being rethrown.
 */
package com.ixderio;

import com.ixderio.catalog.ApiMessages;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class APISessionFacade extends RMIUnicastRemoteObject implements APISession {
	private APISessionHandlerFactory itsSession;

	APISessionFacade(APISessionHandlerFactory session) {
		itsSession = session;
	}

	public <T> T create(Class<T> t) throws APIException {
		Object obj = itsSession.create(this, t);
		// Objects already implementing t need no proxy. Any other result is cast to
		// APISessionHandler, so a result that is neither fails here with ClassCastException.
		if (t.isAssignableFrom(obj.getClass())) {
			return (T)obj;
		}
		else {
			return Proxy.newInstance(new Handler((APISessionHandler) obj, t), t);
		}
	}

	public void close() throws APIException {
		itsSession.close();
		itsSession = null;
	}

	static class Handler implements InvocationHandler, Serializable {
		private APISessionHandler itsHandler;

		public Handler(APISessionHandler handler, Class<?> t) {
			itsHandler = handler;
		}

		public final Object invoke(final Object facade, final Method method, final Object[] args) throws Throwable {
			APISessionHandler.Context ctx = new APISessionHandler.Context() {

				public Object[] getArgs() {
					return args;
				}

				public CallContext getCallContext() {
					// the first argument is the CallContext if it is one,
					// otherwise return null
					if (args == null) {
						return null;
					}
					else if (args.length == 0) {
						return null;
					}
					else {
						Object arg = args[0];
						if (arg instanceof CallContext) {
							return (CallContext)arg;
						}
						else {
							return null;
						}
					}
				}

				public boolean isOneway() {
					return APIFactory.isOneway(method);
				}

				public Method getMethod() {
					return method;
				}

				public String getMethodName() {
					return method.getName();
				}

				public Object getFacade() {
					return facade;
				}

				// Chained handlers get this same context, so every handler in the chain sees one
				// method, argument array and facade. A plain target is invoked reflectively, and
				// its wrapped exception is unwrapped.
				public Object invokeNext(Object delegate) throws Throwable {
					if (delegate instanceof APISessionHandler) {
						return ((APISessionHandler) delegate).invoke(this);
					}
					else {
						try {
							return method.invoke(delegate, args);
						}
						catch (InvocationTargetException ex) {
							throw APIException._unwrapException(ex);
						}
					}
				}
			};

			try {
				return itsHandler.invoke(ctx);
			}
			catch (InvocationTargetException ex) {
				throw unwrap(method, APIException._unwrapException(ex));
			}
			catch (Exception ex) {
				throw unwrap(method, ex);
			}
		}

		/**
		 * Suppose a method declares only APIException. An IOException, or even an undeclared
		 * RuntimeException, is then wrapped as UNDECLARED_THROWABLE. A method that declares
		 * nothing assignable from APIException gets the original back.
		 */
		private Throwable unwrap(Method method, Throwable ex) {
			// Compare the exception to the exceptions declared by the method.
			// An undeclared one is wrapped into an APIException if the method declares APIException.
			Class[] thrownExp = method.getExceptionTypes();
			boolean isAPIException = false;
			Class exceptionType = ex.getClass();
			int size = BaseUtil.length(thrownExp);
			for (int i = 0; i < size; ++i) {
				Class type = thrownExp[i];
				if (type.isAssignableFrom(exceptionType)) {
					return ex;
				}
				else if (type.isAssignableFrom(APIException.class)) {
					isAPIException = true;
				}
			}

			if (isAPIException) {
				// current exception not declared in the throw list.
				return new APIException(ex, ApiMessages.UNDECLARED_THROWABLE);
			}
			else {
				return ex;
			}
		}
	}
}
