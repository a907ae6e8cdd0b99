/*
 * Decides per trace whether it is filtered out; true drops it.
 */
package com.ixderio.util.debug;

public interface IFilter {
    public boolean eval(ITrace trace);
}
