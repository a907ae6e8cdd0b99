package com.ixderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * The RWLock test harness runs its twenty reader and writer threads on one IRWLock, then
 * interrupts and joins them all.
 */
public class RWLockHarnessTest
{
	@Test
	public void harnessLocksAndStopsEveryThread() throws Exception
	{
		PrintStream theOut = System.out;
		PrintStream theErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try
		{
			RWLock.TestHarness.main(new String[] { "3000" });
		}
		finally
		{
			System.setOut(theOut);
			System.setErr(theErr);
		}
		String outText = out.toString();
		String errText = err.toString();
		// Nested writes (t3), a read inside a write (t4) and plain reads (t6) all got the lock.
		assertTrue(outText.contains("entering forWriting t3"));
		assertTrue(outText.contains("entering forReading t4"));
		assertTrue(outText.contains("entering forReading t6"));
		// The lock refuses to promote t5's read lock into a write lock.
		assertTrue(outText.contains("refused  forWriting t5"));
		assertEquals(20, errText.split("stopping", -1).length - 1);
		assertTrue(errText.endsWith("Threads stopped" + System.lineSeparator()));
	}

	@Test
	public void interruptedHeadWriterLeavesTheNextWriterWaitingForTheReader() throws Exception
	{
		final IRWLock aLock = RWLock.create();
		final AtomicBoolean aWrote = new AtomicBoolean();
		aLock.forReading();
		Thread aFirst = new Thread() {
			public void run() {
				try { aLock.forWriting(); aLock.release(); }
				catch (APIException e) { /* interrupted while waiting */ }
			}
		};
		Thread aSecond = new Thread() {
			public void run() {
				try { aLock.forWriting(); aWrote.set(true); aLock.release(); }
				catch (APIException e) { }
			}
		};
		aFirst.start();
		while (aFirst.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		aSecond.start();
		while (aSecond.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		aFirst.interrupt();
		aFirst.join(5000);
		aSecond.join(500);
		// The read lock is still held, so the second writer must not have written.
		assertFalse(aWrote.get());
		aLock.release();
		aSecond.join(5000);
		assertTrue(aWrote.get());
	}
}
