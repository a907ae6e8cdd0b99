/*
 * Counts recorded traces twice: per distinct stack, keyed by the Trace's own equals and hashCode,
 * and per top-frame string. Trace constructors feed it through trace(), and dumpCalls prints both
 * tables sorted by count, highest first. All map access locks on the singleton.
 */
package com.ixderio.util.debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * A singleton class that keeps track of stack traces and prints out the traces and the number of times they have been called.
 */
final class TraceCallers {
    private abstract class Counter implements Comparable {
	protected int itsCount; 
        protected PrintWriter itsOutput; // if set, output goes here instead of the writer passed to print
	
	Counter(PrintWriter output) {
	    // Starts at one because a counter is only created on the first hit it counts.
	    itsCount = 1; 
            itsOutput = output;
	}

	void increment() { itsCount++; }
	int getCount() { return itsCount; }
	public int compareTo(Object o) {
            Counter other = (Counter) o;
            if (itsCount == other.getCount()) return 0;
            else if (itsCount < other.getCount()) return -1;
            else return 1;
	}

	/*
	 * Prints this counter to the given writer.
	 */
	abstract void print(PrintWriter writer);
    }

    private final class StackCounter extends Counter {
	Trace itsTrace;

	StackCounter(Trace t) {
	    // The writer is fixed at the first hit; later equal traces naming another file still print
	    // here.
	    super(t.getWriter());
	    itsTrace = t; 
	}

	void print(PrintWriter writer) {
	    if (itsOutput != null) writer = itsOutput;
	    writer.print("Calls: ");
	    writer.println(itsCount);
	    itsTrace.printStackTrace(writer);
	    writer.println("");
	    writer.flush();
	}

    }

    private final class FrameCounter extends Counter {
	String itsFrame;

	FrameCounter(String frame, PrintWriter writer) { 
	    super(writer);
	    itsFrame = frame; 
	}

	void print(PrintWriter writer) {
	    if (itsOutput != null) writer = itsOutput;
	    writer.print(itsFrame);
	    writer.print(" - Total Calls: ");
	    writer.println(itsCount);
	    writer.println("");
	    writer.flush();
	}
    }
	    
    private HashMap itsCalls; // counts per full stack trace
    private HashMap itsTotalCalls; // counts per top frame
    static TraceCallers itsSingleton = new TraceCallers();

    static TraceCallers singleton() { return itsSingleton; }
    
    private TraceCallers() { 
	itsCalls = new HashMap(); 
	itsTotalCalls = new HashMap();
    }
    

    void trace(Trace t) {
	// The filter runs outside the lock; a true result drops the trace from both tables.
	if (t.isFilteredOut()) return;

	synchronized (itsSingleton) {
	    // Lookup uses Trace.equals, so a trace with the same frames, merged when merging is on,
	    // bumps the existing counter.
	    StackCounter cnt = (StackCounter) itsCalls.get(t);
	    if (cnt != null) {
		cnt.increment();
	    } else {
		cnt = new StackCounter(t);
		itsCalls.put(t, cnt);
	    }
	    
	    // Top-frame totals key on the unmerged string of the first kept frame, so different proxy
	    // numbers count separately here.
	    String frame = t.getTopFrame();
	    FrameCounter fcnt = (FrameCounter) itsTotalCalls.get(frame);
	    if (fcnt != null) {
		fcnt.increment();
	    } else {
		fcnt = new FrameCounter(frame, t.getWriter());
		itsTotalCalls.put(frame, fcnt);
	    }
	}
    }

    void reset() {
	synchronized (itsSingleton) {
	    // Fresh maps drop all counts; writers held by old counters are not closed here.
	    itsCalls = new HashMap();
	    itsTotalCalls = new HashMap();
	}
    }

    void dumpCalls(PrintWriter writer, int omitLevel) {
	synchronized (itsSingleton) {
	    // Top-frame totals print first, then per-stack counts after a blank gap.
	    dump(writer, omitLevel, itsTotalCalls);
	    writer.println("\n");
	    dump(writer, omitLevel, itsCalls);
	}
    }

    private void dump(PrintWriter writer, int omitLevel, Map m) {
	int size = m.size();
	Iterator i = m.entrySet().iterator();
	ArrayList list = new ArrayList(size);
	while (i.hasNext()) list.add(((Map.Entry)i.next()).getValue());
	// Counters compare by count, so reverse order prints the most frequent first.
	Collections.sort(list, Collections.reverseOrder());
	
	Counter cnt;
	Iterator sorted = list.iterator();
	while (sorted.hasNext()) {
	    cnt = (Counter)sorted.next();
	    // An omitLevel of 0 prints everything; otherwise only counters reaching it print, e.g. 3
	    // keeps counts of 3 and above and skips 1 and 2.
	    if (omitLevel == 0 || cnt.getCount() >= omitLevel) 
		cnt.print(writer);
	}
    }
}
