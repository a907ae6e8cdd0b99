package com.ixderio.util;

/**
 * Base class for typed-safe constants. The Typed Safe enum design pattern allows for this direct
 * implementation since it guarantees typed-safe constants but without identity. Comparision
 * simply uses standard java mechanism.
 */
public abstract class TypedConstant {
	/**
	 * Name of this string. This is a unique string value (because in general derived implementation
	 * class is unique within whole system).
	 */
	protected String itsName;

	/**
	 * Construct the object using the derived classes name plus the specified suffix for the object
	 * name.
	 *
	 * @param suffix The Name of the constant
	 */
	protected TypedConstant(String suffix) {
		String clsName = this.getClass().getName();
		// A class a.b.Color with suffix "RED" gives "Color.RED". For a class with no package,
		// lastIndexOf returns -1 and the whole class name is kept.
		itsName = clsName.substring(clsName.lastIndexOf('.') + 1) + '.' + suffix;
	}

	/**
	 * Return the name of the constant.
	 */
	@Override
	public String toString() {
		return itsName;
	}

	/**
	 * Checks for equality.
	 *
	 * @param object Object to be compared against ourself
	 * @return True if the specifed object is identical to ourself, false if not.
	 */
	@Override
	public boolean equals(Object object) {
		// Equality is by identity only. Hashing by name stays consistent, since equal objects are
		// the same instance.
		return (this == object);
	}

	/**
	 * Gets the hashcode value.
	 *
	 * @return The hash code value.
	 */
	@Override
	public int hashCode() {
		return itsName.hashCode();
	}
}
