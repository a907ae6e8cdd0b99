package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Byte for this class because typedGet(int) is declared here returning
 * Byte.
 */
@SuppressWarnings("serial")
public class VectorOfByte extends TypedVector<Byte> {

    public VectorOfByte() {
        super();
    }

    public VectorOfByte(int inSize) {
        super(inSize);
    }

    public VectorOfByte(Collection<? extends Byte> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Byte typedGet(int index) {
        return get(index);
    }
}
