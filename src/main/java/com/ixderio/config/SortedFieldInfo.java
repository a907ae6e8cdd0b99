/*
 * Builds a FieldInfo whose value-to-reference map is a TreeMap ordered by the supplied comparator
 * rather than by natural key order.
 */
package com.ixderio.config;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeMap;

public class SortedFieldInfo extends FieldInfo {

	public SortedFieldInfo(Comparator<Object> aComparator) {
		super(null, false, true, kDeleteDefault, kGraphNone, kAccessDefault, null, new TreeMap<Object, Set<IBaseDataRef>>(aComparator));
	}

}
