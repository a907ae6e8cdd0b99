/*
 * Runs LRUCache's main self-test with System.out and System.err captured. It then expects exactly
 * the lines Test#1 to Test#10 on out and nothing at all on err.
 */
package com.ixderio.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The cache self-test main runs all ten cases without a failure.
 */
public class LRUCacheTest
{
	@Test
	public void selfTestPassesAllCases() throws Exception
	{
		// The original streams are restored in finally, so a main that throws doesn't leave later
		// tests writing into the buffers.
		PrintStream aOut = System.out;
		PrintStream aErr = System.err;
		ByteArrayOutputStream aOutBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream aErrBytes = new ByteArrayOutputStream();
		try
		{
			System.setOut(new PrintStream(aOutBytes, true));
			System.setErr(new PrintStream(aErrBytes, true));
			LRUCache.main(new String[0]);
		}
		finally
		{
			System.setOut(aOut);
			System.setErr(aErr);
		}
		StringBuilder aExpected = new StringBuilder();
		for (int i = 1; i <= 10; i++)
			aExpected.append("Test#").append(i).append(System.lineSeparator());
		assertEquals(aExpected.toString(), aOutBytes.toString());
		assertEquals("", aErrBytes.toString());
	}
}
