package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;

/**
 * Gives access to a minimal set of floating resources.
 * Causes no inconvenience.
 * Tries to do the best it can.
 * <p>
 * It is up to the subclass to decide what type of Resource is instantiated.
 */
public abstract class SoftPool implements IResourcePoolEvents {

  /** @return A suitable resource. */
  public Resource get() {
    try {
      return (Resource) itsResourcePool.acquire();
    }
    catch ( APIException e ) {
      // Acquire failure is logged as an internal error. With assertions on it fails; otherwise the
      // caller gets null.
      Log.log( new InternalErrorException("Failed to acquire resource.",e) );
      assert false;
      return null;
    }
  }

  // --
  // Implemented/extended methods.
  // --

  protected abstract Resource createResource();

  /**
   * Pool callback; every new resource comes from the subclass's createResource.
   */
  public IResource create() throws APIException {
    return createResource();
  }

  public void allResourcesAreUnused() {}

  public void allResourcesAreClosed() {}

  // --
  // Inner classes.
  // --

  private static class ResourcePool extends com.ixderio.util.ResourcePool {
    /**
     * SoftPool passes an auto-close delay of 5*60*1000 = 300000 ms.
     */
    public ResourcePool( IResourcePoolEvents source, long autoCloseDelay ) {
      super(source, autoCloseDelay);
    }
    /**
     * We want the pool to be very conservative.
     */
    protected int getMinExtraResourcesToKeep() { return 10; }
    /**
     * We want the pool to be stretchy, like a spring, for freedom of use.
     */
    protected int getExtraResourcesShrinkRate() { return 2; }
  }

  public static abstract class Resource extends com.ixderio.util.Resource {
    protected Resource( SoftPool pool ){
      // Resources attach to the pool's inner ResourcePool, so subclasses must construct them with
      // this SoftPool.
      super(pool.itsResourcePool);
    }
  }

  // --
  // Member variables.
  // --

  private ResourcePool itsResourcePool = new ResourcePool(this, 5*60*1000);
}
