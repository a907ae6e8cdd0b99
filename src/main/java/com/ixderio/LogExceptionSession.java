/*
 * Wraps another session handler factory so that exceptions from creating or calling an API are
 * logged once before they reach the caller. create asks the next factory for the API object and
 * wraps it in a Proxy, which forwards each call through the invocation context and, on a throw,
 * logs and rethrows the same throwable. A per-thread flag lets callers turn off logging of
 * APIExceptions in the Proxy.
 */
package com.ixderio;

import com.ixderio.catalog.ApiMessages;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Util;

/**
 * LogExceptionSession automatically logs each exception that occurs during
 * an APIDK invocation before it is thrown back to the client.
 */

public class LogExceptionSession implements APISessionHandlerFactory {

	private APISessionHandlerFactory itsSession;

	public LogExceptionSession(APISessionHandlerFactory next) {
		itsSession = next;
	}
	
	public final void close() throws APIException {
		itsSession.close();
		itsSession = null;
	}

	public final Object create(APISession session, Class<?> iface)
			throws APIException {
		try {
			Object api = itsSession.create(session, iface);
			return new Proxy(api);
		} catch (Throwable ex) {
			APIException apiEx = new APIException(ex,
					ApiMessages.kFactoryCreateFailed);
			// The wrapper takes the logged flag from an APIException cause, so an error already
			// logged deeper down is not logged a second time.
			apiEx.wasLogged(ex instanceof APIException
					&& ((APIException) ex).wasLogged());
			if (!apiEx.wasLogged()) {
				Log.log(ApplicationMessages.EXCEPTION, apiEx);
				apiEx.wasLogged(true);
			}
			throw apiEx;
		}
	}

	private static ThreadLocal itsSkipLoggingException = new ThreadLocal();

	public static Boolean getSkipLoggingException() {
		return (Boolean) itsSkipLoggingException.get();
	}

	public static Boolean setSkipLoggingException(
				Boolean value) {
		Boolean current = getSkipLoggingException();
		itsSkipLoggingException.set(value);
		return current;
	}

	private static class Proxy implements APISessionHandler {

		private Object itsDelegate;

		public Proxy(Object delegate) {
			itsDelegate = delegate;
		}

		public Object invoke(Context ctx) throws Throwable {
			try {
				return ctx.invokeNext(itsDelegate);
			} catch (Throwable ex) {
				_checkAndLog(ex);
				throw ex;
			}
		}

		protected void _checkAndLog(Throwable t) {
			t = APIException._unwrap(t);
			if (t instanceof APIException) {
				APIException ex = (APIException) t;
				// APIExceptions are logged only once and only when the thread's skip flag isn't
				// set; any other throwable is logged on every pass, whatever the flag says.
				if (!ex.itWasLogged
						&& !Util
								.booleanValue(LogExceptionSession.getSkipLoggingException())) {
					Log.log(ex);
					ex.itWasLogged = true;
				}
			} else {
				Log.log(ApplicationMessages.API_EX, t);
			}
		}
	}
}
