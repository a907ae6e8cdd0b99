package com.ixderio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.ixderio.util.IResource;
import com.ixderio.util.ResourcePool;

/**
 * The pool demo, run as its own program, acquires and releases resources from its commands
 * and ends at the end of its input even without q.
 */
public class ResourcePoolTestTest
{
	@Test
	public void acquiresReleasesAndEndsAtEndOfInput() throws Exception
	{
		Process aProcess = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), ResourcePoolTest.class.getName())
			.redirectErrorStream(true).start();
		OutputStream aIn = aProcess.getOutputStream();
		aIn.write("c\nc\nr\nc\n".getBytes("US-ASCII"));
		aIn.close();
		assertTrue("still running", aProcess.waitFor(30, TimeUnit.SECONDS));
		String[] aLines = new String(aProcess.getInputStream().readAllBytes()).split("\\R");
		assertEquals(3, aLines.length);
		for (String aLine : aLines)
			assertTrue(aLine, aLine.startsWith("Acquired resource "));
		// The third acquire gets back the resource the r released.
		assertEquals(aLines[1], aLines[2]);
	}

	@Test
	public void timedAcquireOnAFullPoolReturnsNull() throws Exception
	{
		ResourcePoolTest.Events aEvents = new ResourcePoolTest.Events();
		ResourcePool aPool = new ResourcePool(aEvents, 60 * 1000L);
		aEvents.setPool(aPool);
		aPool.setMaxAllowedResources(1);
		assertNotNull(aPool.acquire(ResourcePool.ACQUIRE_DO_NOT_BLOCK));
		// The only resource stays out, so the timed wait ends without one.
		assertNull(aPool.acquire(200));
	}

	@Test
	public void invalidateAllKeepsCheckedOutResourcesCounted() throws Exception
	{
		ResourcePoolTest.Events aEvents = new ResourcePoolTest.Events();
		ResourcePool aPool = new ResourcePool(aEvents, 60 * 1000L);
		aEvents.setPool(aPool);
		IResource aHeld = aPool.acquire();
		IResource aIdle = aPool.acquire();
		aIdle.release();
		aPool.invalidateAll();
		// Only the idle resource was closed; the held one is still in use.
		assertTrue(aPool.hasResourcesInUse());
		aHeld.release();
		// The held resource belongs to the invalidated generation: it is closed, not pooled.
		assertFalse(aPool.hasResourcesInUse());
	}
}
