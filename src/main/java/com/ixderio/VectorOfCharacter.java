package com.ixderio;

import java.util.Collection;

/**
 * getEntityClass reports Character for this class because typedGet(int) is declared here returning
 * Character.
 */
@SuppressWarnings("serial")
public class VectorOfCharacter extends TypedVector<Character> {

    public VectorOfCharacter() {
        super();
    }

    public VectorOfCharacter(int inSize) {
        super(inSize);
    }

    public VectorOfCharacter(Collection<? extends Character> col) {
        super(col);
    }

    // Looked up by name in TypedVector.getEntityClass to find the element type.
    public Character typedGet(int index) {
        return get(index);
    }
}
