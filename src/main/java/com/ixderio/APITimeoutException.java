package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

/**
 * APITimeoutException indicates that a method or operation has timed out.
 */
public class APITimeoutException extends APIException {
	public APITimeoutException(long timeout) {
		super(ApplicationMessages.TIMEOUT_ERROR, new Long(timeout));
	}

	/**
	 * Acquire the lock of an object and then wait for the specified amount of
	 * time.
	 * 
	 * @param lock
	 *            must not be null.
	 * @param timeout
	 *            must be &gt;= 0
	 * @exception InterruptedException
	 *      , APITimeoutException
	 */
	public static void wait(Object lock, long timeout) throws InterruptedException, APITimeoutException {
		assert timeout >= 0 : "If you want to wait infinitely, call Object.wait(long) directly";
		long finishTime = System.currentTimeMillis() + timeout;
		synchronized (lock) {
			lock.wait(timeout + 50); // allow 50ms of latitude
		}
		if (System.currentTimeMillis() >= finishTime) {
			throw new APITimeoutException(timeout);
		}
	}

	/**
	 * Acquire the lock of an object and then wait for the specified amount of
	 * time. Same as wait(Object,long) but wrap InterruptedException into
	 * APIException
	 * 
	 * @param lock
	 *            must not be null.
	 * @param timeout
	 *            must be &gt;= 0
	 * @exception APIException
	 *      , APITimeoutException
	 */
	public static void apiWait(Object lock, long timeout) throws APIException, APITimeoutException {
		assert timeout >= 0 : "If you want to wait infinitely, call Object.wait(long) directly";
		long finishTime = System.currentTimeMillis() + timeout;

		synchronized (lock) {
			try {
				lock.wait(timeout + 50); // allow 50ms of latitude
			}
			catch (InterruptedException ex) {
				throw new APIException(ex, ApplicationMessages.INTERRUPTED_EX);
			}
		}
		if (System.currentTimeMillis() >= finishTime) {
			throw new APITimeoutException(timeout);
		}
	}
}
