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
		APICredential aCallerCred = AccessControlState.getUserCred();
		try {
			AccessControlState.setUserCred(itsUserCred);
			return ctx.invokeNext(itsDelegate);
		}
		finally {
			// Restore the caller's credential, so a call nested in another proxied call hands
			// it back. Must be last in case of exceptions
			AccessControlState.setUserCred(aCallerCred);
		}
	}
}
