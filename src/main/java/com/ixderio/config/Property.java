package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.TypedVector;

import java.util.Collection;
import java.util.List;

/** A key/value pair.
 */
//CPD-OFF
public class Property extends BaseData
{
	/** Retrieve the value of the key/value pair.
	 */
	public Object getValue() throws APIException {
		acervate();
		return itsValue;
	}

	/** Set the value of the key/value pair.
	 */
	public void setValue(Object value) throws APIException {
		preSet();
		itsValue = value;
		postSet();
	}

	public Property() {}

	/**
	 * Sets fields directly, without the preSet/postSet calls that setValue makes.
	 */
	public Property(String key, Object value)
	{
		itsKeyName = key;
		itsValue = value;
	}

	public static Property findPair(List<? extends Property> sets, String keyName)
	{
		if (sets == null) {
			return null;
		}
		int count = sets.size();
		for (int ii = 0; ii < count; ++ii) {
			Property property = sets.get(ii);
			// The first matching key wins; a null list gives null.
			if (property.getKeyName().equals(keyName)) {
				return property;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T findValue(List<? extends Property> sets, String keyName)
			throws APIException
	{
		Property set = findPair(sets, keyName);
		if (set == null) {
			return null;
		}
		// Unchecked cast; a wrong T fails with ClassCastException at the caller's assignment.
		return (T) set.getValue();
	}

	/** Type-specific Vector for this class.
	 */
	public static class VectorOf extends TypedVector<Property> {
		public VectorOf() {}
		public VectorOf(int initialSize) { super(initialSize); }
		public VectorOf(Collection<? extends Property> initialElements) { super(initialElements); }
		public Property typedGet(int ii) { return get(ii); }
	}

	/* Define the value of the key/value pair. */
	private Object itsValue;

	public static final FieldInfo itsValueInfo     = new FieldInfo(0x081);
}
//CPD-ON
