/*
 * Static entry points: each trace call records the current stack, print dumps the collected
 * counts, and reset clears counts and closes per-file writers. The short trace forms merge proxies
 * and skip accessor frames, with no filter.
 */
package com.ixderio.util.debug;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/*
 * Entry point for debugging stack traces in arbitrary places
 * of code.
 * Clients should simply invoke one of the trace methods.
 */
public class Tracer {   
    public static void trace(IFilter filter, boolean isMerging, boolean isSkippingAccessors, String outputLocation) {
	// The new object is discarded; its constructor does the recording.
	new Trace(filter, isMerging, isSkippingAccessors, outputLocation);
    }

    public static void trace(String outputLocation) {
	new Trace(null, true, true, outputLocation);
    }

    public static void trace() {
	new Trace(null, true, true, null);
    }

    public static void print(PrintWriter output, int omitCallCount) {
	TraceCallers.singleton().dumpCalls(output, omitCallCount);
    }

    public static void print(String outputLocation, int omitCallCount) {
	PrintWriter writer = null;
	try {
	    // Opens a new stream, truncating the file; an open failure is rethrown as
	    // IllegalArgumentException.
	    if (outputLocation != null) 
		writer = new PrintWriter(new FileOutputStream(outputLocation));
	} catch (Throwable t) {
	    throw new IllegalArgumentException("Cannot open trace output: " + outputLocation, t);
	}

	TraceCallers.singleton().dumpCalls(writer, omitCallCount);
	if (writer != null) writer.close();
    }

    public static void reset() {
	TraceCallers.singleton().reset();
	Trace.reset();
    }
}
