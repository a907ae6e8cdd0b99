package com.ixderio.config;

/** 
 *  A reference to a BaseData object.
 */

 interface IBaseDataRef {
 
	/** Get the referenced BaseData.
	 */
	public BaseData fetchBaseData();
	
	/** Clear the referenced BaseData if possible to release memory.
	 */
	public void clear();
	public String getKeyID();
	
	/**
	 * Refs are kept in sets and maps (see FieldInfo), so equals and hashCode must agree.
	 */
	public boolean equals(Object ref);
	public int hashCode();
 }
