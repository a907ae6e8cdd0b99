package com.ixderio.util;

import com.ixderio.APIThread;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Task executor.
 *  <i>Note that a Task object can be scheduled only once at the same time with the caveat that it can be cancelled anytime.</i>
 */
public class TaskScheduler {
  static final long TIMEOUT_BEFORE_SHUTDOWN;
  static {
    // Read from a system property, in milliseconds; a negative value falls back to 10000.
    long to = Long.getLong( "com.ixderio.TaskScheduler.shutdowntimeout", 10000 );
    if ( to < 0 ) to = 10000;
    TIMEOUT_BEFORE_SHUTDOWN = to;
  }

  /** Creates a new unused task scheduler with default thread pool. */
  public TaskScheduler( String name ){
    this( name, ThreadPool.getStartedInstance(name) );
  }

  /** Creates a new unused task scheduler with explicit thread pool. */
  public TaskScheduler( String name, ThreadPool pool ){
    if ( name == null ) throw new RuntimeException( "You must provide a name." );
    itsName = name;
    itsTimeoutMonitor = new Object();
    // Ordered by next run time, then unique ID. A task's itsNextRun must only change while it is
    // out of this set.
    itsTasks = new TreeSet( TASK_COMPARATOR );
    itsThreadPool = pool;
  }

  /** To know what thread pool is available. */
  public ThreadPool getThreadPool(){ return itsThreadPool; }

  /**
   * Schedules a task for periodic execution.
   * The first execution time is computed by adding the rate to the current time.
   */
  public void schedule( Task task, long rate, boolean isFixedRate ) {
    synchronized( itsTimeoutMonitor ) {
      // A task belongs to at most one scheduler. After shutdown the call returns silently and the
      // task stays unattached.
      if ( task.itsTaskScheduler != null ) throw new RuntimeException( "This task is already part of a scheduler." );
      if ( itIsShutdown ) return;
      startThreadIfNeeded();

      // The first run is one rate from now, e.g. rate 5000 at 1000 gives 6000. This is set before
      // add, so the set orders the task correctly.
      task.itsNextRun = rate + System.currentTimeMillis();
      task.itsRate = rate;
      task.itIsFixedRate = isFixedRate;
      task.itsTaskScheduler = this;
      itsTasks.add( task );
      // Wakes the scheduler thread so it recomputes its wait if this task is now first.
      itsTimeoutMonitor.notifyAll();

      debug( "Adding new task: ", task );
    }
  }

  /**
   * Schedules a task for single execution.
   * The execution time is computed by adding the rate to the current time.
   */
  public void scheduleOnce( Task task, long rate ) {
    synchronized( itsTimeoutMonitor ) {
      if ( task.itsTaskScheduler != null ) throw new RuntimeException( "This task is already part of a scheduler." );
      if ( itIsShutdown ) return;
      startThreadIfNeeded();

      task.itsNextRun = rate + System.currentTimeMillis();
      task.itsRate = rate;
      task.itIsRunOnce = true;
      task.itsTaskScheduler = this;
      itsTasks.add( task );
      itsTimeoutMonitor.notifyAll();

      debug( "Adding new task: ", task );
    }
  }

  /**
   * Stops the schedule and cancels all scheduled tasks.
   */
  public void cancel() {
    synchronized( itsTimeoutMonitor ){
      itIsShutdown = true;
      if ( itsThread != null ){
        // Tasks are cleared only while a thread exists; the thread pool is stopped in either case.
        itsTasks.clear();
        itsThread.shutdown(false);
        itsThread = null;
      }
      if ( getThreadPool() != null )
        try { getThreadPool().stop(); }
        catch( Exception e ){ Log.log( ApplicationMessages.EXCEPTION, e ); }
    }
  }

  void cancel( Task task ) {
    synchronized( itsTimeoutMonitor ){
      remove( task );
      // Clearing the scheduler stops Task.run from rescheduling a run already in progress.
      task.itsTaskScheduler = null;
      itsTimeoutMonitor.notifyAll();
      debug( "Removing task: ", task );
    }
  }

  private void executeTasks() {
    while(true) {
      Task task;
      long now;

      // The monitor is held only while choosing a task; the task runs on the thread pool outside
      // the lock.
      synchronized( itsTimeoutMonitor ) {
        if ( ! verifyExecution() )
          return;

        task = first();

        // Not having tasks is not necessarily a failure condition.
        // The thread waits for a while before shutting down.
        if ( task == null ) {
          // With no tasks the thread idles this long, then exits. The next schedule call starts a
          // new one.
          try { itsTimeoutMonitor.wait( TIMEOUT_BEFORE_SHUTDOWN ); }
          catch( InterruptedException e ) { continue; }

          task = first();
          if ( task == null ) {
            // Task scheduling shutting down...
            itsThread = null;
            return;
          }
        }

        // Cancelled tasks still in the set are dropped.
        if ( task.itsTaskScheduler == null ) { remove( task ); continue; }

        now = System.currentTimeMillis();
        if ( now < task.itsNextRun ) {
          try {
            long waitTime = task.itsNextRun-now;
            itsTimeoutMonitor.wait( waitTime );

            now = System.currentTimeMillis();

            // A wake-up from add, cancel or schedule may have changed the head, so the loop
            // restarts.
            if ( first() != task ) continue; // Something else changed the order... Try again.
            if ( now < task.itsNextRun ) continue; // We didnt wait enough for the elapsed time.
          }
          catch( InterruptedException e ) { continue; }
        }

        // Taken out of the set; the task re-adds itself if it needs rescheduling.
        remove( task );
      }

      try {
        // Task.run asserts a nonzero start time, and fixed-rate tasks use it as their base.
        task.setStartTime( now );
        getThreadPool().run( task );
      } catch( Throwable e ) {
        Log.log( ApplicationMessages.EXCEPTION, e );
      }
    }
  }

  private boolean verifyExecution() {
    if ( itsThread == null ){
      Log.debug( ApplicationMessages.CATALOG, "Shutting down ", itsName );
      itsThread = null;
      return false;
    }
    if ( itsThread.mustShutdown() ){
      Log.debug( ApplicationMessages.CATALOG, "Externally shutting down ", itsName );
      itsThread = null;
      return false;
    }
    return true;
  }

  /**
   * Called from Task.run on a pool thread when rescheduling.
   */
  void add( Task task ) { synchronized( itsTimeoutMonitor ) { itsTasks.add( task ); itsTimeoutMonitor.notify(); } }
  private void   remove( Task task ) { synchronized( itsTimeoutMonitor ) { itsTasks.remove( task ); } }
  private Task    first() { synchronized( itsTimeoutMonitor ) { if ( itsTasks.size() == 0 ) return null; return (Task)itsTasks.first(); } }

  private void startThreadIfNeeded() {
    synchronized( itsTimeoutMonitor ) {
      if ( itsThread == null ) {
        itsThread = new APIThread(itsName){
          protected void doRun(){ executeTasks(); }
          protected void shutdownNotification(){
            // An external shutdown also sets the flag, so later schedule calls are ignored.
            itIsShutdown = true; super.shutdownNotification();
          }
        };
        itsThread.start();
      }
    }
  }

  private void debug( String a, Task b ) {
  }

  Object itsTimeoutMonitor;
  String itsName;
  TreeSet itsTasks;
  APIThread itsThread;
  boolean itIsShutdown;
  private ThreadPool itsThreadPool;

  static final Comparator TASK_COMPARATOR = new Comparator() {
    public int compare( Object a, Object b ) {
      // Identity returns 0 so remove can find the exact task.
      if ( a == b ) return 0;

      // Equal times fall back to the unique IDs, so two distinct tasks never compare equal.
      long diff = ((Task)a).itsNextRun - ((Task)b).itsNextRun;
      if ( diff == 0 ) return ((Task)a).itsUniqueID - ((Task)b).itsUniqueID;
      else if ( diff < 0 ) return -1;
      else return 1;
    }
  };

}
