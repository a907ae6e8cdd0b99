package com.ixderio.config;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public class RollbackEntry {

	// the target object
	public BaseData target;
	// target's version when this entry was created
	public int version;
	// type of the operation
	public char opType;
	public Map<Field, Object> fields;

	public RollbackEntry(BaseData aTarget, char anOpType) {
		this.target = aTarget;
		version = target.getVersion();
		opType = anOpType;
		// LinkedHashMap keeps the fields in the order they were recorded.
		fields = new LinkedHashMap<Field, Object>();
	}

	/**
	 * True once the target's version differs from the one captured when this entry was built.
	 */
	public boolean hasVersionBeenChanged() {
		return target.getVersion() != version;
	}

}
