package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Reentrant read/write lock that favours writers: new readers wait while any writer is queued, and
 * writers are served in arrival order.
 */
final
class RWLockImpl extends RWLockBase
{

    private static final boolean TRACE_MODE = Boolean.getBoolean("com.ixderio.IRWLock.trace");
    /**
     * Markers are compared by identity only; any two distinct objects would work.
     */
    private static final Object READ_LOCK = Boolean.FALSE;
    private static final Object WRITE_LOCK = Boolean.TRUE;

    /*
     * Runtime state
     */
    private int itsReadCount;
    /**
     * Queue of writer states; the head is the current writer or the next one, and stays queued
     * until its last write release. itsReadCount counts threads, not nested read locks.
     */
    private List itsThreadsWaitingForWrite = new ArrayList();
    /**
     * Per-thread state for one lock; itsAcquireLocks is a stack of markers, so releases undo
     * acquisitions in reverse order.
     */
    private static final class TLState {
        List itsAcquireLocks = new ArrayList();
        int itsWriteCount;
        /**
         * Set when the wakeup arrives before the writer starts waiting, so that wakeup is not
         * lost.
         */
        boolean itHasBeenNotified;
        /**
         * initialValue runs in the thread calling get(), so this is the owning thread.
         */
        Thread itsThread = Thread.currentThread();
        String itsThreadName;

        Object getMonitor() {
            return itsAcquireLocks;
        }
        void waitForNotification() throws InterruptedException {
            Object monitor = getMonitor();
            synchronized (monitor) {
                // If already notified the wait is skipped; the flag is then reset for the next
                // wait.
                while (!itHasBeenNotified) {
                    monitor.wait();
                }
                itHasBeenNotified = false;
            }
        }
        void wakeupWriter() throws InterruptedException {
            Object monitor = getMonitor();
            synchronized (monitor) {
                itHasBeenNotified = true;
                monitor.notify();
            }
        }
        int getReadCount(RWLockImpl owner) {
            // Reads are all markers minus writes; for example three markers with one write means
            // two reads.
            int result = itsAcquireLocks.size() - itsWriteCount;
            if (result < 0) {
                throw new IllegalStateException(owner.buildExceptionMessage("Read count does not match."));
            }
            return result;
        }
        String getThreadName() {
            if (itsThreadName == null) {
                itsThreadName = APIThread.getLongName(itsThread);
            }
            return itsThreadName;
        }
    }
    /**
     * One ThreadLocal per lock, so each thread keeps separate state for every lock it uses.
     */
    private ThreadLocal itsTLState = new ThreadLocal(){
        protected Object initialValue() {
            return new TLState();
        }
    };

    public RWLockImpl() {}

    protected void _forReading() throws InterruptedException {
        TLState state = getTLState();
        /*
         * Only the first read lock of this thread counts as a reader;
         * nested read locks are just recorded locally.
         */
        if (state.getReadCount(this) <= 0) {
            /*
             * Unless this thread already holds the write lock, wait until
             * no writer is queued.
             */
            synchronized (this) {
                // A thread holding the write lock may read without waiting; otherwise it would
                // wait on its own queue entry forever.
                if (state.itsWriteCount <= 0) {
                    // Loop because notifyAll wakes every reader; each must check the queue again.
                    while (itsThreadsWaitingForWrite.size()>0) {
                        wait();
                    }
                }
                // Only the thread's first read is counted, so nested reads never block behind a
                // waiting writer.
                itsReadCount++;
                trace("read");
            }
        }
        // Nested reads are recorded only in this thread's stack.
        state.itsAcquireLocks.add(READ_LOCK);
    }


    protected void _forWriting() throws InterruptedException {
        TLState state = getTLState();

        /*
         * If we have write locks open, then we already have the lock.
         * We should be the first thread on the waiting list.
         */
        boolean mustWait;
        if (state.itsWriteCount > 0) {
            synchronized (this) {
                // While a thread writes, the only reader allowed is that same thread.
                if (itsReadCount > 1) {
                    throw new IllegalStateException(buildExceptionMessage(
                        "More than one reader thread managed to get a read lock while a writer thread owned the lock."));
                }
                if (itsReadCount > 0 && state.getReadCount(this) == 0) {
                    throw new IllegalStateException(buildExceptionMessage(
                        "Another reader thread managed to get a read lock while a writer thread owned the lock."));
                }

                // A thread re-entering the write lock must still be at the head of the queue.
                if (itsThreadsWaitingForWrite.get(0) != state) {
                    /* Should never get here. */
                    throw new IllegalStateException(buildExceptionMessage("This thread does not own the lock."));
                }
            }
            mustWait = false;
        }
        /*
         * Writers are queued in the order they ask for the lock; only the
         * thread at the head of the queue may write, and only once there
         * are no readers left.
         */
        else {
            int readCount = state.getReadCount(this);
            // Upgrading a read lock is refused: this writer would wait for its own read to end.
            if (readCount > 0) {
                throw new IllegalStateException(buildExceptionMessage(
                    "Cannot promote a read lock into a write lock"));
            }

            synchronized (this) {
                // Join the queue before the checks so releasing readers and writers can find this
                // entry.
                itsThreadsWaitingForWrite.add(state);
                // With no readers, proceed only if at the head; otherwise the head writer wakes
                // this one when it finishes.
                if (itsReadCount == 0) {
                    // Nobody reads, write only if we are first in the queue
                    mustWait = (itsThreadsWaitingForWrite.get(0) != state);
                }
                else if (itsReadCount == 1) {
                    // another thread is reading; wait until it releases the lock
                    if (state.getReadCount(this) > 0) {
                        throw new IllegalStateException(buildExceptionMessage("Should never get here."));
                    }
                    mustWait = true;
                }
                else {
                    // We have more than one read claim in all threads
                    mustWait = true;
                }
            }
        }

        if (mustWait) {
            // Wait until we are allowed to write
            try {
                state.waitForNotification();
            }
            catch (Throwable thx) {
                /**
                 * To make sure the lock is consistent, we must release the write lock.
                 */
                state.itsWriteCount++;
                // The write count is raised first so that _releaseWriting brings it back to zero
                // and removes this thread's queue entry.
                _releaseWriting(state, true);
                /* Log the exception and exit */
                Log.log(ApplicationMessages.EXCEPTION_WHILE_WAITING, new Object[] {state.getThreadName(), this }, thx);
                // The original exception type is kept; checked exceptions other than
                // InterruptedException are wrapped.
                if (thx instanceof InterruptedException) {
                    throw (InterruptedException)thx;
                } else if (thx instanceof RuntimeException) {
                    throw (RuntimeException)thx;
                } else {
                    throw new RuntimeException(thx);
                }
            }
        }
        state.itsAcquireLocks.add(WRITE_LOCK);
        state.itsWriteCount++;
        trace("write");
    }


    protected void _release() throws InterruptedException
    {
        TLState state = getTLState();
        List myAcquireLocks = state.itsAcquireLocks;
        int myacquireLocksSize = myAcquireLocks.size();
        
        /*
         * Allow locks to be release as often as
         * you like, so long as you do it the same number
         * of times as you acquired it.
         */
        if (myacquireLocksSize == 0) {
            throw new IllegalStateException(buildExceptionMessage("IRWLock released too many times."));
        }
        // Releases the most recent acquisition, which may be a read or a write.
        Object res = myAcquireLocks.remove(myacquireLocksSize-1);
        
        if (res == READ_LOCK) {
            trace("read release");
            _releaseReading(state);
        } else {
            trace("write release");
            _releaseWriting(state, false);
        }
    }

    private void _releaseReading(TLState state) throws InterruptedException {
        /*
         * Only the last read lock of this thread releases the shared count
         */
        int readCount = state.getReadCount(this);

        // Other reads by this thread remain, so the shared count is untouched.
        if (readCount > 0) {
            // still locked for reading
            return;
        }

        /**
        * We release the read lock and test for threads waiting for the
        * write lock.  If we have the thread on that list, and that thread
        * is not this one, then we have a problem.  However, just because
        * our thread is waiting, that doesn't mean we should wake up
        * anybody else besides the 1st waiting. So we wake up the
        * 1st waiting if needed or we just decrement read count.
        */
        synchronized (this) {
            if (itsReadCount == 0) {
                throw new IllegalStateException(buildExceptionMessage(
                    "Read lock released too many times."));
            }
            // The last reader out wakes the writer at the head of the queue, unless that writer is
            // this thread.
            itsReadCount --;
            if (itsReadCount > 0) {
                // still locked for reading by another thread
                return;
            }
            // nobody reading anymore...
            int size = itsThreadsWaitingForWrite.size();
            if (size == 0) {
                // nobody waiting for writing
                return;
            }
            // If this thread is the head, it is the writer releasing a nested read, so nothing
            // needs waking.
            TLState first = (TLState)itsThreadsWaitingForWrite.get(0);
            if (first == state) {
                // we were already waiting for writing, all good
                if (state.itsWriteCount == 0) {
                    throw new IllegalStateException(buildExceptionMessage(
                        "Read lock being released by a thread that does not have a writer lock."));
                }
            } else {
                // A thread holding writes must be the head; reaching here otherwise means the lock
                // is inconsistent.
                if (state.itsWriteCount > 0) {
                    throw new IllegalStateException(buildExceptionMessage(
                        "Read lock being released by a thread that has a writer lock but does not own the lock."));
                } else {
                    // wake-up waiting writer
                    first.wakeupWriter();
                }
            }
        }
    }
    
    private void _releaseWriting(TLState state, boolean InExceptionPath) throws InterruptedException {
        if (state.itsWriteCount == 0) {
            throw new IllegalStateException(buildExceptionMessage(
                "Write lock released too many times."));
        }
        // Only the outermost write release gives the lock up.
        state.itsWriteCount--;
        if (state.itsWriteCount > 0) {
            return;
        }
        /**
        * At this point, we should be the thread on the list of threads
        * waiting for write access.  If not, and if we are engaged in
        * exception recovery, it means this lock has become inconsistent.
        */
        synchronized (this) {
            // we owned the write lock, so someone should be waiting for us
            Object first = itsThreadsWaitingForWrite.remove(0);
            if (first != state) {
                // first waiting is not us
                if (InExceptionPath) {
                    // While recovering from a failed wait, this thread may be queued behind the
                    // real owner; only its own entry is removed and the owner stays at the head.
                    itsThreadsWaitingForWrite.add(0, first);
                    if (!itsThreadsWaitingForWrite.remove(state)) {
                        throw new IllegalStateException(buildExceptionMessage(
                            "Attempting to release a lock that we were not waiting for."));
                    }
                }
                else {
                    throw new IllegalStateException(buildExceptionMessage(
                        "The thread releasing the lock is not the owner."));
                }
            } else {
                // The next queued writer goes before readers; readers are woken only when the
                // queue is empty.
                if (itsThreadsWaitingForWrite.size()>0) {
                    // wake-up waiting writer once no readers remain; otherwise the last reader does it
                    if (itsReadCount == 0) {
                        TLState newWriter = (TLState)itsThreadsWaitingForWrite.get(0);
                        newWriter.wakeupWriter();
                    }
                } else {
                    // wake up readers
                    notifyAll();
                }
            }
        }
    }

    TLState getTLState() {
        return (TLState)itsTLState.get();
    }

    private final void trace(String operation) {
        if (TRACE_MODE) {
            Log.forceDebug(ApplicationMessages.CATALOG,
                "RWLock tracing " + operation +
                "operation for lock: " + toString() + "\n" +
                APIThread.getLongName(Thread.currentThread()));
        }
    }

    private String buildExceptionMessage(String message) {
        StringBuffer sb = new StringBuffer();
        synchronized (sb) {
            sb.append(message).append(" === ").
            append(APIThread.getLongName(Thread.currentThread())).
            append("  ").append(toString());
            return sb.toString();
        }
    }
}
