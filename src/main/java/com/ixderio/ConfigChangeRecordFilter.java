/*
 * Defines five ordered detail levels for recording configuration changes as Enum constants, each
 * pairing a string name with an integer rank, and answers whether one level covers another by
 * comparing ranks.
 */
package com.ixderio;

/**
 * Levels of detail recorded for configuration changes, from the lowest to the highest.
 */
public class ConfigChangeRecordFilter extends Enum {
	public static final String _NO_RECORD = "NO_RECORD";
	public static final String _USERNAME = "USERNAME";
	public static final String _OBJECTS = "OBJECTS";
	public static final String _FIELD_NAMES = "FIELD_NAMES";
	public static final String _FIELD_VALUES = "FIELD_VALUES";

	/**
	 * Ranks run 0 to 4 in declaration order, and mustRecord depends only on these numbers, so a
	 * new level needs a rank placed by its detail.
	 */
	public static final ConfigChangeRecordFilter NO_RECORD = new ConfigChangeRecordFilter(
			_NO_RECORD, 0);
	public static final ConfigChangeRecordFilter USERNAME = new ConfigChangeRecordFilter(
			_USERNAME, 1);
	public static final ConfigChangeRecordFilter OBJECTS = new ConfigChangeRecordFilter(
			_OBJECTS, 2);
	public static final ConfigChangeRecordFilter FIELD_NAMES = new ConfigChangeRecordFilter(
			_FIELD_NAMES, 3);
	public static final ConfigChangeRecordFilter FIELD_VALUES = new ConfigChangeRecordFilter(
			_FIELD_VALUES, 4);

	private int itsLevel;

	protected ConfigChangeRecordFilter(String theName, int theLevel) {
		super(theName);

		itsLevel = theLevel;
	}

	/**
	 * Both lookups delegate to the Enum base class, passing this class as the type to search.
	 */
	public static ConfigChangeRecordFilter fromValue(String theValue) {
		return Enum.fromValue(ConfigChangeRecordFilter.class, theValue);
	}

	public static ConfigChangeRecordFilter fromString(String theName) {
		return Enum.fromString(ConfigChangeRecordFilter.class, theName);
	}

	/**
	 * True when this rank is at least the argument's: FIELD_NAMES (3) covers OBJECTS (2), OBJECTS
	 * does not cover FIELD_NAMES, and equal levels return true.
	 */
	public boolean mustRecord(ConfigChangeRecordFilter theFilter) {
		return itsLevel >= theFilter.itsLevel;
	}
}
