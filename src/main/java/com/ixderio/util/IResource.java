package com.ixderio.util;

/**
 * Resources of this type are produced by IResourcePoolEvents.create.
 */
public interface IResource
{
   public void release();
   public void release(boolean force);
   public void invalidate();
   public boolean isInvalid();
   public boolean isInvalid(boolean includingParent);
   public boolean acquired();
   public boolean acquired(boolean match);
   public void    close();
   /** Describes the resource and its pool, for messages about misuse. */
   public String  debugInfo();
   public void    debugInfo(StringBuilder buf);
}
