/*
 * Read-only view of a captured call stack that filters inspect.
 */
package com.ixderio.util.debug;

public interface ITrace {
    public abstract String getTopFrame();
    public abstract StackTraceElement[] getStackTrace();
}
