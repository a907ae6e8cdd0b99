package com.ixderio.util;

public class Semaphore {
	private int itsMaxCount;
	private int itsAvailableResourceCount;

	public Semaphore(int maxCount) {
		itsMaxCount = maxCount;
		itsAvailableResourceCount = maxCount;
	}

	/**
	 * Raising the maximum makes the added permits available at once and wakes the waiting
	 * threads. Lowering it keeps current permits, which release() then caps at the new maximum.
	 */
	public void setMaxCount(int maxCount) {
		synchronized (this) {
			if (maxCount > itsMaxCount) {
				itsAvailableResourceCount += (maxCount - itsMaxCount);
				notifyAll();
			}
			itsMaxCount = maxCount;
		}
	}

	public void acquire() throws InterruptedException {
		synchronized (this) {
			while (itsAvailableResourceCount == 0) {
				wait();
			}
			--itsAvailableResourceCount;
		}
	}

	public void release() {
		synchronized (this) {
			++itsAvailableResourceCount;
			// Extra releases are absorbed, so the count never goes above the maximum.
			if (itsAvailableResourceCount > itsMaxCount) {
				itsAvailableResourceCount = itsMaxCount;
			}
			notify();
		}
	}
}
