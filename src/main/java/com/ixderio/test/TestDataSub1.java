package com.ixderio.test;

import com.ixderio.TypedVector;
import com.ixderio.config.FieldInfo;

/**
 * All data fields and accessors are inherited from TestData; only this FieldInfo is added.
 */
public class TestDataSub1 extends TestData
 {
    static final FieldInfo itsKeyNameInfo = new FieldInfo( true);

 /**
  * This nested Vector shadows java.util.Vector inside the class, so the list constructor must
  * spell out java.util.Vector.
  */
 public static class Vector extends TypedVector {
        /**
         * Default constructor or TypedVector.
         */
        public Vector()
        {
            super();
        }

        /**
         * Create a TypedVector with a known size.
         * 
         * @param size is the size of this vector
         */
        public Vector( int size)
        {
            super( size);
        }

        /**
         * Create a TypedVector with an existing data structure. This vector does not
         * have to contain items of type T, but after converted to an ArrayList<T> the
         * underlying data structure must hold only objects of type T.
         * 
         * @param list is a vector containing items of type T.
         */
        public Vector(java.util.Vector list)
        {
            super( list);
        }
        
        /**
         * Return element as type T.
         * 
         * @param index is the index
         * @return the element as type T.
         */
        public TestDataSub1 typedGet(int index)
        {
            // Throws ClassCastException if the element is not a TestDataSub1; nothing in this
            // class restricts what is added.
            return (TestDataSub1) get(index);
        }
    }
}
