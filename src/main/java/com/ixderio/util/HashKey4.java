package com.ixderio.util;

import java.io.Serializable;

/**
 * A generic hashtable key made up of four (other) keys.
 * <p>
 * The equality function uses the equality functions of the four non-null keys
 * and similarly the hashcode method uses the hashcodes of the four non-null
 * keys.
 * 
 */
public class HashKey4 implements Serializable {

	public HashKey4(Object key1, Object key2, Object key3, Object key4) {
		itsKey1 = key1;
		itsKey2 = key2;
		itsKey3 = key3;
		itsKey4 = key4;
	}

	public Object getKey1() {
		return itsKey1;
	}

	public Object getKey2() {
		return itsKey2;
	}

	public Object getKey3() {
		return itsKey3;
	}

	public Object getKey4() {
		return itsKey4;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		// The cached hash gives a cheap reject before the class check and key comparisons.
		if (hashCode() != obj.hashCode()) return false;
		if (getClass() != obj.getClass()) return false;

		HashKey4 other = (HashKey4) obj;
		return equals(itsKey1, other.itsKey1) && equals(itsKey2, other.itsKey2)
			&& equals(itsKey3, other.itsKey3) && equals(itsKey4, other.itsKey4);
	}

	@Override
	public int hashCode() {
		// Computed once, so the keys must not change afterwards. A hash of 0 is recomputed on each
		// call.
		if (itsHashKey != 0) return itsHashKey;

		int hashCode = 0;
		if (itsKey1 != null) hashCode = itsKey1.hashCode();
		// Null keys add nothing and skip the multiply, so where a null sits is not reflected.
		// Hashes 1, 2, 3, 4 give 1026 * 31 + 4 = 31810. (null, 1, null, 1) and (1, 1, null, null)
		// both give 32.
		if (itsKey2 != null) hashCode = 31 * hashCode + itsKey2.hashCode();
		if (itsKey3 != null) hashCode = 31 * hashCode + itsKey3.hashCode();
		if (itsKey4 != null) hashCode = 31 * hashCode + itsKey4.hashCode();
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
		StringBuffer str = new StringBuffer(128);
		synchronized (str) {
			str.append('[');
			// Key 1
			if (itsKey1 != null)
				str.append(itsKey1);
			else
				str.append("<<null>>");
			str.append(", ");
			// Key 2
			if (itsKey2 != null)
				str.append(itsKey2);
			else
				str.append("<<null>>");
			str.append(", ");
			// Key 3
			if (itsKey3 != null)
				str.append(itsKey3);
			else
				str.append("<<null>>");
			str.append(", ");
			// Key 4
			if (itsKey4 != null)
				str.append(itsKey4);
			else
				str.append("<<null>>");
			str.append(']');
			return str.toString();
		}
	}

	private Object itsKey1;

	private Object itsKey2;

	private Object itsKey3;

	private Object itsKey4;

	// Cached hash code, 0 until computed
	private int itsHashKey;

}
