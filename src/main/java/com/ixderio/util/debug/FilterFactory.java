/*
 * Builds IFilter instances that decide, per trace, whether it is filtered out; a true result from
 * eval drops the trace. Inclusion and exclusion filters scan every frame string for any of the
 * given substrings and are cached per array.
 */
package com.ixderio.util.debug;

import java.util.HashMap;

public class FilterFactory {
    private static IFilter FALSE = new IFilter() {
            public boolean eval(ITrace t) { return false; }
        };

    private static IFilter TRUE = new IFilter() {
            public boolean eval(ITrace t) { return true; }
        };

    private static HashMap itsInFilters = new HashMap(); // eliminate duplicates
    private static HashMap itsExFilters = new HashMap(); // eliminate duplicates

    /**
     * The instance test runs once here, not per trace; the returned constant filter then drops
     * every trace (TRUE) or none (FALSE).
     */
    public static IFilter isA(Object o, Class c) {
        if (c.isInstance(o)) return TRUE;
        return FALSE;
    }

    public static synchronized IFilter inclusion(String[] frames) {
        // HashMap keys arrays by identity, so only the same array instance reuses a filter; a new
        // array with equal contents creates another.
        IFilter in = (IFilter)itsInFilters.get(frames);
        if (in != null) return in;
        InclusionFilter f = new InclusionFilter(frames);
        itsInFilters.put(frames, f);
        return f;
    }

    public static synchronized IFilter exclusion(String[] frames) {
        IFilter ex = (IFilter)itsExFilters.get(frames);
        if (ex != null) return ex;
        ExclusionFilter f = new ExclusionFilter(frames);
        itsExFilters.put(frames, f);
        return f;
    }

    private static class InclusionFilter implements IFilter {
        private String[] itsFrames;
        private InclusionFilter(String[] frames) { itsFrames = frames; }
        public boolean eval(ITrace t) {
            StackTraceElement[] s = t.getStackTrace();
            for (int i = 0; i < s.length; i++) {
                String frame = s[i].toString();
                for (int x = 0; x < itsFrames.length; x++) {
                    // Any frame containing any listed substring keeps the trace; with an empty
                    // array or an empty stack, eval returns true and the trace is dropped.
                    if (frame.indexOf(itsFrames[x]) != -1) return false;
                }
            }

            return true;
        }
    }

    private static class ExclusionFilter extends InclusionFilter {
        private ExclusionFilter(String[] frames) { super(frames); }
        /**
         * Inverting the scan drops traces that match a listed substring and keeps all others.
         */
        public boolean eval(ITrace t) { return !super.eval(t); }
    }
}
