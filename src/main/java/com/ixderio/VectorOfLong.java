package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Long for this class because typedGet(int) is declared here returning
 * Long.
 */
@SuppressWarnings("serial")
public class VectorOfLong extends TypedVector<Long> {

    public VectorOfLong() {
        super();
    }

    public VectorOfLong(int inSize) {
        super(inSize);
    }

    public VectorOfLong(Collection<? extends Long> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Long typedGet(int index) {
        return get(index);
    }
}
