/*
 * Runs queued Runnable callbacks one at a time on its own looping thread. Callers hand work to
 * put, which adds it to the shared queue; each doLoop pass takes one item and runs it. Shutdown
 * shuts down that queue.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIThread;
import com.ixderio.Log;
import com.ixderio.LoopingThread;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.SimpleQueue;

class CallbackThread extends LoopingThread {
	/**
	 * Every callback thread joins this one group, nested under APIThread.GROUP.
	 */
	static final ThreadGroup POOL_GROUP = new ThreadGroup(APIThread.GROUP, "Config Mgr Callbacks");

	private final SimpleQueue itsCallbackQueue = new SimpleQueue();

	CallbackThread(String aName) { // @@ CallbackThread M
		super(POOL_GROUP, aName);
	}
	
	void put(Runnable aRec) throws APIException { // @@ CallbackThread.put M
		try {
			itsCallbackQueue.put(aRec);
		} catch (InterruptedException exc) {
			// An interrupt while enqueueing surfaces as APIException, and the item is not queued.
			throw new APIException(exc, ApplicationMessages.INTERRUPTED_EX);
		}
	}

	//---------------------------------------------------------------------------------------
	protected boolean doLoop() { // @@ CallbackThread.doLoop M
		try {
			Runnable aRec = (Runnable) itsCallbackQueue.get();
			// A null item from the queue is skipped.
			if (aRec != null) {
				aRec.run();
			}
		} catch (Throwable wr) {
			// Catching Throwable keeps one failing item from ending the loop.
			Log.log(ApplicationMessages.EXCEPTION, wr);
		}
		return true;
	}

	protected void shutdownNotification() { // @@ CallbackThread.shutdownNotification M
		try {
			itsCallbackQueue.shutdown();
		} catch (Throwable wr) {
			Log.log(ApplicationMessages.EXCEPTION, wr);
		}
	}
}
