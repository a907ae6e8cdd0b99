/*
 * A weak reference whose hash is the referent's hash saved at construction (0 for null), so it
 * stays stable after collection. Equality is identity or equal referents via BaseUtil.equals,
 * letting a fresh wrapper find a stored one.
 */
package com.ixderio;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakRefEq extends WeakReference {
    int refHash;

    public WeakRefEq(Object inObj) {
        super(inObj);
        if (inObj != null) {
            refHash = inObj.hashCode();
        }
    }

    public WeakRefEq(Object inObj, ReferenceQueue inQ) {
        super(inObj, inQ);
        if (inObj != null) {
            refHash = inObj.hashCode();
        }
    }

    public boolean equals(Object inObj) {
        if (this == inObj)
            return true;

        if (inObj instanceof WeakRefEq) {
            WeakRefEq that = (WeakRefEq) inObj;
            return BaseUtil.equals(this.get(), that.get());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return refHash;
    }
}
