package com.ixderio.db;

import java.io.Serializable;

/**
 * A serializable wrapper for an arbitrary key value.
 * <p>
 * Handles support <code>equals</code> and <code>hashCode</code>, which you can use as if it were an
 * array-based key.
 */
public class Handle implements Serializable {
	protected String itsKey; 
                
    public Handle(String key) {
    	itsKey = key;
    }

    public Handle() {
    }
    
    public String getKey() {
        return itsKey;
    }

    public void setKey(String key) {
        itsKey = key; 
    }

    /**
     * Keys compare by value and two null keys are equal; o must be a non-null Handle.
     */
    public boolean equals(Object o) {
        String key = ((Handle)o).getKey();
        // The identity check also covers both keys being null.
        if (itsKey == key) {
            return true;
        }
        else if (itsKey != null) {
            return itsKey.equals(key);
        }
        else {
            return false;
        }
    }

    public int hashCode() {
        // A null key hashes to 0, consistent with equals for two null-key handles.
        return itsKey == null ? 0 : itsKey.hashCode();
    }

    /**
     * Returns <code>null</code> if <code>obj</code> is <code>null</code>.
     */
    public static String getKey(Handle obj) {
        if (obj == null) {
            return null;
        }
        else {
            return obj.getKey();
        }
    }

}
