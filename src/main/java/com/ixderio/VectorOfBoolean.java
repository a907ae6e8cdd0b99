package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Boolean for this class because typedGet(int) is declared here returning
 * Boolean.
 */
@SuppressWarnings("serial")
public class VectorOfBoolean extends TypedVector<Boolean> {

    public VectorOfBoolean() {
        super();
    }

    public VectorOfBoolean(int inSize) {
        super(inSize);
    }

    public VectorOfBoolean(Collection<? extends Boolean> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Boolean typedGet(int index) {
        return get(index);
    }
}
