package com.ixderio.notifications;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

/**
 * Sends notifications to the consumer programs, when enabled with the system property
 * com.ixderio.notifications.enabled. The consumers are other programs: a producer made here
 * has none connected, so it hands each notification to the debug log, and its calls return
 * null.
 */
public final class NotificationProducer
{
	private static final List<IConnectionCallback> itsCallbacks = new ArrayList<IConnectionCallback>();

	private NotificationProducer() {}

	public static boolean isEnabled()
	{
		return Boolean.getBoolean("com.ixderio.notifications.enabled");
	}

	/**
	 * @return a producer that implements the given interface.
	 */
	public static Object create(Class<?> theInterface)
	{
		return Proxy.newProxyInstance(theInterface.getClassLoader(), new Class<?>[] { theInterface }, new InvocationHandler()
		{
			public Object invoke(Object theProxy, Method theMethod, Object[] theArgs)
			{
				Log.debug(ApplicationMessages.CATALOG, "Notification ", theMethod.getName(), " ", (theArgs == null) ? "" : Arrays.asList(theArgs).toString());
				return null;
			}
		});
	}

	/**
	 * Registers a callback told when consumers connect and go away.
	 */
	public static synchronized void register(IConnectionCallback theCallback)
	{
		itsCallbacks.add(theCallback);
	}
}
