package com.ixderio;

/**
 * The proxy sets the stored user credential on every incoming method call.
 */
class AccessControlProxy implements APISessionHandler {
	private Object itsDelegate;
	private APICredential itsUserCred;

	AccessControlProxy(Object delegate, APICredential userCred) {
		itsDelegate = delegate;
		itsUserCred = userCred;
	}

	public Object invoke(Context ctx) throws Throwable {
		try {
			AccessControlState.setUserCred(itsUserCred);
			return ctx.invokeNext(itsDelegate);
		}
		finally {
			// be clean. Must be last in case of exceptions
			AccessControlState.setUserCred(null);
		}
	}
}
