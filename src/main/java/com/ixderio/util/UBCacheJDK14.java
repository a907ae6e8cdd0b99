package com.ixderio.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded map in access order: once the size goes over itsMaxCapacity the least recently used
 * entry is evicted, and subclasses hear of it through removeEntry. Not synchronized.
 */
@SuppressWarnings("rawtypes")
public class UBCacheJDK14 extends LinkedHashMap
{
	protected int itsMaxCapacity;

	public UBCacheJDK14(int theInitialCapacity, int theMaxCapacity)
	{
		super(theInitialCapacity, 0.75f, true);
		itsMaxCapacity = theMaxCapacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest)
	{
		if (size() > itsMaxCapacity)
		{
			removeEntry(eldest);
			return true;
		}
		return false;
	}

	/**
	 * Called for each entry evicted, just before it leaves the map.
	 */
	protected void removeEntry(Map.Entry eldest)
	{
	}
}
