/*
 * Exercises TaskScheduler. It schedules three repeating tasks and one one-shot task, each printing
 * a timestamp with its name. After six seconds it cancels the two-second task, then cancels the
 * whole scheduler fifteen seconds later. TaskTest supplies the doRun body.
 */
package com.ixderio.test;

import com.ixderio.util.Task;
import com.ixderio.util.TaskScheduler;

/**
 * Simple main test class for TaskScheduler.
 */
public class TaskSchedulerTest
{
	/**
     * Test main.
     */
	public static void main( String[] args)
	{
		try
		{
			TaskScheduler scheduler = new TaskScheduler( "Test");
			TaskTest tt = null;
			
			System.out.println( new java.util.Date().toString() + " *** START ***");
			
			scheduler.schedule( new TaskTest( "every 3 seconds"), 3000, false);
			scheduler.schedule( new TaskTest( "every 4 seconds"), 4000, false);
			scheduler.scheduleOnce( new TaskTest( "once after 5 seconds"), 5000);
			// tt keeps a reference to this task so that it alone can be cancelled later while the
			// others keep running.
			scheduler.schedule( tt = new TaskTest( "every 2 seconds"), 2000, false);
			// The 6000 ms sleep outlasts the 5000 ms one-shot delay, so that task has had its
			// chance to fire before the removal is printed.
			Thread.sleep( 6000);
			System.out.println( new java.util.Date().toString() + " *** REMOVED \"" + tt.itsName + "\" ***");
			tt.cancel();
			// For the next 15 seconds only the 3 s and 4 s tasks should keep printing.
			Thread.sleep( 15000);
			System.out.println( new java.util.Date().toString() + " *** STOP ***");
			scheduler.cancel();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			System.exit( -1);
		}
	}
	
	/*****************************************************************************
	 * Class: TaskTest
	 *****************************************************************************
	 */
	 static class TaskTest extends Task
    {
         String itsName;

         TaskTest( String name)
         {
              itsName = name;
         }
         
         @Override
         protected void doRun()
         {
              System.out.println( new java.util.Date().toString() + " " + itsName);
         }
    }
}
