package com.ixderio.util;

import java.io.Serializable;

/**
 * A generic hashtable key made up of a list of other keys.
 * <p>
 * The equality function uses the equality functions of all the keys and
 * similarly the hashcode method uses the hashcodes of all the non-null keys.
 * 
 */
public class HashKeyList implements Serializable {

	/**
	 * The array is kept by reference, not copied, so changing its elements after the first
	 * hashCode leaves the cached hash stale. A null array makes every other method throw
	 * NullPointerException.
	 */
	public HashKeyList(Object[] keys) {
		itsObjects = keys;
	}

	/**
	 * Get a key from this key list.
	 * <p>
	 * This method will return a <code>null</code> key part if the key number
	 * requested is out of the bounds of the key list.
	 * 
	 * @param keyNumber
	 *            the key number to extract.
	 * @return null if the key reference is out of bounds, or the actual key
	 *         part object otherwise.
	 */
	public Object getKey(int keyNumber) {
		Object key = null;
		// Only an index at or above the size yields null; a negative index throws
		// ArrayIndexOutOfBoundsException.
		if (keyNumber < getSize()) key = itsObjects[keyNumber];
		return key;
	}

	/**
	 * Get the number of keys in the combined key.
	 * 
	 * @return the number of key parts.
	 */
	public int getSize() {
		return itsObjects.length;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (hashCode() != obj.hashCode()) return false;
		if (getClass() != obj.getClass()) return false;

		HashKeyList other = (HashKeyList) obj;
		// The length check comes first so the loop never indexes past the other array.
		if (getSize() != other.getSize()) return false;
		int size = getSize();
		for (int i = 0; i < size; i++) {
			if (!equals(itsObjects[i], other.itsObjects[i])) return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		if (itsHashKey != 0) return itsHashKey;

		int hashCode = 0;
		for (int i = 0; i < itsObjects.length; i++) {
			Object key = getKey(i);
			// The multiply happens even for a null key, so positions stay distinct, unlike the
			// fixed-size keys: [1, null] hashes to 31 and [null, 1] to 1.
			hashCode *= 31;
			if (key != null) hashCode += key.hashCode();
		}
		itsHashKey = hashCode;

		return hashCode;
	}

	/**
	 * Equality comparator.
	 * 
	 * @param obj1
	 *            the first object.
	 * @param obj2
	 *            the second object.
	 * @return <code>true</code> if both objects are null, both objects are the
	 *         same object, or if they compare equal.
	 */
	private boolean equals(Object obj1, Object obj2) {
		if (obj1 == obj2) return true;
		if (obj1 == null) return false;
		if (obj2 == null) return false;
		return obj1.equals(obj2);
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer(itsObjects.length * 24);
		synchronized (str) {
			Object key;
			str.append('[');
			for (int i = 0; i < itsObjects.length; i++) {
				key = getKey(i);
				if (i > 0) str.append(", ");
				if (key != null)
					str.append(key);
				else
					str.append("<<null>>");
			}
			str.append(']');
			return str.toString();
		}
	}

	/**
	 * Mutable list of key objects.
	 * <p>
	 * The objects can be anything as long as they could be in a hashtable, but
	 * they should be Serializable as well.
	 */
	private Object[] itsObjects;

	// Cached hash code, 0 until computed
	private int itsHashKey;

}
