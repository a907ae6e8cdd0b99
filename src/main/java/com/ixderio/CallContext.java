package com.ixderio;

/**
 * Passed as the first argument of a task method call, it carries what the session chain needs
 * for that call: the handler of an asynchronous call (see AsyncCallSession).
 */
public class CallContext
{
	private AsyncHandler itsAsyncHandler;

	/**
	 * @param theAsyncHandler the handler that gets the reply, or null for a synchronous call.
	 */
	public CallContext(AsyncHandler theAsyncHandler)
	{
		itsAsyncHandler = theAsyncHandler;
	}

	public AsyncHandler getAsyncHandler()
	{
		return itsAsyncHandler;
	}
}
