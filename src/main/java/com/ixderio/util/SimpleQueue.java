package com.ixderio.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * FIFO queue backed by a circular array, either of fixed size or growing on
 * demand. Supports blocking get and put operations with timeouts.
 */
public class SimpleQueue extends QueueBase {
	/** the maximum size of the queue */
	private int itsMaxSize;
	/** the current head of the queue */
	private int itsHead;
	/** the current tail of the queue */
	private int itsTail = 0;
	/** Number of items in the queue */
	private int itsSize = 0;
	/** Number of threads waiting for an object in the queue */
	private int itsWaitingFordata = 0;
	/** True when the queue does not grow; puts wait for room instead */
	private boolean itIsFixedSize;
	/** storage */
	private Object[] itsElements = null;
	
	/** 
	 * Create a resizable queue with the initial default number of elements,
	 * defaulting to 256.
	 */
	public SimpleQueue() {
	    // Non-positive size selects the default of 256, and the queue grows when full.
	    this(-1, true);
	}

	public SimpleQueue(int initialSize) {
	    // A queue built with only a size is fixed; full puts wait for room instead of growing.
	    this(initialSize, false);
	}
	
	public SimpleQueue(int initialSize, boolean resizable) {
		itsMaxSize = initialSize;

		// Zero or negative sizes fall back to 256.
		if (itsMaxSize <= 0)
		    itsMaxSize = 256;
		
		itIsFixedSize = !resizable;
		itsHead = 0;
		itsSize = 0;
		itsElements = new Object[itsMaxSize];
	}

	public int getMaxSize() {
		return itsMaxSize;
	}

	/**
	 * Only fixed queues honour a new limit; resizable queues keep growing on their own. Shrinking
	 * keeps the larger array but makes puts wait sooner.
	 */
	public synchronized void setMaxSize(int newMax) {
		if (itIsFixedSize) {
			itsMaxSize = newMax;
			if (itsElements.length < itsMaxSize)
				resize(itsMaxSize);
		}
	}

	public int size() {
		return itsSize;
	}

	/**
	 * Adds an element to the queue. A fixed size queue that is full waits for
	 * room; a resizable queue grows instead.
	 * <p>
	 * Note: Null is an invalid value for a queue entry.
	 * 
	 * @param element
	 *            the element to be added to the queue
	 * 
	 * @param timeout
	 *            the amount of time to wait for room in the queue; -1 means
	 *            do not wait, 0 means wait indefinitely
	 * 
	 * @return boolean denoting success or failure of the put.
	 */
	public synchronized boolean put(Object element, long timeout) throws InterruptedException {
		assert element != null;

		if (itsSize >= itsMaxSize) {
			if (itIsFixedSize) {
			    if (timeout == TIMEOUT_DO_NOT_BLOCK)
			        return false;
				long start = System.currentTimeMillis();
				// A timeout of 0 loops until room appears or shutdown. The elapsed time is taken
				// as an absolute value, so a clock step backwards cannot make it negative.
				for (long elapsedTime = 0; itsSize >= itsMaxSize && !itIsShutdown
						&& (timeout == TIMEOUT_BLOCK_FOR_EVER || elapsedTime < timeout); elapsedTime = Math
						.abs(System.currentTimeMillis() - start)) {
					// With timeout 0, remaining goes negative and is clamped to 0, which wait()
					// treats as waiting until notified.
					long remaining = timeout - elapsedTime;
					if (remaining < 0) {
						remaining = 0;
					}
					wait(remaining);
				}
				// Still full here means the timeout expired or the queue was shut down.
				if (itsSize >= itsMaxSize) {
					return false;
				}
			}
			else {
			    assert itsMaxSize == itsElements.length;
			    assert itsSize == itsMaxSize;
			    // Grows by computeNewSize, e.g. 256 to 512 or 4096 to 6144.
			    resize(computeNewSize(itsMaxSize));
			}
		}

		assert (itIsFixedSize && itsMaxSize <= itsElements.length) || (!itIsFixedSize);

		// Checked after any wait, since shutdown can be the event that ended it.
		if (itIsShutdown) {
			return false;
		}

		itsElements[itsTail] = element;
		if (++itsTail == itsElements.length) {
			itsTail = 0;
		}
		itsSize++;
		// One element was added, so waking a single getter is enough.
		if (itsWaitingFordata > 0) {
			notify();
		}
		assert checkIntegrity();
		return true;
	}
    
	/**
     * Grows the storage once if needed, then copies all elements directly
     * into the underlying array. Only supported on resizable queues.
     */
	public synchronized void putAll(Collection elements) throws InterruptedException {
	    if (elements == null || elements.isEmpty())
	        return;
	    if (itIsShutdown)
	        return;
	        
	    if (itIsFixedSize) {
	        throw new UnsupportedOperationException("putAll not supported when queue is a fixed size.");
	    }

		Iterator elementItem = elements.iterator();
        int numElementsToAdd = elements.size();
        
        int totalEntries = itsSize + numElementsToAdd;
        int currentCapacity = itsElements.length;

        // Growth is done once for the whole batch. With 200 queued, capacity 256 and 100 added,
        // the total of 300 gets 512. With 1000 added, 512 is too small, so the capacity becomes
        // 1200 + 256 = 1456.
        if (totalEntries >= currentCapacity) {
            int newCapacity = computeNewSize(currentCapacity);
            if (newCapacity > totalEntries)
                resize(newCapacity);
            else
                resize(totalEntries+256);
            currentCapacity = itsElements.length; 
        }
        
        // Takes exactly size() elements from the iterator, so the collection must not change
        // during the call.
        while (numElementsToAdd > 0) {
            numElementsToAdd--;
            itsElements[itsTail] = elementItem.next();
            if (++itsTail == currentCapacity) {
                itsTail = 0;
            }
        }
        itsSize = totalEntries;

        // Wakes one waiting getter per added element, capped at the number waiting.
        int numWaitingToBeNotified = elements.size() > itsWaitingFordata ? itsWaitingFordata : elements.size();
        while (numWaitingToBeNotified > 0) {
            numWaitingToBeNotified--;
            notify();
        }
        
		assert checkIntegrity();
	}
	
    /**
     * Doubles up to 2048, then grows linearly: 2048 gives 4096, 3000 gives 5048.
     */
    protected int computeNewSize(int currentSize) {
        if (currentSize > 2048)
            return currentSize+2048;
        return currentSize*2;
    }

    /**
     * Moves the elements to a new array of the given size, starting at index 0.
     */
    protected void resize(int newSize) {
        // Callers hold the lock and pass a size at least itsSize. The contents are unwrapped so
        // the head lands at index 0.
        Object[] newArr = new Object[newSize];
        if (itsTail > itsHead) {
            int numElements = itsTail - itsHead;
            assert itsSize == numElements;
            System.arraycopy(itsElements, itsHead, newArr, 0, numElements);
        }
        else if (itsSize != 0 && itsTail <= itsHead) {
            int numStartElements = itsElements.length-itsHead;
            assert (itsTail < itsHead) || (itsTail == itsHead) && (itsSize == itsMaxSize);
            assert (numStartElements+itsTail) == itsSize;
            System.arraycopy(itsElements, itsHead, newArr, 0, numStartElements);
            System.arraycopy(itsElements, 0, newArr, numStartElements, itsTail);
        }
        itsElements = newArr;
        // After unwrapping, the next free slot follows the last element.
        itsTail = itsSize;
        itsHead = 0;
        itsMaxSize = newSize; 
    }

    /**
     * Removes an element from the queue, waiting once for data if the queue
     * is empty.
     * 
     * @param timeout
     *            the amount of time to wait for an object to be removed from
     *            the queue; -1 means do not wait
     * 
     * @return the Object from the queue, null if timeout occurs
     */
    public synchronized Object get(int timeout) throws InterruptedException {
        // Waits at most once, so a notify taken by another getter still returns null. A timeout of
        // 0 waits until notified. Other negative values make wait() throw
        // IllegalArgumentException.
        if (itsSize == 0 && timeout != -1) {
            try {
                itsWaitingFordata++;
                wait(timeout);
            } finally {
                itsWaitingFordata--;
            }
        }

        if (itsSize == 0) {
            return null;
        } else {
            return _get();
        }
    }

    /**
     * Get multiple elements from the queue, filling up the array passed.
     * The array passed determines the maximum number of items to get, the
     * actual number of items returned is the return value of the method.
     * Entries of the array beyond the number of items returned are set to null.
     * 
     * @param timeout
     *            the amount of time to wait for an object to be removed from
     *            the queue; -1 means do not wait
     *
     * @param dest
     *            buffer to receive the results
     * 
     * @return the number of elements placed in the buffer.
     */
    public int getNext(int timeout, Object[] dest) throws InterruptedException {
        int numavail;
        int j;
        synchronized (this) {
            if (itsSize == 0 && timeout != -1) {
                try {
                    itsWaitingFordata++;
                    wait(timeout);
                } finally {
                    itsWaitingFordata--;
                }
            }
    
            if (itsSize == 0) {
                return 0;
            } 

            // Takes the smaller of the queued count and the buffer length.
            numavail = itsSize > dest.length ? dest.length : itsSize; 
            int sz = itsElements.length;

            for (j = 0; j < numavail; j++) {
                dest[j] = itsElements[itsHead];
                itsElements[itsHead] = null;
                if (++itsHead == sz) {
                    itsHead = 0;
                }
            }

            // Tested before itsSize drops, so putters are woken only when the queue was full,
            // which is when they wait.
            if (itsSize >= itsMaxSize) {
                /* There may be more than one putter that could be waiting. */
                notifyAll();
            }

            itsSize -= numavail;
            wakeEmptyWaiters();
        }
        // The unused tail of dest is cleared outside the lock.
        while (j < dest.length)
            dest[j++] = null;
        assert checkIntegrity();
        return numavail;
    }

	/**
     * Removes an element from the queue, waiting until one is available or
     * the queue is shut down.
     * 
     * @return the Object from the queue, null if the queue is shut down
     * 
     * @throws InterruptedException
     *             if interrupted
     */
    public synchronized Object get() throws InterruptedException {
        // Loops because a wakeup does not guarantee data; another getter may have taken it.
        if (itsSize == 0) {
            try {
                itsWaitingFordata++;
                while (itsSize == 0 && !itIsShutdown) {
                    wait();
                }
            } finally {
                itsWaitingFordata--;
            }
        }
        // Returns null if the wait ended through shutdown.
        return _get();
    }

    /**
     * Caller holds the lock and has ensured itsSize > 0 unless the queue is shut down.
     */
    private Object _get() {
        if (itIsShutdown)
            return null;

        Object e = itsElements[itsHead];
        itsElements[itsHead] = null;
        if (++itsHead == itsElements.length) {
            itsHead = 0;
        }
        // Checked before the decrement; a full queue is the only state in which putters wait.
        if (itsSize >= itsMaxSize) {
            /* There may be more than one putter that could be waiting. */
            notifyAll();
        }
        itsSize--;
        wakeEmptyWaiters();
        assert e != null;
        assert checkIntegrity();
        return e;
    }

    /**
     * Always returns true so it can sit inside assert and run only when assertions are enabled.
     */
    private boolean checkIntegrity() {
        if (itsTail > itsHead)
            assert itsSize == (itsTail-itsHead);
        else if (itsTail < itsHead)
            assert itsSize == (itsElements.length-itsHead)+itsTail;
        else
            assert itsSize == 0 || itsSize == itsMaxSize; 
        return true;
    }
    
	/**
	 * Empty function to drop all data from the queue
	 * This method is not a normal part of the queue functionality, so since we don't 
	 * know who else might be waiting on it we notifyAll(), rather than just notify().
	 */
	public synchronized void empty() {
		if (itIsShutdown)
			return;

		// Only the indices are reset; the array keeps its length.
		itsTail = 0;
		itsHead = 0;
		itsSize = 0;
		/*
		 * all putters and getters in the empty case are waiting for this event,
		 * notify.
		 */
		notifyAll();
		wakeEmptyWaiters();
	}
	
	/**
	 * Closes queue for clean Shutdown
	 */
    @Override
    public synchronized void shutdown() {
        // The lock is held throughout, so threads woken here resume only after super.shutdown()
        // returns.
        itsTail = 0;
        itsHead = 0;
        itsSize = 0;
        notifyAll();
        super.shutdown();
    }

}
