package com.ixderio;

/**
 * Simple class to create an incrementable integer, so that it can be
 * passed and used more easily.
 */
public class IntClass {

  /**
   * When false the methods take no lock, so the instance must be confined to one thread.
   */
  boolean mySync = true;
  int myValue = 0;


  /**
   * Constructor with default values.
   */
  public IntClass() {
    super();
  }

  /**
   * Constructor which allows thread support to be turned off.
   */
  public IntClass(boolean doSync) {
    super();
    mySync = doSync;
  }

  /**
   * Constructor which allows the initial value to be set.
   */
  public IntClass(int theValue) {
    super();
    myValue = theValue;
  }

  /**
   * Constructor which allows the initial value to be set, and whether or not
   * "synchronized" methods should be used.
   */
  public IntClass(int theValue, boolean doSync) {
    super();
    myValue = theValue;
    mySync = doSync;
  }

  /**
   * Increment the counter, and return the previous value.
   */
  public int increment() {
    if (mySync)
      synchronized (this) {
        // Post-increment returns the value before the change: 5 returns 5 and leaves 6.
        // Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
        return myValue++;
      }
    else
      return myValue++;
  }

  /**
   * Decrement the counter, and return the previous value.
   */
  public int decrement() {
    if (mySync)
      synchronized (this) {
        return myValue--;
      }
    else
      return myValue--;
  }


  /**
   * Access the current value of the counter.
   */
  public int get() {
    // Taking the lock, when enabled, also makes writes from other threads visible to this read.
    if (mySync)
      synchronized (this) {
        return myValue;
      }
    else
      return myValue;
  }

  /**
   * Set the value of the counter, and return the previous value.
   */
  public int set(int theValue) {
    int retval;

    // The read and the write share one lock so no other update can fall between them.
    if (mySync) {
      synchronized (this) {
        retval = myValue;
        myValue = theValue;
      }
    }
    else {
      retval = myValue;
      myValue = theValue;
    }

    return retval;
  }
}
