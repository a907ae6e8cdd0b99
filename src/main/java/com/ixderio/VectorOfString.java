package com.ixderio;

import java.util.Arrays;
import java.util.Collection;

@SuppressWarnings("serial")
public class VectorOfString extends TypedVector<String> {

    public VectorOfString() {
        super();
    }

    public VectorOfString(int inSize) {
        super(inSize);
    }

    public VectorOfString(Collection<String> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public String typedGet(int index) {
        return get(index);
    }

    /**
     * A null string gives an empty vector, not one holding null.
     */
    public static VectorOfString create(String inStr) {
        VectorOfString ret = new VectorOfString();
        if (inStr != null) {
            ret.add(inStr);
        }
        return ret;
    }

    /**
     * inStr must not be null. Its elements are copied into the new vector.
     */
    public static VectorOfString create(String[] inStr) {
        return new VectorOfString(Arrays.asList(inStr));
    }

    /**
     * equalsIgnoreCase two collections
     */
    public boolean equalsIgnoreCase(VectorOfString that) {
        // Both vectors stay locked so neither changes while they are compared. Elements are
        // compared pairwise ignoring case, stopping at the first mismatch.
        // The two locks are always taken in the same order.
        Object first = System.identityHashCode(this) <= System.identityHashCode(that) ? this : that;
        Object second = first == this ? that : this;
        Object tie = System.identityHashCode(this) == System.identityHashCode(that) ? VectorOfString.class : first;
        synchronized (tie) {
        synchronized (first) {
            synchronized (second) {
                if (this == that) {
                    return true;
                }
    
                if (this.size() != that.size()) {
                    return false;
                }
    
                boolean bEqual = true;
                int i = 0;
                while (i < size() && bEqual) {
                    bEqual = BaseUtil.equalsIgnoreCase(typedGet(i), that.typedGet(i));
                    i++;
                }
    
                return bEqual;
            }
        }
        }
    }

}
