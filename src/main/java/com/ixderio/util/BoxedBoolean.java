package com.ixderio.util;

/**
 * Useful when we want to pass in a reference to a boolean but Java won't allow that
 */
public class BoxedBoolean {
	/**
	 * false until setValue is called. Access is not synchronized.
	 */
	private boolean itsValue;
	
	public void setValue(boolean theValue) {
		itsValue = theValue;
	}
	
	public boolean getValue() {
		return itsValue;
	}
}
