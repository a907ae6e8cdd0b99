/*
 * Checks that a thread blocked on a Semaphore with its single permit taken wakes up when
 * setMaxCount raises the limit to two.
 */
package com.ixderio.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Waiting for a permit of a semaphore.
 */
public class SemaphoreTest
{
	@Test(timeout = 10000)
	public void raisingTheMaximumWakesAWaitingThread() throws Exception
	{
		final Semaphore aSemaphore = new Semaphore(1);
		aSemaphore.acquire();
		Thread aWaiter = new Thread()
		{
			public void run()
			{
				try
				{
					aSemaphore.acquire();
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		aWaiter.start();
		// Polling until WAITING makes sure the waiter is blocked in acquire before the limit
		// changes.
		while (aWaiter.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		aSemaphore.setMaxCount(2);
		aWaiter.join(5000);
		// join gives up after 5 s; if the thread is still alive, it never got the permit.
		assertFalse(aWaiter.isAlive());
	}
}
