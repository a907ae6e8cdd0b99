/*
 * A HashSet that stores each added object inside a WeakRefEq registered with its reference queue,
 * so collected elements can be dropped. add, contains, remove, isEmpty and size call dumpBlanks
 * first; lookups wrap the argument in an unqueued WeakRefEq that matches stored entries by hash
 * and referent.
 */
package com.ixderio;

import java.lang.ref.ReferenceQueue;
import java.util.HashSet;
import java.util.Iterator;

public class WeakHashSet extends HashSet {
    private ReferenceQueue itsRefQueue;

    /**
     * Elements are stored wrapped in weak references; entries whose referent
     * has been collected are purged from the set on access.
     */
    public WeakHashSet() {
        init();
    }

    public WeakHashSet(int inCapacity) {
        super(inCapacity);
        init();
    }

    private void init() {
        itsRefQueue = new ReferenceQueue();
    }

    @Override
    public boolean add(Object o) {
        dumpBlanks();
        return super.add(new WeakRefEq(o, itsRefQueue));
    }

    @Override
    public boolean contains(Object o) {
        dumpBlanks();
        return super.contains(new WeakRefEq(o));
    }

    @Override
    public boolean isEmpty() {
        dumpBlanks();
        return super.isEmpty();
    }

    @Override
    public boolean remove(Object o) {
        dumpBlanks();
        return super.remove(new WeakRefEq(o));
    }

    @Override
    public int size() {
        dumpBlanks();
        return super.size();
    }

    /**
     * Does not purge first; WeakIterator unwraps entries and skips cleared ones.
     */
    public Iterator iterator() {
        return new WeakIterator(super.iterator());
    }

    /**
     * Each queued reference is the very WeakRefEq that was stored, so its saved hash and identity
     * equality still find it after its referent is gone.
     */
    public void dumpBlanks() {
        Object blank;
        while ((blank = itsRefQueue.poll()) != null) {
            super.remove(blank);
        }
    }
}
