package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Float for this class because typedGet(int) is declared here returning
 * Float.
 */
@SuppressWarnings("serial")
public class VectorOfFloat extends TypedVector<Float> {

    public VectorOfFloat() {
        super();
    }

    public VectorOfFloat(int inSize) {
        super(inSize);
    }

    public VectorOfFloat(Collection<? extends Float> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Float typedGet(int index) {
        return get(index);
    }
}
