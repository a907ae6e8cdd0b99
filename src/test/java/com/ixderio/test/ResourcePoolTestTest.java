package com.ixderio.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * J10: the pool demo acquires and releases resources from its commands, and ends at the end of
 * its input even without q.
 */
public class ResourcePoolTestTest
{
	@Test(timeout = 10000)
	public void acquiresReleasesAndStopsAtEndOfInput() throws Exception
	{
		InputStream aIn = System.in;
		PrintStream aOut = System.out;
		ByteArrayOutputStream aOutBytes = new ByteArrayOutputStream();
		try
		{
			System.setIn(new ByteArrayInputStream("c\nc\nr\nc\n".getBytes("US-ASCII")));
			System.setOut(new PrintStream(aOutBytes, true));
			ResourcePoolTest.main(new String[0]);
		}
		finally
		{
			System.setIn(aIn);
			System.setOut(aOut);
		}
		String[] aLines = aOutBytes.toString().split("\\R");
		assertEquals(3, aLines.length);
		for (String aLine : aLines)
			assertEquals(aLine, true, aLine.startsWith("Acquired resource "));
		// The third acquire gets back the resource the r released.
		assertEquals(aLines[1], aLines[2]);
	}
}
