package com.ixderio.util;

import com.ixderio.BaseUtil;

/**
 * Object that can be stored in hashtables and uniquely identifies an object.
 * <p>
 * Subclasses should override the {@link #buildHashCode()} method if more than
 * just the ID value (when non-null) is required. It is assumed that the
 * {@link #doEquals(HashKeyBase)} is compliant with the ID equality testing.
 * 
 */
public class HashKeyBase {

	public HashKeyBase() {
		// no implementation
	}

	public HashKeyBase(Object id) {
		itsID = id;
	}

	/**
	 * A hash that builds to 0 is rebuilt on each call. Changing itsID after the first call leaves
	 * the cached value in place.
	 */
	@Override
	public int hashCode() {
		// Cache the hash code
		if (itsHashCode == 0) itsHashCode = buildHashCode();
		return itsHashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		HashKeyBase other = (HashKeyBase) obj;
		// Use cached hashcodes
		if (hashCode() != other.hashCode()) return false;
		// Only same-class objects with equal hashes reach doEquals.
		return doEquals(other);
	}

	/**
	 * Override to add more equality testing once the hash codes have been
	 * found equal.
	 * 
	 * @param other
	 *            the object to be compared.
	 * @return <code>true</code> if and only if the other object is compatible
	 *         with this object.
	 */
	protected boolean doEquals(HashKeyBase other) {
		return BaseUtil.equals(itsID, other.itsID);
	}

	protected int buildHashCode() {
		// The class hash separates subclasses that share an ID. It is identity-based, so hash
		// values differ between JVM runs.
		int hashCode = getClass().hashCode();
		if (itsID != null) hashCode = 31 * hashCode + itsID.hashCode();
		return hashCode;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		synchronized (str) {
			str.append('[');
			// Key
			if (itsID != null)
				str.append(itsID);
			else
				str.append("<<null>>");
			str.append(']');
			return str.toString();
		}
	}

	/**
	 * Mutable ID.
	 */
	protected Object itsID;

	protected int itsHashCode;

}
