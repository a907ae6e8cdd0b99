package com.ixderio;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Convenience class for creating typed Vectors.
 * You create a typed Vector by subclassing this class and
 * implementing the typedGet() method.
 * 
 * <P>Typed Vectors provide:
 * <UL>
 * <LI>Typed access to contained elements, avoiding casts
 * </UL>
 */
@SuppressWarnings("serial")
public class TypedVector<T> extends IndexedVector<T> {

    /**
     * Constructs an empty typed Vector. The collection
     * can grow automatically as required.
     */
    public TypedVector() {
        super();
    }

    /**
     * Constructs an empty typed Vector with an initial
     * internal data store of the specified size. The
     * collection can grow automatically as required.
     */
    public TypedVector(int inInitialSize) {
        super(inInitialSize);
    }

    public TypedVector(Collection<? extends T> col) {
        super(col);
    }

    /**
     * Return the Class of the contained element of this vector type.
     * Derived classes should override this method if they are to contain
     * elements of type other than their own.
     */
    @SuppressWarnings("unchecked")
    public Class<T> getEntityClass() {
        // Uses the runtime class, so each subclass resolves its own element type.
        return (Class<T>) getEntityClass(getClass());
    }

    private static final Class<?>[] TYPED_GET_ARG_TYPES = new Class<?>[]{int.class};

    private static final Map<Class<?>, Class<?>> itsEntityClass = new HashMap<Class<?>, Class<?>>();

    /**
     * Determine the Class of the contained element of a Vector type.
     */
    public static synchronized Class<?> getEntityClass(Class<?> inVectorClass) {
        // Results, including the Object fallback, are cached per vector class. The shared HashMap
        // is why this method is synchronized.
        Class<?> componentClass = itsEntityClass.get(inVectorClass);
        if (componentClass != null) {
            return componentClass;
        }

        try {
            // The element type is the return type of typedGet(int) declared on this exact class.
            // getDeclaredMethod ignores inherited methods, so each subclass must declare its own.
            componentClass = inVectorClass.getDeclaredMethod("typedGet", TYPED_GET_ARG_TYPES).getReturnType();
        } catch (NoSuchMethodException e) {
            // Without typedGet, a nested class named Outer$Inner takes Outer as its element type.
            // n > 0 skips names that begin with '$'.
            String className = inVectorClass.getName();
            int n = className.lastIndexOf('$');
            if (n > 0) {
                className = className.substring(0, n);
                try {
                    componentClass = Class.forName(className);
                } catch (ClassNotFoundException ce) {
                    // nothing
                }
            }
        }

        if (componentClass == null) {
            componentClass = Object.class;
        }

        itsEntityClass.put(inVectorClass, componentClass);

        return componentClass;
    }

    /**
     * An unsorted {@link TypedVector}.
     */
    @SuppressWarnings("serial")
    public static class Unsorted<T> extends TypedVector<T> {
        public Unsorted() {
            super();
        }

        public Unsorted(int inInitialSize) {
            super(inInitialSize);
        }

        public Unsorted(Collection<? extends T> col) {
            super(col);
        }
    }
}
