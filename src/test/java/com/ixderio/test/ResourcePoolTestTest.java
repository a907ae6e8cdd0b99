package com.ixderio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * J10: the pool demo, run as its own program, acquires and releases resources from its commands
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
}
