package com.ixderio.util;

/**
 * An encapsulated task that can be scheduled through a TaskScheduler object.
 *  <i>Note that a Task object can be scheduled many times and, thread-wise, at the same time, so it is up to this class to deal with thread-safe issues.</i>
 */
public abstract class Task extends Job {
  protected abstract void doRun();

  /**
   * Runs even if doRun throws. A task still attached to a scheduler re-adds itself when
   * needRescheduling holds; otherwise it detaches. Rate 2000, start 10000, finish 10500:
   * fixed-rate next run is 12000, fixed-delay 12500.
   */
  public final void run() {
    // The scheduler sets the start time before handing the task to the thread pool.
    assert itsStartTime != 0;
    try {
      doRun();
    }
    finally {
      // Local copy, because cancel can clear the field from another thread.
      TaskScheduler sched = itsTaskScheduler;
      if ( sched != null && needRescheduling() ) {
        // The next run must be set before re-adding, because the TreeSet orders by it at
        // insertion.
        scheduleNextExecutionTime( itsStartTime );
        sched.add( this );
      }
      else
        itsTaskScheduler = null;
    }
  }

  /** @return the start time of the task. */
  public long getStartTime() {
    return itsStartTime;
  }
  /** Sets the start time of the task. */
  public void setStartTime( long time ) {
    itsStartTime = time;
  }

  /**
   * Cancels the task and removes it from its scheduler, if any.
   */
  public final void cancel() { onCancel(); TaskScheduler sched = itsTaskScheduler; if ( sched != null ) sched.cancel( this ); }
  /**
   * Hook called before the task leaves its scheduler.
   */
  protected void onCancel() {}

  /**
   * @return a String representation of the instance.
   * e.g. com.someCompany.whatever.<br>Task[fixed,2000,98565659450045]<br>
   * or
   * com.someCompany.whatever.<br>Task[once,98565659450045]
   */
  public String toString() { StringBuffer buff = new StringBuffer(); synchronized( buff ) {
    buff.append( super.toString() );

    buff.append('[');
    if ( itIsRunOnce )
      buff.append( "once," );
    else{
      if ( itIsFixedRate )
        buff.append( "fixed," );
      buff.append( itsRate );
      buff.append( ',' );
    }
    buff.append( itsNextRun );
    buff.append( ']' );

    return buff.toString(); } }

  /** @return isRunOnce property */
  public boolean getIsRunOnce() { return itIsRunOnce; }
  /** Sets the isRunOnce property to either <code>true</code> or <code>false</code>. */
  public void setIsRunOnce( boolean yesNo ) { itIsRunOnce = yesNo; }

  /**
   * Computes and stores the next execution time of the task.
   */
  void scheduleNextExecutionTime( long executionStartTimeMs ){
    itsNextRun = computeNextExecutionTime( executionStartTimeMs );
  }

  /**
   * Computes when the task should be executed next.
   *
   * @param executionStartTimeMs the time at which the current execution started; used as the base for fixed-rate tasks.
   *
   * @return a time, in milliseconds since New-Year 1970
   */
  protected long computeNextExecutionTime( long executionStartTimeMs ){
    long nextTimeStartMs = itIsFixedRate ? executionStartTimeMs : System.currentTimeMillis();
    return nextTimeStartMs + getRate();
  }

  /** @return the constant rate */
  protected long getRate(){ return itsRate; }

  protected boolean needRescheduling(){
    return !itIsRunOnce;
  }

  /**
   * Breaks ties in TASK_COMPARATOR so tasks with equal next-run times both stay in the TreeSet.
   */
  int           itsUniqueID = getNextUniqueID(); // Used to disambiguate in Comparator.
  // Static members used for comparison operations...
  private static int itsUniqueIDCounter = 0; protected static synchronized int getNextUniqueID(){ return itsUniqueIDCounter++; }
  TaskScheduler itsTaskScheduler; // Set to null when not part of a scheduler.
  long          itsNextRun;
  long          itsRate;
  long          itsStartTime;
  boolean       itIsFixedRate;
  boolean       itIsRunOnce;
}
