/*
 * Base for name tests run by NameExpression; each carries an option bitmask that subclasses query
 * with has.
 */
package com.ixderio.config;

import com.ixderio.APIException;

/**
 * Abstract class for configmgr name fragments.
 *
 *
 */
//CPD-OFF
public abstract class NameOperator {

	private int itsOptions;

	public static final int EXACT_CASE = 0x01;
	public static final int IGNORE_CASE = 0x02;

	public abstract boolean evaluate(BaseData data) throws APIException;

	protected NameOperator(int options) {
		setOptions(options);
	}

	/**
	 * True if any bit of option is set in the stored options.
	 */
	protected boolean has(int option) {
		return (itsOptions & option) > 0;
	}

	protected void setOptions(int options) {
		itsOptions = options;
	}

	protected int getOptions() {
		return itsOptions;
	}
}
//CPD-ON
