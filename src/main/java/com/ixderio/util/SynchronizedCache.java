/*
 * Wraps another cache so that get, put, remove, clear and sweep each run while holding one
 * monitor, letting threads share it; the expiry setters forward without locking.
 */
package com.ixderio.util;

public class SynchronizedCache implements ICache {

  public SynchronizedCache( ICache cache ) {
    itsDelegate = cache;
    itsMonitor = this;
  }

  /**
   * A shared monitor lets callers hold the same lock around several calls so they act as one step.
   */
  public SynchronizedCache( ICache cache, Object monitor ) {
    itsDelegate = cache;
    itsMonitor = monitor;
  }

  public void setLastAccessExpiry( long expiry ){
    itsDelegate.setLastAccessExpiry( expiry );
  }
  public void setCreationExpiry( long expiry ){
    itsDelegate.setCreationExpiry( expiry );
  }

  public boolean containsKey( Object key ) {
    throw new RuntimeException("TODO --- remove this before the checkin.");
  }

  public Object get( Object key ) {
    synchronized( itsMonitor ) { return itsDelegate.get( key ); }
  }

  public Object put( Object key, Object value ) {
    synchronized( itsMonitor ) { return itsDelegate.put( key, value ); }
  }

  public Object remove( Object key ) {
    synchronized( itsMonitor ) { return itsDelegate.remove( key ); }
  }

  public void clear() {
    synchronized( itsMonitor ) { itsDelegate.clear(); }
  }

  public void sweep(){
    synchronized( itsMonitor ) { itsDelegate.sweep(); }
  }

  // --
  // Member variables.
  // --

  private ICache itsDelegate;
  /**
   * This wrapper or the object passed in; each locked call synchronizes on it.
   */
  private Object itsMonitor;
}
