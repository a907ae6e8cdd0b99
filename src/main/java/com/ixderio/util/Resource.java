package com.ixderio.util;

import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

public class Resource implements IResource {
    protected ResourcePool<? extends IResource> itsPool;
	/** generation of the pool when the resource was created */
    protected int itsGeneration;

	/** resource is acquired */
    protected boolean itIsAcquired;
	/** resource was invalidated */
    protected boolean itWasKilled;
	/** when the resource was last released */
    protected long itsLastReleaseTime;
    

    public Resource(ResourcePool<? extends IResource> pool) {
        itsPool = pool;
        // With no pool the generation stays 0 and isInvalid() is true from the start.
        if (itsPool!=null)
            itsGeneration = itsPool.getGeneration();
    }
    
    public void release() {
        release(true);
    }

    public void release(boolean recordTime) {
        // Invalid resources are never handed back to a pool. One still held from a generation
        // that invalidateAll dropped is invalidated, so the pool closes it and stops counting it.
        if (isInvalid()) {
            if (itIsAcquired && !itWasKilled && itsPool != null)
                invalidate();
            return;
        }

        if (!itIsAcquired) {
            Log.log(ApplicationMessages.RELEASE_RESOURCE_NOT_ACQUIRED, debugInfo());
        } else {
            itIsAcquired = false;
            // With false, the previous release time is kept.
            if (recordTime)
                itsLastReleaseTime = System.currentTimeMillis();
            itsPool.release(this);
        }
    }
    
    public void invalidate() {
		itWasKilled = true;
        // Cleared so the dead resource no longer counts as held.
        itIsAcquired = false;
		if (itsPool!=null)
			itsPool.invalidate(this);
    }
    
    /** @return {@literal true} when the Resource is no longer valid */
    @Override
    public boolean isInvalid() {
        return isInvalid(false);
    }
 
    /** @return {@literal true} when the Resource is no longer valid */
    public boolean isInvalid(boolean releaseObjects) {
        return itWasKilled || (itsPool == null) || (itsPool.getGeneration() != itsGeneration);
    }
    
    @Override
    public boolean acquired() {
        return acquired(false);
    }
    
    @Override
    public boolean acquired(boolean refresh) {
        if (itIsAcquired)
            Log.log(ApplicationMessages.ACQUIRE_RESOURCE_ALREADY_ACQUIRED, debugInfo());
        else if (itsPool == null)
        	Log.log(ApplicationMessages.ACQUIRING_RESOURCE_ALREADY_CLOSED, debugInfo());
        // Marked acquired even after logging misuse; the result is always true.
        itIsAcquired = true;
        return true;
    }
    
    @Override
    public void close() {
        if (itsPool == null) 
        	Log.log(ApplicationMessages.CLOSING_RESOURCE_ALREADY_CLOSED, debugInfo());
        // A null pool makes isInvalid() true, so later release() calls do nothing.
        itsPool = null;
    }

    /* Provides debug info when the object is used incorrectly */
    @Override
    public String debugInfo() {
        StringBuilder buf = new StringBuilder(); 
        debugInfo(buf);
        return buf.toString();
    }

    @Override
    public void debugInfo(StringBuilder buf) {
        // Pool details come first, then this resource on its own tab-indented line.
        if (itsPool != null)
            itsPool.debugInfo(buf);
        buf.append('\t').append(this.toString()).append('\n');
    }

}
