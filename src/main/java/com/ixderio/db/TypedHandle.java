package com.ixderio.db;

/**
 * A handle that keeps a transient hint about the configuration object flavor to which it refers.
 * 
 * The hint may be unknown (<code>null</code>), for instance after the handle is deserialized.
 */
public class TypedHandle extends Handle {

    /**
     * Transient, so it is lost on serialization; null means the type is unknown.
     */
    protected transient Class itsKeyTypeHint;

    public TypedHandle(String key,Class keyTypeHint) {
        super(key);
        itsKeyTypeHint = keyTypeHint;
    }

    public TypedHandle(String key) {
        this(key,null);
    }

    public TypedHandle() {
    }

    public String toString() {
        if (itsKeyTypeHint == null) {
            // Example: key "abc" with no hint prints "abc (unknown type)".
            return itsKey + " (unknown type)";
        }
        else {
            return itsKey + " (" + itsKeyTypeHint + ")";
        }
    }

}
