package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Double for this class because typedGet(int) is declared here returning
 * Double.
 */
@SuppressWarnings("serial")
public class VectorOfDouble extends TypedVector<Double> {

    public VectorOfDouble() {
        super();
    }

    public VectorOfDouble(int inSize) {
        super(inSize);
    }

    public VectorOfDouble(Collection<? extends Double> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Double typedGet(int index) {
        return get(index);
    }
}
