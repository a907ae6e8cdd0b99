package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

/**
 * Looping thread utility class template.
 * <p>
 * Calls {@link #doLoop()} repeatedly until it returns false or the thread
 * must shut down.
 */
public class LoopingThread extends APIThread {

	private Runnable itsLoopingTarget;

	public LoopingThread(String name) {
		this(GROUP, null, name);
	}

	public LoopingThread(ThreadGroup group, String name) {
		this(group, null, name);
	}

	public LoopingThread(Runnable target, String name) {
		this(GROUP, target, name);
	}

	public LoopingThread(ThreadGroup group, Runnable target, String name) {
		// The target is kept here rather than passed to the superclass, so it runs only through
		// doLoop.
		super(group, null, name);
		itsLoopingTarget = target;
	}

	@Override
	protected final void doRun() {
		// mustShutdown is checked before every iteration. An exception is logged and the loop
		// continues.
		while (!mustShutdown()) {
			try {
				if (!doLoop()) {
					return;
				}
			} catch (Throwable th) {
				Log.log(ApplicationMessages.EXCEPTION, th);
			}
		}
	}

	protected boolean doLoop() {
		if (itsLoopingTarget != null) {
			itsLoopingTarget.run();
		}
		// With no target and no override, this returns at once, so doRun keeps looping until
		// mustShutdown is true.
		return true; // returns true to keep looping
	}
}
