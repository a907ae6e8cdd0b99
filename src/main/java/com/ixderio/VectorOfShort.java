package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Short for this class because typedGet(int) is declared here returning
 * Short.
 */
@SuppressWarnings("serial")
public class VectorOfShort extends TypedVector<Short> {

    public VectorOfShort() {
        super();
    }

    public VectorOfShort(int inSize) {
        super(inSize);
    }

    public VectorOfShort(Collection<? extends Short> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Short typedGet(int index) {
        return get(index);
    }
}
