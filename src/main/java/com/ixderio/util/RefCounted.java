package com.ixderio.util;

import com.ixderio.APIIOException;
import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.io.ChunkStringWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** RefCounted is a base class for objects that need reference counting capability.
    terminate() is called when the reference count drops to zero.
    You have the option of specifying a system property ({@link CommonSettings#KEEP_REF_OBJECTS}).
    This has the side-effect of keeping a reference to
    each object that is instantiated and reference counted, together with
    the stack trace of every acquire and release.
    This helps in searching for reference leaks as long as you pay attention to and
    can manage the side effects.
    See {@link CommonSettings#KEEP_REF_OBJECTS} for more information.
*/
public class RefCounted implements IRefCounted {
    /**
     * Registry of every tracked object, filled only when KEEP_REF_OBJECTS is set at construction;
     * shared by all instances.
     */
    protected static RefObjects itsRefObjects = new RefObjects();
    /**
     * Placeholder map value, so a null from remove() can only mean the object was not registered.
     */
    protected static Object NULL_VALUE=new Object();
    
    
    /**
     * May be shared by several objects, which then serialize their counting on one lock.
     */
    private final Object itsMutex;
    private List<RefException> itsRefs;
    private int itsRefCount;
    private final boolean itKeepsRefs;

    public RefCounted() {
        this(new Object());
    }
    
	/**
	 * Constructor.
	 * 
	 * @param mutex
	 *            mutex used when modifying this object's reference counting
	 */
	public RefCounted(Object mutex) {
		itsMutex = mutex;
		// The creator owns the first reference; a matching release() brings the count to zero and
		// terminates.
		itsRefCount = 1;

        // maybe we'll keep a list of all references
        // used for debugging references
        itKeepsRefs = CommonSettings.KEEP_REF_OBJECTS.isTrue();
        // Records the creator's reference, so itsRefs is never null for an object that keeps refs.
        if (itKeepsRefs) {
            acquired();
            itsRefObjects.add(this);
        }
	}
    
    /** Acquire this object so that its reference count is <b>positive</b>, 
        which prevents actual release.
        If the current reference count of the object is not positive, there's no
        actual object resurrection; an internal error is logged instead.
    */
    public void acquire() {
        // Count states: positive is live, zero means terminate() has run, -1 marks misuse after
        // death.
        synchronized (getRefCountMonitor()) {
			if (itsRefCount>0) {
				itsRefCount++;
				if (itKeepsRefs)
				    acquired();
				return;
			} else if (itsRefCount == 0) {
				// Zero moves to -1, never back to positive, so terminate() cannot run a second
				// time.
				itsRefCount = -1;
                if (itKeepsRefs) {
                    acquired();
                    resurrecting();
                }
			} else {
                if (itKeepsRefs) {
                    acquired();
                }
			}

			// Reached only when the count was not positive; the count is not increased.
			Log.log(ApplicationMessages.INTERNAL_ERROR, new Object[]{"Resurrecting a dead object: " + this}, new Exception());
        }
    }
    
    /** Release this object so that its reference count is <b>non-positive</b>, 
        which means that if by chance the reference count is made zero, 
        the object must be terminated.
        Note that release() when the counter is not greater than
        zero only logs an internal error.
    */
    public void release() {
        synchronized (getRefCountMonitor()) {
			if (itsRefCount>0)
			{
				itsRefCount--;
                if (itKeepsRefs)
                    released();
    			// terminate() runs while the monitor is still held, exactly once, on the release
    			// that reaches zero.
    			if (itsRefCount==0)
          		    terminate();
				return;
			}
			else if (itsRefCount==0)
			{
				// A release at zero marks the object -1; later releases keep it there and only
				// log.
				itsRefCount=-1;

                if (itKeepsRefs) {
                    released();
				    overKilled();
                }
			}
			else {
                if (itKeepsRefs) {
                    released();
                }
			}
			Log.log(ApplicationMessages.INTERNAL_ERROR, new Object[]{"Releasing an object too many times: " + this}, new Exception());
        }
    }
    
    /** Perform optional cleanup when object is about to be released.  This will be called precisely one time.
     Note that you must call super.terminate() if you override this.
    */
    protected void terminate() {
        if (itKeepsRefs)
	        itsRefObjects.remove(this);
    }
    
    /** Returns the mutex to synchronize on when reference counting.
        This is the mutex given in the constructor, or if not specified,
        a new private object.
    */
    public Object getRefCountMonitor() {
        return itsMutex;
    }
    
    /** @return The reference count.
        Method should obtain the counter's synchronized monitor (using {@link #getRefCountMonitor}).
    */
    protected final int getRefCount() {
        return itsRefCount;
    }
    

    /** Used to record the stack trace of a RefCounted acquire or release */
    static public final class RefException extends Throwable {
        boolean itIsAcquired; // true if it's an acquire
        RefException(boolean p) {
            itIsAcquired=p;
        }
    }

    final void acquired() {
        referenced(true);
    }

    final void released() {
        referenced(false);
    }

    /**
     * Each entry captures the stack at the call, kept in call order for dumpStack.
     */
    final void referenced(boolean b) {
        if (itsRefs==null)
            itsRefs=new ArrayList<RefException>();
        itsRefs.add(new RefException(b));
    }


	final void overKilled() {
		try {
			ChunkStringWriter w = new ChunkStringWriter(512);
			w.write(description());
			w.write(" released too many times.\n");
			dumpStack(w);
			Log.log(ApplicationMessages.INTERNAL_ERROR, w);
		} catch (IOException ex) {
            Log.log(new APIIOException(ex));
		}
	}

	final void resurrecting() {
		try {
			ChunkStringWriter w = new ChunkStringWriter(512);
			w.write(description());
			w.write(" is being resurrected.\n");
			dumpStack(w);
			Log.log(ApplicationMessages.INTERNAL_ERROR, w);
		} catch (IOException ex) {
            Log.log(new APIIOException(ex));
		}
	}

    /** Debugging mechanism that allows special print logic.
        Must be called within a synchronized block on getRefCountMonitor().
        If you override this method to print something,
        you must call super.dumpStack(Writer) at the end.
    */
    protected void dumpStack(Writer w) throws IOException {
        dumpStack(w, itsRefs);
    }

    public String toString() {
        return description();
    }
    private String description() {
        return super.toString() + "(ref=" + itsRefCount + ')';
    }

    static final void dumpStack(Writer w, List<RefException> refs) throws IOException {
        w.write("List of acquire/release listed chronologically.\n");
        final int sz = refs.size();
        for (int ix=0; ix < sz; ++ix) {
            // The last entry is the most recent call, the one that triggered an overKilled or
            // resurrecting dump.
            final RefException ex = refs.get(ix);
            if (ex.itIsAcquired) {
                w.write("\tAcquired");
            } else {
                w.write("\tReleased");
            }
            if ((ix+1) == sz)
                w.write(" (THE FAULTY ONE)");
            w.write('\n');
            StackTraceElement[] ee = ex.getStackTrace();
            // Frames 0 and 1 are referenced() and acquired()/released(); starting at 2 shows
            // acquire()/release() and its callers.
            for (int iy = 2; iy < ee.length; ++iy) {
                String line = ee[iy].toString();
                w.write("\t\tat ");
                w.write(line);
                w.write("\n");
            }
        }
    }

    /** Dump all the references for all the objects that have their references counted.  
        These - and the counting of the references - are only collected
        if {@link CommonSettings#KEEP_REF_OBJECTS} is true.
    */
    static public void dumpAll(Writer w) throws IOException {
        itsRefObjects.dump(w);
    }
    

	static protected class RefObjects {
	    /**
	     * Keyed by identity, so objects with overridden equals/hashCode are each tracked
	     * separately.
	     */
	    protected Map<RefCounted, Object> itsRefObjects = new IdentityHashMap<RefCounted, Object>();
	    
		public synchronized void add(RefCounted o) {
		    itsRefObjects.put(o, RefCounted.NULL_VALUE);
	    }
	    
		public synchronized void remove(RefCounted o) {
	        if (null == itsRefObjects.remove(o)) // Object.remove() with IdentityHashMap
	            Log.log(ApplicationMessages.INTERNAL_ERROR, new Object[]{"Failed to remove RefObject because it could not be located: " + o}, new Exception());
	    }
	    
        public synchronized void dump(Writer w) throws IOException {
            // The object monitors are not taken while dumping, so counts shown may be changing.
            try {
                w.write("Dumping all references (");
                w.write(Integer.toString(itsRefObjects.size()));
                w.write("):\n\n");

                for (RefCounted o : itsRefObjects.keySet()) {
                    w.write(o.description());
                    w.write(" reference history:\n");
                    o.dumpStack(w);
                    w.write("\n");
                }
            } catch (IOException ex) {
                Log.log(new APIIOException(ex));
                // Writes the failure into the same writer; if that write fails too, the exception
                // reaches the caller.
                w.write(ex.toString());
            }
        }
	}

}
