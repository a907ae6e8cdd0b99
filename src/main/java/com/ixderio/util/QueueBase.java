package com.ixderio.util;

import com.ixderio.IntClass;

/** Extend this class to create a queue data structure.
*/
public abstract class QueueBase implements IQueue {
    protected boolean itIsShutdown;
    protected IntClass itsEmptyWaiters;
    protected int itsEmptyNotifications;

    /** Returns the lock protecting this object (normally this).
     * @return The locking object.
     */
    protected Object getMonitor() {
        return this;
    }

    /** Compares <code>size()</code> to zero.
     * @return True if queue is empty; false otherwise.
     * @see #size
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /** Marks the queue as shut down and wakes up the threads waiting for the empty condition. */
    public synchronized void shutdown() {
        // Shutdown wakes the empty-waiters even when items remain. They then return false.
        synchronized (getMonitor()) {
            itIsShutdown = true;
            wakeEmptyWaiters();
        }
    }

    /** This implementation stuffs the item and blocks until it can */
    public void put(Object item) throws InterruptedException {
        put(item, true);
    }

    /** This implementation will synchronize and call <code>put(item, timeout)</code>.
     * @param item The object queued.
     * @param block True if blocking is enabled; false otherwise.
     * @throws InterruptedException if calling thread is interrupted.
     */
    public synchronized boolean put(Object item, boolean block) throws InterruptedException {
        return put(item, block ? TIMEOUT_BLOCK_FOR_EVER : TIMEOUT_DO_NOT_BLOCK);
    }

    /** Signals the threads waiting for empty condition, if pool is empty
    or if pool is shutting down.
    */
    protected void wakeEmptyWaiters() {
        synchronized (getMonitor()) {
            // Every current waiter is woken per call. The notification counter also lets a waiter that
            // has not reached wait() yet see the wake.
            if (itsEmptyWaiters != null && (size() == 0 || itIsShutdown)) {
                synchronized (itsEmptyWaiters) {
                    itsEmptyNotifications = itsEmptyWaiters.get();
                    itsEmptyWaiters.notifyAll();
                }
            }
        }
    }

    /** Blocks the calling thread until the queue is empty or until the
    specified timeout period.
    @param timeout
        The maximum amount of time to wait (in milliseconds); or 0
        to wait indefinitely.
    @return
        True if the queue is empty;
        false is the timeout period has elapsed and the queue is not empty.
    */
    public boolean waitUntilEmpty(int timeout) throws InterruptedException {
        synchronized (getMonitor()) {
            if (isEmpty())
                return true;

            // The first waiter creates the shared counter, which doubles as the lock and
            // condition. The last waiter clears it, so a null value means nobody is waiting.
            if (itsEmptyWaiters == null) {
                itsEmptyWaiters = new IntClass(0, false);
                itsEmptyNotifications = 0;
            }
            itsEmptyWaiters.increment();
        }

        boolean empty;
        try {
            // This read is outside the monitor. It cannot see null because this thread's own
            // increment keeps the counter alive until the finally.
            synchronized (itsEmptyWaiters) {
                // A wake that arrived before this block is consumed here instead of waiting. Each
                // waiter uses up one notification.
                if (itsEmptyNotifications == 0)
                    itsEmptyWaiters.wait(timeout);
                if (itsEmptyNotifications > 0)
                    itsEmptyNotifications--;
            }
        } finally {
            synchronized (getMonitor()) {
                itsEmptyWaiters.decrement();
                if (itsEmptyWaiters.get() == 0)
                    itsEmptyWaiters = null;
                // The result comes from the actual size, so a timeout or a shutdown wake reports
                // false while items remain.
                empty = isEmpty();
            }
        }
        return empty;
    }
}
