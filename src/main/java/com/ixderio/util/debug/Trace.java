/*
 * Captures the current call stack when constructed and immediately hands itself to the
 * TraceCallers singleton, so creating a Trace is the act of recording one call. Frames are exposed
 * without the two tracing frames and, optionally, without reflection accessor frames. Equality and
 * hashing compare frame strings, optionally after collapsing numbered proxy class names, so
 * identical call paths count together. Per-filename writers are shared VM-wide until reset closes
 * them.
 */
package com.ixderio.util.debug;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Represents a stack trace.
 */
final class Trace implements ITrace {
    private final Throwable itsStack; // the stack we are tracing
    private final static Pattern itsProxyPattern; // used for consolidating proxy hits
    static {
	// Matches numbered proxy class names such as $Proxy12, so frames differing only by proxy
	// number compare equal when merging.
	itsProxyPattern = Pattern.compile("\\$Proxy\\d*");
    }

    private final static Pattern itsAccessorPattern; // used for filtering reflection frames
    static {
	itsAccessorPattern = Pattern.compile("sun\\.reflect\\.(NativeMethodAccessorImpl|GeneratedMethodAccessor\\d*)\\.invoke");
    }

    private final boolean itIsMerging; // true if this trace is to consolidate/merge proxies
    private final boolean itIsSkippingAccessors; // true if this trace is to filter out "sun" accessors
    private final String itsOutputLocation; // some filename to put output stream for this trace or null
    private final IFilter itsFilter; // a filter to determine is this trace should be filtered out
    private final static HashMap itsWriters = new HashMap(); // map of all writers used in this VM

    Trace(IFilter filter, boolean isMerging, boolean isSkippingAccessors, String outputLocation) {
	// The Throwable records the stack at this point; frames are read from it each time
	// getStackTrace runs.
	itsStack = new Throwable();
        itIsMerging = isMerging;
        itIsSkippingAccessors = isSkippingAccessors;
        itsOutputLocation = outputLocation;
	itsFilter = filter;
	// Must run last, since trace() reads the filter and writer fields set above.
	TraceCallers.singleton().trace(this);
    }

    static void reset() { 
	synchronized (itsWriters) {
	    for (Iterator it = itsWriters.values().iterator(); it.hasNext();) {
		((PrintWriter) it.next()).close();
	    }
	    // Clearing after closing makes the next getWriter open the file again, truncating it.
	    itsWriters.clear();
	}
    }

    PrintWriter getWriter() {
        if (itsOutputLocation == null) {
            return null;
        } else {
	    PrintWriter writer = null;
	    synchronized (itsWriters) {
		try {
		    // One writer per file name is shared by every Trace naming it; if opening fails the
		    // exception is swallowed and null is returned.
		    writer = (PrintWriter) itsWriters.get(itsOutputLocation);
		    if (writer == null) {
			writer = new PrintWriter(new FileOutputStream(itsOutputLocation));
			itsWriters.put(itsOutputLocation, writer);
		    }
		} catch (Throwable ignored) {
		}
	    }
            return writer;
        }
    }

    boolean isFilteredOut() {
	if (itsFilter == null) return false;
	else return itsFilter.eval(this);
    }

    public String getTopFrame() {
	StackTraceElement[] elements = getStackTrace();
	if (elements == null || elements[0] == null) {
	    return null;
	} else {
	    return elements[0].toString();
	}
    }

    void printStackTrace(PrintWriter writer) {
        StackTraceElement[] elements = getStackTrace();
        for (int i = 0; i < elements.length; i++) {
            writer.println("\t" + elements[i].toString());
        }
    }

    private String merge(String frame) {
        Matcher m = itsProxyPattern.matcher(frame);
        if (!m.find()) return frame;
        // The $ is escaped because a bare $ in a replacement string starts a group reference; for
        // example "$Proxy12.run" becomes "$Proxy.run".
        return m.replaceAll("\\$Proxy");
    }

    public StackTraceElement[] getStackTrace() {
	StackTraceElement[] frames = itsStack.getStackTrace();
	ArrayList list = new ArrayList(frames.length);
	for (int i = 2, l = frames.length; i < l; i++) { // skip first 2 frames (the Trace constructor and its Tracer caller)
	    if (itIsSkippingAccessors) {
		String frame = frames[i].toString();
		Matcher m = itsAccessorPattern.matcher(frame);
		// Drops invoke frames of the listed reflection accessors, including any numbered
		// GeneratedMethodAccessor.
		if (m.find()) continue;
	    } 
	    list.add(frames[i]);
	}
	
	return(StackTraceElement[])list.toArray(new StackTraceElement[list.size()]);
    }

    public int hashCode() {
        // Summing per-frame hashes ignores frame order, so equals must still compare frames
        // position by position; with merging on, proxy numbers do not change the sum.
        int code = 0;
        StackTraceElement[] frames = getStackTrace();
        for (int i = 0; i < frames.length; i++) {
	    if (itIsMerging) {
                code += merge(frames[i].toString()).hashCode();
	    } else {
                code += frames[i].toString().hashCode();
	    }
        }

        return code;
    }

    public boolean equals(Object t) {
        Trace other = (Trace) t;
        // Cheap rejection first; equal hashes may still hide different order or content.
        if (hashCode() != other.hashCode()) return false;
        StackTraceElement[] frames = other.getStackTrace();
        StackTraceElement[] myFrames = getStackTrace();
        
        if (frames.length != myFrames.length) return false;
        
        for (int i = 0; i < frames.length; i++) {
            if (itIsMerging) {
                if (!merge(frames[i].toString()).equals(merge(myFrames[i].toString()))) return false;
            } else {
                if (!frames[i].toString().equals(myFrames[i].toString())) return false;
            } 
        }

        return true;            
    }
}
