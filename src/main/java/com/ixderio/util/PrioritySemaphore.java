package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.IntClass;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.RuntimeMessages;

import java.util.LinkedList;
import java.util.ListIterator;

/** A semaphore for controlling access to a resource across multiple threads;
    with a pre-defined count for the maximum number of threads.
    <br>
    Waiting threads are served in FIFO order, implemented through the
    LinkedList class.
    <br>
    Access to various members or variables is protected by blocking on
    {@link #itsList}.
 */
public class PrioritySemaphore {

    /** Used to get the current thread semaphore. */
    private static ThreadLocal itsThreadSemaphore = new ThreadLocal();
    /** Set to true if standard debug logging is enabled on startup, otherwise false. */
    private static boolean itsLogInfo;
    /** For debug logging involving thread infos. */
    private static LogTask itsDebugLogger;

    /** A task that is used to log information about semaphore thread flows. */
    protected static class LogTask extends Task {
        protected LinkedList<PrioritySemaphore> itsSemaphores = new LinkedList<>();

        /** Adds a semaphore whose thread info will be logged.
         * @param p The <code>PrioritySemaphore</code> for which the thread info will be logged.
         */
        public synchronized void add(PrioritySemaphore p) {
            itsSemaphores.add(p);
        }

        protected synchronized void doRun() {
            for (ListIterator<PrioritySemaphore> i = itsSemaphores.listIterator(0); i.hasNext(); )
                i.next().logAcquireInfo();
        }
    } // LogTask

    /** Gets the initialize value of itsAcquireCounts for a thread */
    private final ThreadLocal itsAcquireCount = new ThreadLocal() {
        // initialValue runs in the thread calling get(), so itsThread records the owning thread,
        // not the constructing one.
        protected synchronized Object initialValue() {
            return new ThreadInfo();
        }
    };

    /** Per-thread acquire count and debug information. */
    protected static class ThreadInfo {
        public IntClass itsCount = new IntClass(0);
        public Thread itsThread = Thread.currentThread();
        public Exception itsAcquireStack;
    }

    /** Current threads owning the lock. */
    private final LinkedList<ThreadInfo> itsAcquiredThreads = new LinkedList<>();

    /** Threads that recently got notified. */
    private final LinkedList<ThreadInfo> itsNotifiedThreads = new LinkedList<>();

    private int itsMaxCount;
    private int itsAvailableResourceCount;
    private final LinkedList<ThreadInfo> itsList;

    static {
        // Zero or a negative value disables debug logging. The flag is fixed at class load, so
        // every semaphore constructed afterwards registers with the log task.
        int logEveryMs = Integer.getInteger("com.ixderio.util.PrioritySemaphore.LogEveryMs", 0).intValue();
        if (logEveryMs > 0) {
            itsLogInfo = true;
            itsDebugLogger = new LogTask();
            PeriodicTask.maintenance.schedule(itsDebugLogger, logEveryMs, false);
        }
    }


    /**
     * Creates a semaphore with the specified maximum count.
     *
     * @param maxCount The initial value of the counter.
     */
    public PrioritySemaphore(int maxCount) {
        itsMaxCount = maxCount;
        itsAvailableResourceCount = maxCount;
        itsList = new LinkedList<>();
        if (itsLogInfo) {
            Log.forceDebug(RuntimeMessages.CATALOG, "PrioritySemaphore configured with debug logging.");
            itsDebugLogger.add(this);
        }
    }

    /** Sets the maximum count available.
    @param	maxCount	The new maximum semaphore count.
    */
    public void setMaxCount(int maxCount) {
        synchronized (itsList) {
            // Raising the maximum adds free slots at once. Lowering it takes none back; available
            // slots shrink only as release() caps them at the new maximum.
            if (maxCount > itsMaxCount)
                itsAvailableResourceCount += maxCount - itsMaxCount;
            itsMaxCount = maxCount;
        }
    }

    /** Logs the info about the current semaphore. */
    protected void logAcquireInfo() {
        StringBuilder buf = new StringBuilder(512);
        buf.append("PrioritySemaphore thread info.");
        synchronized (itsList) {
            buf.append(" itsAvailableResourceCount: ").append(itsAvailableResourceCount);
            buf.append(" itsMaxCount: ").append(itsMaxCount);
            buf.append(" itsList.size(): ").append(itsList.size());
            buf.append("\nAcquires:");
            for (ListIterator<ThreadInfo> i = itsAcquiredThreads.listIterator(0); i.hasNext(); ) {
                ThreadInfo info = i.next();
                buf.append("\n - ").append(info.itsThread);
                buf.append(", ").append(info.itsCount.get()).append(", ");
                buf.append(APIException.stackDump(info.itsAcquireStack));
            }
            buf.append("\nNotifies:");
            for (ListIterator<ThreadInfo> i = itsNotifiedThreads.listIterator(0); i.hasNext(); ) {
                ThreadInfo info = i.next();
                buf.append("\n - ").append(info.itsThread);
                buf.append(", ").append(info.itsCount.get());
            }
            buf.append("\nWaiting:");
            for (ListIterator<ThreadInfo> i = itsList.listIterator(0); i.hasNext(); ) {
                ThreadInfo info = i.next();
                buf.append("\n - ").append(info.itsThread);
                buf.append(", ").append(info.itsCount.get());
            }
        }
        Log.forceDebug(RuntimeMessages.CATALOG, buf);
    }

    /** Acquires the resource.
     *	If the semaphore cannot be acquired, it blocks until either it can
     *  be acquired, or the blockedThread is interrupted.
     *  <br>
     *  Note: After a thread is interrupted, the acquire counter is incremented,
     *  even if the acquire ended prematurely. If acquire is called on this
     *  thread again after the thread has been interrupted, then acquire will return
     *  right away, based on the assumption that we've already acquired the sema
     *  and have just been woken inadvertently. DO NOT make calls to relase() either,
     *  unless a call has been made to acquire().
     *	@return	True if the resource was successfully acquired, False if the blocked
     *			thread has been interrupted.
     */
    public boolean acquire() {
        ThreadInfo info = (ThreadInfo) itsAcquireCount.get();
        try {
            // A non-zero count means this thread already holds the semaphore. No slot is taken,
            // but the finally still increments. After a nested acquire the count is 2; the first
            // release drops it to 1 without freeing a slot, and the second frees it.
            if (info.itsCount.get() != 0) {
                if (itsLogInfo)
                    Log.log(ApplicationMessages.PRIORITY_SEMAPHORE_ALREADY_LOCKED, new Object[]{new Integer(info.itsCount.get())}, new Exception("Thread Info"));
                // log an error and continue. allows shutdown etc to continue elsewhere.
                return true;
            }

            // the lock on info is held while queuing, so a release cannot
            // notify this thread before it is waiting.
            synchronized (info) {
                // Lock order is info then itsList. release() drops itsList before locking a
                // waiter's info, so the two never nest in reverse.
                synchronized (itsList) {
                    // if there are available slots, take it.
                    if (itsAvailableResourceCount-- > 0) {
                        if (itsLogInfo) {
                            info.itsAcquireStack = new Exception();
                            itsAcquiredThreads.add(info);
                        }
                        return true; // the finally will increment.
                    }
                    // all slots occupied. Put cur thread on the linked list.
                    itsList.addLast(info);
                }

                // The slot is handed over directly by release(), which takes the entry off the
                // queue. The woken thread does not decrement the count; it waits again while queued.
                boolean queued = true;
                while (queued) {
                    info.wait();
                    synchronized (itsList) {
                        queued = itsList.contains(info);
                    }
                }
                if (itsLogInfo) {
                    synchronized (itsList) {
                        itsNotifiedThreads.remove(info);
                        info.itsAcquireStack = new Exception();
                        itsAcquiredThreads.add(info);
                    }
                }
                return true;
            }

        } catch (InterruptedException e) {
            return false;
        } finally {
            info.itsCount.increment(); // allows work to complete despite interrupts.
        }
    }

    /** Releases a resource by notifying the threads in queue.
    Only call this if the resource has been acquired.
    */
    public void release() {
        ThreadInfo info = (ThreadInfo) itsAcquireCount.get();
        try {
            if (info.itsCount.get() != 1) {
                if (itsLogInfo)
                    Log.log(ApplicationMessages.PRIORITY_SEMAPHORE_ALREADY_RELEASED, new Object[]{new Integer(info.itsCount.get())}, new Exception("Thread Info"));
                // log an error and return. allows shutdown etc to continue elsewhere.
                return;
            }

            ThreadInfo nextInfo;
            synchronized (itsList) {
                // The count never exceeds the maximum. Extra or unmatched releases are clamped and
                // logged.
                if (++itsAvailableResourceCount > itsMaxCount) {
                    if (itsLogInfo)
                        Log.log(ApplicationMessages.PRIORITY_SEMAPHORE_COUNT_ADJUSTED, new Object[]{new Integer(itsAvailableResourceCount), new Integer(itsMaxCount)}, new Exception("Thread Info"));
                    itsAvailableResourceCount = itsMaxCount; // correct the bad state.
                }
                if (itsLogInfo)
                    itsAcquiredThreads.remove(info);
                // With nobody queued, the freed slot stays in the available count.
                if (itsList.isEmpty())
                // if no threads then we dont need to notify anybody
                    return;
                // FIFO: the earliest waiter gets the slot that the increment above just returned.
                nextInfo = itsList.removeFirst();
                if (itsLogInfo) {
                    itsNotifiedThreads.add(nextInfo);
                }
            }

            // This notify is outside the itsList lock. Because the waiter holds its info lock
            // until wait() releases it, this block cannot run before that thread waits, so the
            // notify is not lost.
            synchronized(nextInfo) {
                nextInfo.notify();
            }
        } finally {
            // Runs on the early-return path too, so every release() lowers the count by one.
            info.itsCount.decrement();
        }
    }

    /** Sets the semaphore for the current thread.
     * @param s The <code>Sempahore</code> to set for the current thread.
     */
    public static void setThreadSemaphore(PrioritySemaphore s) {
        itsThreadSemaphore.set(s);
    }

    /** Returns the current thread semaphore.
     * @return the thread semaphore.
     */
    public static PrioritySemaphore getThreadSemaphore() {
        return (PrioritySemaphore) itsThreadSemaphore.get();
    }

    /** Acquires the current thread semaphore.  Returns true if the thread
     * has acquired the semaphore.  Returns false if there was no
     * thread semaphore.
     * @return True if the thread semaphore was acquired; false if there was no
     *          thread semaphore.
     */
    public static boolean acquireSemaphore() {
        PrioritySemaphore sema = (PrioritySemaphore) itsThreadSemaphore.get();
        if (sema != null)
            return sema.acquire();
        else
            return false;
    }

    /** Releases the semaphore for the current thread.  If the current
     * thread does not have a semaphore associated with it, nothing is done.
     */
    public static void releaseSemaphore() {
        PrioritySemaphore sema = (PrioritySemaphore) itsThreadSemaphore.get();
        if (sema != null)
            sema.release();
    }
}
