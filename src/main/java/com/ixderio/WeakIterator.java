/*
 * Wraps an iterator over WeakRefEq entries and returns their referents. When a referent is
 * cleared, next removes that entry, ignoring unsupported removal, and tries the following one; if
 * none remain it returns null, so hasNext can be true while next yields null.
 */
package com.ixderio;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class WeakIterator implements Iterator {
    private Iterator itsIt;

    public WeakIterator(Iterator it) {
        itsIt = it;
    }

    public boolean hasNext() {
        return (itsIt.hasNext());
    }

    public Object next() {
        WeakRefEq thisObj;
        Object obj;
        thisObj = (WeakRefEq) itsIt.next();
        if (thisObj != null) {
            obj = thisObj.get();
            if (obj == null) {
                try {
                    itsIt.remove();
                } catch (UnsupportedOperationException uoe) {
                }
                try {
                    return next();
                } catch (NoSuchElementException nse) {
                    return null;
                }
            } else {
                return obj;
            }
        }
        return null;
    }

    public void remove() {
        itsIt.remove();
    }
}
