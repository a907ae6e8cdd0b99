/*
 * Walks an object graph depth-first through reflection, descending into every non-null field of
 * each BaseData and every non-null element of each Collection. An identity map records each
 * BaseData already entered, so shared or cyclic references are processed once. That map persists
 * across traverse calls until reset is called. Subclasses act on values by overriding
 * process(BaseData, Field, Object) or shouldProcess, and can throw the shared ALL_DONE exception
 * to end the walk early; traverse swallows it.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

// ================================================================================================

public class BaseDataTraversal {
    /**
     * A single shared instance that subclasses throw to stop a walk; traverse catches it, so it
     * never reaches callers of traverse.
     */
    protected static AllDoneException ALL_DONE = new AllDoneException();

    /**
     * Keyed by identity rather than equals, so two equal but distinct BaseData objects are each
     * visited; the value repeats the key and only its presence matters.
     */
    protected Map<BaseData,BaseData> itsVisited = new IdentityHashMap<BaseData,BaseData>();

    /**
     * Reset the set of visited BaseData objects.
     */
    public void reset() {
        itsVisited.clear();
    }

    /**
     * An AllDoneException thrown anywhere in the recursion unwinds the whole walk and returns
     * normally, while other APIExceptions propagate. Visited marks are kept afterwards, so call
     * reset before walking the same graph again.
     */
    public void traverse(Object objGraph) throws APIException {
        try {
            process(objGraph);
        } catch (AllDoneException ade) {
            // Ignore this, we are done traversing
        }
    }

    /**
     * Anything that is neither a BaseData nor a Collection, including null, arrays and maps, is
     * silently skipped.
     */
    protected void process(Object obj) throws APIException {
        // Null objects are ignored
        if (obj instanceof BaseData) {
            BaseData bd = (BaseData) obj;
            if (shouldProcess(bd))
                processBaseData(bd);
        }
        else if (obj instanceof Collection<?>) {
            Collection<?> items = (Collection<?>) obj;
            processCollection(items);
        }
    }

    protected void process(BaseData bd, Field fld, Object value) throws APIException {
        // The default behavior is to drop down into the value
        process(value);
    }

    /**
     * The null and leaf checks run before isVisited, so such objects are never recorded in the
     * visited map.
     */
    protected boolean shouldProcess(BaseData bd) throws APIException {
        if (bd._getIsNull())
            return false;
        if (bd._getIsLeaf())
            return false;
        if (isVisited(bd))
            return false;

        return true;
    }

    /**
     * Not a pure query: the first call for an object records it and returns false, and every later
     * call for the same object returns true.
     */
    protected boolean isVisited(BaseData bd) {
        BaseData stored = itsVisited.put(bd, bd);
        if (stored == null)
            return false;
        else
            return true;
    }

    protected void processBaseData(BaseData bd) throws APIException {
        // Each non-null field value is handed to the per-field hook together with its owner and
        // Field, so subclasses see where a value came from.
        Field[] flds = Util.getAllFields(bd.getClass());
        int len = Util.length(flds);
        for (int i1=0; i1<len; ++i1) {
            Field fld = flds[i1];
            Object value = Reflection.getField(fld, bd);
            if (value != null)
                process(bd, fld, value);
        }
    }

    protected void processCollection(Collection<?> items) throws APIException {
        for (Object item : items) {
            if (item != null)
                process(item);
        }
    }

    public static Field getField(Class<?> cls, String name) throws APIException {
        Field[] flds = Util.getAllFields(cls);
        int len = Util.length(flds);
        for (int i1=0; i1<len; ++i1) {
            Field fld = flds[i1];
            if (name.equals(fld.getName()))
                return fld;
        }
        // Didn't find field with that name
        return null;
    }

    // ================================================================================================

    protected static class AllDoneException extends APIException {
        private static final long serialVersionUID = 1L;

        /**
         * Carries a generic catalog message because the exception only signals completion and is
         * never reported.
         */
        public AllDoneException() {
            super(ApplicationMessages.EXCEPTION);
        }
    }
}
