/*
 * Runs the base loop with a pause before each pass: doLoop waits on a private monitor for up to
 * itsTimeout milliseconds, then runs the base step. triggerNow wakes one waiter early, and
 * shutdownNotification wakes all so stopping skips the delay.
 */
package com.ixderio;

public class PeriodicThread extends LoopingThread
{
  protected long itsTimeout;
  protected Object itsTimeoutMonitor;

  public PeriodicThread
  (
    String theName,
    long   theTimeBetweenLoops
  )
  {
    this(theName, theTimeBetweenLoops, null);
  }

  public PeriodicThread
  (
    String   theName,
    long     theTimeBetweenLoops,
    Runnable theRunnableObject
  )
  {
    super(theRunnableObject, theName);
    itsTimeout = theTimeBetweenLoops;
    itsTimeoutMonitor = new Object();

    // A zero timeout would make wait(0) block until notified rather than pause briefly.
    if ( theTimeBetweenLoops <= 0 )
    {
      throw new RuntimeException("Timeout must greater than zero");
    }
  }

  public void setTimeout(long theTimeBetweenLoops)
  {
    if ( theTimeBetweenLoops <= 0 )
    {
      throw new RuntimeException("Timeout must greater than zero");
    }
    synchronized(itsTimeoutMonitor)
    {
      itsTimeout = theTimeBetweenLoops;
    }
  }

  protected void shutdownNotification()
  {
    synchronized(itsTimeoutMonitor)
    {
      itsTimeoutMonitor.notifyAll();
    }
  }

  protected boolean doLoop()
  {
    synchronized(itsTimeoutMonitor)
    {
      try
      {
        // An interrupt just ends the pause early; the loop step still runs.
        itsTimeoutMonitor.wait(itsTimeout);
      }
      catch (InterruptedException e)
      {
      }
    }

    return super.doLoop();
  }

  public void triggerNow()
  {
    synchronized(itsTimeoutMonitor)
    {
      itsTimeoutMonitor.notify();
    }
  }
}
