package com.ixderio;

import com.ixderio.util.Job;

/** APISessionHandlerFactory logic that checks the call context for an
 * {@link AsyncHandler} of an asynchronous invocation and executes it in a thread
 * pool. The invocation may potentially return null as return value.
 */
public final class AsyncCallSession implements APISessionHandlerFactory
{
	private APISessionHandlerFactory itsNextSession;

	/** Constructs a session-handler over another session-handler factory. */
	public AsyncCallSession(APISessionHandlerFactory next)
	{
		itsNextSession = next;
	}

	/**
	 * Every handler from the next factory is wrapped, so each call passes through the asynchronous
	 * check in Proxy.
	 */
	public Object create(APISession session, Class<?> interf)
		throws APIException
	{
		Object next = itsNextSession.create(session, interf);
		return new Proxy(next);
	}

	/**
	 * Closes the next factory and then drops it, so create cannot be used after this.
	 */
	public void close() throws APIException
	{
		itsNextSession.close();
		itsNextSession = null;
	}

	/** Method call proxy. */
	private static class Proxy implements APISessionHandler
	{
		private Object itsNextObject;

		private Proxy(Object next)
		{
			itsNextObject = next;
		}

		/**
		 * When an async handler is present, the caller always gets null and the real result goes
		 * to the handler.
		 */
		public Object invoke(APISessionHandler.Context context)
			throws Throwable
		{
			// First, get the async handler from the call context.
			CallContext callCtx = context.getCallContext();
			if(callCtx == null)
				// No call context: just return a synchronous invocation.
				return context.invokeNext(itsNextObject);
			AsyncHandler asyncHandler = callCtx.getAsyncHandler();
			if (asyncHandler == null)
			{
				// No async handler: that's allowed, just invoke synchronously.
				return context.invokeNext(itsNextObject);
			}
			else
			{
				// Launch next object invocation in the async handler's thread
				// pool.
				asyncHandler.executeJob(new BackgroundProxy(asyncHandler,
					context, itsNextObject));
				// Return null; it's up to async handler to process the
				// callback.
				return null;
			}
		}
	}

	/** Background execution of a proxy. */
	private static class BackgroundProxy extends Job
	{
		private AsyncHandler itsAsyncHandler;
		private APISessionHandler.Context itsContext;
		private Object itsNextObject;

		/**
		 * Set when run starts so cancel can interrupt it. Before that, cancel does nothing.
		 */
		private Thread itsThread;

		private BackgroundProxy(AsyncHandler handler,
			APISessionHandler.Context context, Object next)
		{
			itsAsyncHandler = handler;
			itsContext = context;
			itsNextObject = next;
		}

		@Override
		public void cancel()
		{
			// Read once so the null check and the interrupt see the same thread.
			Thread thread = itsThread;
			if (thread != null)
				thread.interrupt();
		}

		@Override
		public void run()
		{
			// Execute wrapped call synchronously
			AsyncHandler asyncHandler = itsAsyncHandler;
			Object ret;
			// Any failure is reported through reportException and ends the job with no reply. The
			// reply is only considered after a normal return.
			try
			{
				itsThread = Thread.currentThread();
				ret = itsContext.invokeNext(itsNextObject);
			}
			catch (APIException e)
			{
				asyncHandler.reportException(e);
				return;
			}
			catch (Throwable t)
			{
				// Report any other failure to the handler instead of letting
				// it escape into the thread pool.
				asyncHandler.reportException(t);
				return;
			}
			// The asynchronous handler decides whether it needs the return
			// value.
			if(asyncHandler.getMustCallAcceptReply())
				asyncHandler.acceptReply(ret);
		}
	}
}
