/*
 * Checks that an access-controlled proxy nested inside another sees its own credential during its
 * call, that the outer credential is back once the inner call returns, and that no credential is
 * left on the thread after the outer call ends.
 */
package com.ixderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The credential that an access-controlled proxy sets for the length of a call.
 */
public class AccessControlProxyTest
{
	private interface Target
	{
		Object call() throws Throwable;
	}

	/** A call that reaches its target through invokeNext. */
	private static APISessionHandler.Context call(final Target theTarget)
	{
		// A minimal call context in which only invokeNext does work: it runs the target, so the
		// target runs while the proxy's credential is in place.
		return new APISessionHandler.Context()
		{
			public Object[] getArgs() { return null; }
			public boolean isOneway() { return false; }
			public Method getMethod() { return null; }
			public String getMethodName() { return "call"; }
			public Object getFacade() { return null; }
			public CallContext getCallContext() { return null; }
			public Object invokeNext(Object target) throws Throwable { return theTarget.call(); }
		};
	}

	@Test
	public void aNestedCallHandsTheOuterCredentialBack() throws Throwable
	{
		APICredential anOuter = new APICredential("outer", null);
		final AccessControlProxy anInner = new AccessControlProxy(null, new APICredential("inner", null));
		final APICredential[] theSeen = new APICredential[2];
		new AccessControlProxy(null, anOuter).invoke(call(() -> {
			// The inner call returns the credential the per-thread state holds during it, which
			// must be the inner one.
			theSeen[0] = (APICredential) anInner.invoke(call(AccessControlState::getUserCred));
			theSeen[1] = AccessControlState.getUserCred();
			return null;
		}));
		assertEquals("inner", theSeen[0].getUser());
		assertSame(anOuter, theSeen[1]);
		// Once the outermost call has returned, the thread has no credential left.
		assertNull(AccessControlState.getUserCred());
	}
}
