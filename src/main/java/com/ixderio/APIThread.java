package com.ixderio;

/**
 * Thread that registers itself with APIThreadMgr while running, so it can be
 * signaled to shut down and waited for.
 * <ul>
 * <li>In the application shutdown sequence, use
 * APIThreadMgr.shutdown(true/false) to signal all threads to shutdown and use
 * APIThreadMgr.waitForShutdown(timeout) to wait for them to die.</li>
 * </ul>
 */
public class APIThread extends Thread {
  private static final String GROUP_NAME;
  public static final ThreadGroup GROUP;

  static {
    String name = APIFactory.getProperty("com.ixderio.APIThread.name");
    if (BaseUtil.isBlank(name)) {
      name = ProductInfo.getProductName();
    }
    if (BaseUtil.isBlank(name)) {
      name = "Ixderio";
    }
    GROUP_NAME = name;
    ThreadGroup parent = Thread.currentThread().getThreadGroup();
    try {
    // find the main group
      while (true) {
        ThreadGroup tmp = parent.getParent();
        if (tmp == null) {
          break;
        }
        parent = tmp;
      }
    }
    catch (Throwable ex) {
      // unable to walk up, use the last known group as parent
    }
    ThreadGroup temp;
    try {
      temp = new ThreadGroup(parent, GROUP_NAME);
    }
    catch (Throwable ex) {
      temp = new ThreadGroup(GROUP_NAME);
    }
    GROUP = temp;
  }

  private boolean itIsShutingdown;
  private Runnable itsTarget;

  public APIThread(String name) {
    super(GROUP, validateName(name));
  }

  public APIThread(Runnable target, String name) {
    super(GROUP, validateName(name));
    itsTarget = target;
  }

  public APIThread(ThreadGroup group, String name) {
    super(group, validateName(name));
  }

  public APIThread(ThreadGroup group, Runnable target, String name) {
    super(group, validateName(name));
    itsTarget = target;
  }

  public boolean mustShutdown() {
    return itIsShutingdown;
  }

  /** @return true if thread must shutdown */
  public static boolean thisMustShutdown() {
    Thread thread = Thread.currentThread();
    if (thread instanceof APIThread) {
      return ((APIThread) thread).mustShutdown();
    }
    else {
      return false;
    }
  }

  /**
   * Trigger shutdown of this thread and optionally wait for exit. The default
   * behavior is to interrupt the thread. If the application code needs a
   * precise control on how shutdown is triggered, it should override
   * shutdownNotification.
   * 
   * @param waitForExit
   *            set to true to wait for thread exit, set to false otherwize.
   */
  public synchronized void shutdown(boolean waitForExit) {
    if (isAlive()) {
      if (!itIsShutingdown) {
        itIsShutingdown = true;
        shutdownNotification();
      }
      if (waitForExit) {
        try {
          join();
        }
        catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /**
   * Wait for the thread to exit.
   * 
   * @param timeout
   *            specify the number of milliseconds to wait. 0 means no wait
   *            (just check) -1 means wait forever
   * @return true if thread has not exited.
   */
  public synchronized boolean waitForShutdown(long timeout) {
    if (timeout == 0) {
      return isAlive();
    }
    else if (!isAlive()) {
      return false;
    }
    try {
      if (timeout < 0) {
        join();
      }
      else {
        join(timeout);
      }
    }
    catch (InterruptedException ex) {
    }
    return isAlive();
  }

  public final void run() {
    APIThreadMgr.add(this);
    try {
      if (itsTarget == null) {
        doRun();
      }
      else {
        itsTarget.run();
      }
    }
    finally {
      APIThreadMgr.remove(this);
    }
  }

  public static String getLongName(Thread thread) {
    ThreadGroup threadGroup = thread.getThreadGroup();
    StringBuffer buffer = new StringBuffer();
    boolean first = true;
    synchronized (buffer) {
      buffer.append(thread.getClass().getName());
      buffer.append('@').append(Integer.toHexString(thread.hashCode()));
      buffer.append("[");
      buffer.append(thread.getName());
      buffer.append("][");
      buffer.append(GROUP_NAME);
      buffer.append("][");
      while (threadGroup != null) {
        if (first) {
          first = false;
        }
        else {
          buffer.append(",");
        }
        buffer.append(threadGroup.getName());
        try {
          threadGroup = threadGroup.getParent();
        }
        catch (Throwable ex) {
          // unable to walk up, break out of the loop.
          break;
        }
      }
      buffer.append("]");
    }
    return buffer.toString();
  }

  protected void doRun() {

  }

  protected void shutdownNotification() {
    interrupt();
  }

  private static String validateName(String name) {
    if (name == null)
      throw new RuntimeException("You must give a name to your thread.");
    return name;
  }
}
