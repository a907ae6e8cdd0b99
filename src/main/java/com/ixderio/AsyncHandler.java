package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Job;
import com.ixderio.util.ThreadPool;

/** Handler for asynchronous reply invocation.
 */
public abstract class AsyncHandler
{
	private ThreadPool itsThreadPool;
	private Runnable itsDisposeLogic;
	// Whether dispose() has already been called.
	private boolean itIsDisposed;
	// Indicates to the asynchronous call infrastructure whether it
	// must call acceptReply() or not. Default: yes (
	// default behavior consistent with synchronous invocation).
	private boolean itMustCallAcceptReply = true;

	protected AsyncHandler() {}

	/**
	 * Runs on the pool given to setThreadPool, or on the shared default pool when none was set.
	 */
	public void executeJob(Job task)
		throws InterruptedException
	{
		getThreadPool().run(task);
	}

	public void setThreadPool(ThreadPool pool)
	{
		itsThreadPool = pool;
	}

	public abstract void acceptReply(Object response);

	public void acceptException(Throwable exception)
	{
		acceptException(new APIException(exception, ApplicationMessages.EXCEPTION));
	}

	public abstract void acceptException(APIException exception);

	/**
	 * An APIException is passed on as is, and anything else is first wrapped with the EXCEPTION
	 * message.
	 */
	public final void reportException(Throwable e)
	{
		if (e instanceof APIException)
			acceptException((APIException) e);
		else
			acceptException(e);
	}

	// Allocation of this local class can be delayed
	private static class ThreadPoolLazyInitializer
	{
		/**
		 * This holder class means the shared pool is created and started on the first
		 * getDefaultThreadPool call, not when AsyncHandler loads.
		 */
		private static ThreadPool SINGLETON = ThreadPool
			.getStartedInstance("Asynchronous calls");
	}

	protected ThreadPool getThreadPool()
	{
		if (itsThreadPool == null)
			return getDefaultThreadPool();
		else
			return itsThreadPool;
	}

	protected static ThreadPool getDefaultThreadPool()
	{
		return ThreadPoolLazyInitializer.SINGLETON;
	}

	/**
	 * The logic runs at most once, even if dispose is called again.
	 */
	public final void dispose()
	{
		synchronized (this)
		{
			if (itsDisposeLogic != null)
			{
				itsDisposeLogic.run();
				// Clean up reference otherwise the object will be kept
				itsDisposeLogic = DO_NOTHING;
			}
			itIsDisposed = true;
		}
	}

	/**
	 * Only one logic may be set. If dispose has already run, the logic runs at once on the calling
	 * thread.
	 */
	public final void setDisposeLogic(Runnable logic)
	{
		synchronized (this)
		{
			assert(itsDisposeLogic == null);
			if(itIsDisposed)
			{
				// Already disposed: run the logic now.
				logic.run();
				// Release reference to it because we don't need it any more
				itsDisposeLogic = DO_NOTHING;
			}
			else
			{
				// Run later by dispose()
				itsDisposeLogic = logic;
			}
		}
	}

	// Used internally to know whether the asynchronous call
	// implementation must invoke acceptReply().
	// When it returns false, it is up to client code to call it.
	public final boolean getMustCallAcceptReply()
	{
		return itMustCallAcceptReply;
	}

	// Sets a flag to indicate to the asynchronous implementation
	// whether it must call acceptReply() itself; false means that
	// client code will call it.
	public final void setMustCallAcceptReply(boolean flag)
	{
		itMustCallAcceptReply = flag;
	}

	private static final Runnable DO_NOTHING = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing to do
		}
	};
}
