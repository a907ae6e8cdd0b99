package com.ixderio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The scheduler demo runs its timed tasks, its one-shot task once, and none of the
 * cancelled task after its removal.
 */
public class TaskSchedulerDemoTest
{
	@Test
	public void demoRunsTimedAndOneShotTasks() throws Exception
	{
		PrintStream theOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			TaskSchedulerTest.main(new String[0]);
		}
		finally
		{
			System.setOut(theOut);
		}
		String text = out.toString();
		int removed = text.indexOf("*** REMOVED");
		assertTrue(removed > 0);
		String before = text.substring(0, removed);
		String after = text.substring(removed);
		assertEquals(1, count(text, " once after 5 seconds"));
		assertTrue(count(before, " every 2 seconds") >= 2);
		// Its third run is due at the very moment of the removal, 6 s after the start.
		assertTrue(count(after, " every 2 seconds") <= 1);
		assertTrue(count(after, " every 4 seconds") >= 3);
		assertTrue(text.contains("*** STOP ***"));
	}

	private static int count(String theText, String theWord)
	{
		return theText.split(theWord, -1).length - 1;
	}
}
