/*
 * Collects indented trace text in a StringBuilder, with a per-thread stack of Trace instances
 * controlling nesting. push with no argument reuses the bottom Trace (or creates one on an empty
 * stack) so nested calls share one buffer, while push(Trace) nests a separate buffer; pop must get
 * the Trace on top and copies a separate buffer's text into the one beneath. Every static entry
 * point returns null or false when Features reports tracing off, so callers must tolerate a null
 * Trace.
 */
package com.ixderio;

import com.ixderio.catalog.Catalog;
import com.ixderio.util.Util;

import java.util.ArrayList;
import java.util.List;

public final class Trace {
    public static final String SEPARATOR_DASHED = "----------------------------------------------------------------";
    public static final String SEPARATOR_EQUALS = "================================================================";

    private static final String INDENT = "    ";

    /**
     * Each thread starts with its own empty list, so pushes on one thread are never seen by
     * another.
     */
    private static ThreadLocal<List<Trace>> itsStack = new ThreadLocal<List<Trace>>() {
        protected List<Trace> initialValue() {
            return new ArrayList<Trace>();
        }
    };
    public StringBuilder itsBuffer = new StringBuilder();
    public StringBuilder itsIndent = new StringBuilder();
    public boolean itIsNewLine = true;

    /**
     * Returns the bottom of the stack, the outermost Trace, not the most recently pushed one.
     */
    public static Trace get() {
        if (!isTurnedOn()) {
            return null;
        }

        List<Trace> stack = getStack();
        if (stack.size() == 0) {
            return null;
        }

        return stack.get(0);
    }

    public static Trace push() {
        if (!isTurnedOn()) {
            return null;
        }

        List<Trace> stack = getStack();
        Trace trace;
        // The bottom entry is pushed again rather than a new one, so every push needs its own pop
        // before the stack reaches size zero.
        if (stack.size() == 0) {
            trace = new Trace();
            stack.add(trace);
        } else {
            trace = stack.get(0);
            stack.add(trace);
        }

        return trace;
    }

    public static Trace push(Trace inTrace) {
        if (!isTurnedOn()) {
            return null;
        }

        List<Trace> stack = getStack();
        stack.add(inTrace);
        return inTrace;
    }

    public static boolean pop(Trace inTrace) {
        if (!isTurnedOn()) {
            return false;
        }

        List<Trace> stack = getStack();
        int size = stack.size();
        // The top is removed before the identity check, so a mismatched pop still shrinks the
        // stack; with an empty stack, remove gets -1 and throws.
        Trace trace = stack.remove(size - 1);
        if (trace != inTrace) {
            throw new IllegalStateException("Popping up invalid trace.");
        }
        size--;

        if (size == 0) {
            return true; // caller need to decide if we need to output
        }

        // Example: push() gives A, push(B) then pop(B) leaves A on top, which differs from B, so
        // B's text is appended to A at A's indent; popping a reused A over A copies nothing.
        if (stack.get(size - 1) != trace) {
            stack.get(size - 1).printAndIndent(trace.toString());
        }

        return false;
    }

    private static List<Trace> getStack() {
        return itsStack.get();
    }

    public static boolean isTurnedOn() {
        return Features.singleton().getIsTracingExecution();
    }

    public String toString() {
        return itsBuffer.toString();
    }

    public void indent() {
        itsIndent.append(INDENT);
    }

    /**
     * Must follow a matching indent(); with fewer than four indent characters, setLength gets a
     * negative value and throws.
     */
    public void unindent() {
        itsIndent.setLength(itsIndent.length() - INDENT.length());
    }

    public void clear() {
        itsBuffer.setLength(0);
        itsIndent.setLength(0);
        itIsNewLine = true;
    }

    /**
     * Clearing itIsNewLine first stops print from prefixing the indent again, since
     * BaseUtil.indent already receives it.
     */
    public void printAndIndent(Object inObj) {
        String indented = BaseUtil.indent(inObj.toString(), itsIndent.toString());
        itIsNewLine = false;
        print(indented);
    }

    /**
     * Non-null strings are wrapped in double quotes; null prints as the bare word null.
     */
    public void printStr(String inObj) {
        if (inObj == null) {
            print("null");
        } else {
            print("\"");
            print(inObj);
            print("\"");
        }
    }

    public void println() {
        itsBuffer.append('\n');
        itIsNewLine = true;
    }

    public void print(Throwable inT) {
        printAndIndent(Util.getMessage(inT));
        println();
        printAndIndent(APIException.stackDump(inT));
    }

    /**
     * The indent is written once, only at line start, then each element via StringBuilder.append,
     * which writes null elements as null.
     */
    public void print(Object... inObjs) {
        if (inObjs == null) {
            return;
        }
        indentIfNeeded();
        for (Object obj : inObjs) {
            itsBuffer.append(obj);
        }
    }

    public void println(Object... inObjs) {
        print(inObjs);
        itsBuffer.append('\n');
        itIsNewLine = true;
    }

    /**
     * The buffer is left intact after logging, so call clear() to start over.
     */
    public void log(Catalog inCat, String prefix) {
        if (prefix == null) {
            Log.forceDebug(inCat, this.toString());
        } else {
            Log.forceDebug(inCat, prefix + this.toString());
        }
    }

    void indentIfNeeded() {
        if (itIsNewLine) {
            itsBuffer.append(itsIndent);
            itIsNewLine = false;
        }
    }
}
