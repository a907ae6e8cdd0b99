package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Integer for this class because typedGet(int) is declared here returning
 * Integer.
 */
@SuppressWarnings("serial")
public class VectorOfInteger extends TypedVector<Integer> {

    public VectorOfInteger() {
        super();
    }

    public VectorOfInteger(int inSize) {
        super(inSize);
    }

    public VectorOfInteger(Collection<Integer> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Integer typedGet(int index) {
        return get(index);
    }
}
