/*
 * An inheritable thread-local starting at null; new threads take the creating thread's value.
 */
package com.ixderio;

public class TLObject<T> extends InheritableThreadLocal<T> {
    @Override
    protected T initialValue() {
        return null;
    }
}
