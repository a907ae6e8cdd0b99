package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.catalog.ApplicationMessages;

/**
 * A Signal is a way for Threads to communicate events that take place in time. Waiting on
 * a Signal is much like waiting on a Timer, except that if the event has already occurred
 * waiters will not block. A Signal can be in one of two states: blocked or unblocked.
 * A signal starts out blocked.
 */
public final class Signal {
	/**
	 * Once unblocked the signal stays unblocked; nothing resets it.
	 */
	public Signal() {
		itIsUnblocked = false;
	}

	/**
	 * Cause any threads waiting on the signal wake up and return.
	 */
	public void unblock() {
		synchronized (this) {
			itIsUnblocked = true;
			notifyAll();
		}
	}

	/**
	 * Cause the calling thread to wait until the signal is received.
	 */
	public boolean block() throws APIException {
		synchronized (this) {
			if (itIsUnblocked == true)
				return true;

			try {
				wait();
			} catch (InterruptedException e) {
				throw new APIException(e, ApplicationMessages.INTERRUPTED_EX);
			}

			// Returns the flag as found on waking, so false means the wait ended without
			// unblock().
			return itIsUnblocked;
		}
	}

	/**
	 * Cause the calling thread to wait until the signal is received, or until
	 * AT LEAST the specified timeout has elapsed, at which point any threads
	 * currently blocked on the signal wake up.
	 * 
	 * @param timeout
	 *            The max time to wait in milliseconds for the signal to be received.
	 * @return true if received, false otherwise.
	 */
	public boolean block(long timeout) throws APIException {
		synchronized (this) {
			if (itIsUnblocked == true)
				return true;

			// A timeout of 0 waits 50 ms, not forever as Object.wait(0) would. A timeout of 20
			// also waits 50.
			try {
				// a negative timeout waits indefinitely
				if (timeout < 0) {
					wait();
				} else {
					// minimum specified of 50ms
					wait(Math.max(timeout, 50));
				}
			} catch (InterruptedException e) {
				throw new APIException(e, ApplicationMessages.INTERRUPTED_EX);
			}

			return itIsUnblocked;
		}
	}

	private boolean itIsUnblocked;
}
