package com.ixderio;

public class FixedRateThread extends LoopingThread
{
	protected long						itsFixedRate;
	protected long						itsTimeout;
	protected Object					itsTimeoutMonitor;

	/**
	 * Construct a new fixed rate thread.
	 *
	 * @param	theFixedRate							The rate at which to run the thread (in milliseconds).
	 * @exception	RuntimeException					If fixed rate is not greater than zero
	 */
	public FixedRateThread(String anId, long theFixedRate, Runnable aTask)
	{
		super(aTask, anId);
		// A zero rate would make Object.wait block with no timeout, and a negative one makes wait
		// throw.
		if(theFixedRate <= 0) throw new RuntimeException("Fixed rate must greater than zero");
		itsFixedRate = theFixedRate;
		itsTimeout = theFixedRate;
		itsTimeoutMonitor = new Object();
	}

	/**
	 * Construct a new fixed rate thread.
	 *
	 * @param	theFixedRate							The rate at which to run the thread (in milliseconds).
	 * @exception	RuntimeException					If fixed rate is not greater than zero
	 */
	public FixedRateThread(ThreadGroup aThreadGroup, String anId, long theFixedRate, Runnable aTask)
	{
		super(aThreadGroup, aTask, anId);
		if(theFixedRate <= 0) throw new RuntimeException("Fixed rate must greater than zero");
		itsFixedRate = theFixedRate;
		itsTimeout = theFixedRate;
		itsTimeoutMonitor = new Object();
	}

	/**
	 * Set a new fixed rate time.
	 * If the rate is decreased, the waiting thread is woken up immediately.
	 *
	 * @param	theFixedRate						Amount of time (in milliseconds) between condition verifications.
	 * @exception	RuntimeException					If fixed rate is not greater than zero
	 */
	public void setFixedRate(long theFixedRate)
	{
		if(theFixedRate <= 0) throw new RuntimeException("Fixed rate must greater than zero");
		synchronized(itsTimeoutMonitor)
		{
			// Only a decrease wakes the waiter, which then runs the task at once. An increase
			// applies after the current wait ends.
			boolean aWasDecreased = itsFixedRate > theFixedRate;

			itsFixedRate = theFixedRate;
			itsTimeout = theFixedRate;

			if(aWasDecreased)
				itsTimeoutMonitor.notifyAll();
		}
	}

	/** Get the current fixed rate. */
	public long getFixedRate()
	{ return itsFixedRate; /* itsTimeout might not be correct */ }

	@Override
	protected void shutdownNotification()
	{ synchronized(itsTimeoutMonitor) {itsTimeoutMonitor.notifyAll();} }

	@Override
	final protected boolean doLoop()
	{
		synchronized(itsTimeoutMonitor)
		{
			// An interrupt or notify ends the wait early, and the task then runs immediately.
			try{itsTimeoutMonitor.wait(itsTimeout);}
			catch(InterruptedException ignore) {}
		}

		long aStart = Clock.getCounter();
		try{return _doLoop();}
		finally
		{
			// The next wait is the rate minus task time: rate 1000 and task 300 give 700. An
			// overrun sets 1, never 0, which would wait forever.
			long aElapsed = Clock.elapsed(aStart, Clock.MILLIS);
			synchronized(itsTimeoutMonitor)
			{
				long aRate = itsFixedRate;
				if(aElapsed >= aRate)
					itsTimeout = 1;
				else
					itsTimeout = aRate - aElapsed;
			}
		}
	}

	protected boolean					_doLoop()
	{ return super.doLoop(); }
}
