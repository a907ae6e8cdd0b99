/*
 * Abstract unit of work to run, with a cancel hook that does nothing by default.
 */
package com.ixderio.util;

public abstract class Job
{
   public abstract void run();

   public void cancel()
   {
      // optionally overridden
   }
}
