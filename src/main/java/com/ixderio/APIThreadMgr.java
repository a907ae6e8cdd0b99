package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * APIThread needs to be register into APIThreadMgr when a new thread is started
 * and should be removed when they are stopped. The thread group manager can
 * signal all threads to exit or wait for all threads to exit.
 * <ul>
 * <li>If the application keep a active list of threads, it can use
 * APIThreadMgr.add and APIThreadMgr.remove to manage the list.</li>
 * </ul>
 */
public class APIThreadMgr {
	private static List<APIThread> itsThreads = new ArrayList<APIThread>();

	/**
	 * Signal every APIThread to shutdown. A specific shutdown sequence can be
	 * implemented by overriding APIThread.shutdownNotification().
	 * 
	 * @param waitForExit
	 *            set true to wait for exit. The timeout is infinity.
	 */
	public static void shutdown(boolean waitForExit) {
		shutdown(getAllThreads(), waitForExit);
	}

	/**
	 * Signal an array of APIThread to shutdown. A specific shutdown sequence can
	 * be implemented by overriding APIThread.shutdownNotification().
	 * 
	 * @param waitForExit
	 *            set true to wait for exit. The timeout is infinity.
	 */
	public static void shutdown(APIThread[] threads, boolean waitForExit) {
		if (threads == null)
			return;
		int size = threads.length;
		for (int index = 0; index < size; ++index) {
			if (threads[index] != null) {
				try {
					threads[index].shutdown(false);
				}
				catch (Throwable ex) {
					Log.log(ApplicationMessages.EXCEPTION, ex);
				}
			}
		}
		if (waitForExit) {
			waitForShutdown(threads, -1);
		}
	}

	/**
	 * Wait for all threads to exit.
	 * 
	 * @param timeout
	 *            specify the number of milliseconds to wait. 0 means no wait
	 *            (just check) -1 means wait forever
	 * @return true if a thread is alive
	 */
	public static boolean waitForShutdown(long timeout) {
		return waitForShutdown(getAllThreads(), timeout);
	}

	/**
	 * Wait an array threads to exit.
	 * 
	 * @param timeout
	 *            specify the number of milliseconds to wait. 0 means no wait
	 *            (just check) -1 means wait forever
	 * @return true if a thread is alive
	 */
	public static boolean waitForShutdown(APIThread[] threads, long timeout) {
		if (threads == null)
			return false;
		long finishTime = System.currentTimeMillis() + timeout;
		int size = threads.length;
		for (int index = 0; index < size; ++index) {
			if (threads[index] != null) {
				if (timeout == 0) {
					try {
						if (threads[index].waitForShutdown(0)) {
							return true;
						}
					}
					catch (Throwable ex) {
						Log.log(ApplicationMessages.EXCEPTION, ex);
					}
				}
				else if (timeout < 0) {
					try {
						threads[index].waitForShutdown(-1);
					}
					catch (Throwable ex) {
						Log.log(ApplicationMessages.EXCEPTION, ex);
					}
				}
				else {
					try {
						long now = System.currentTimeMillis();
						if (now >= finishTime) {
							return true;
						}
						else {
							if (threads[index].waitForShutdown(finishTime - now)) {
								return true;
							}
						}
					}
					catch (Throwable ex) {
						Log.log(ApplicationMessages.EXCEPTION, ex);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Interrupt every APIThread
	 */
	public static void interrupt() {
		APIThread[] threads = getAllThreads();
		if (threads == null)
			return;
		int size = threads.length;
		for (int index = 0; index < size; ++index) {
			if (threads[index] != null) {
				try {
					threads[index].interrupt();
				}
				catch (Throwable ex) {
					Log.log(ApplicationMessages.EXCEPTION, ex);
				}
			}
		}
	}

	/**
	 * Explicitly add a running APIThread into the manager. Do not use it
	 * directly. Leave it to run since APIThread automatically register itself
	 * with the maanger.
	 */
	public static void add(APIThread thread) {
		synchronized (itsThreads) {
			itsThreads.add(thread);
		}
	}

	/**
	 * Explicitly remove an APIThread from the manager. Do not use it directly.
	 * Leave it to run since APIThread automatically remove itself from the the
	 * maanger.
	 */
	public static void remove(APIThread thread) {
		synchronized (itsThreads) {
			itsThreads.remove(thread);
		}
	}

	/**
	 * Return a copy of the current list of threads.
	 */
	public static APIThread[] getAllThreads() {
		synchronized (itsThreads) {
			APIThread[] out = new APIThread[itsThreads.size()];
			itsThreads.toArray(out);
			return out;
		}
	}

	/**
	 * @return true unless the system property
	 *         com.ixderio.APIThreadMgr.noFinalCleanup is set to true
	 */
	public static boolean fullCleanup() {
		return !Boolean.getBoolean("com.ixderio.APIThreadMgr.noFinalCleanup");
	}
}
