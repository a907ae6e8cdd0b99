/*
 * Builds APIExceptions for a bad input parameter, picking the catalog message by whether a value
 * is given.
 */
package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

/**
	APIException that is specifically for invalid input parameters.
	*/
@SuppressWarnings("ClassNamePrefixedWithPackageName")
public class APIInvalidParamException
	extends APIException
	{
	/**
	 * The message gets only the parameter name as its argument.
	 */
	public APIInvalidParamException(String param)
		{ super(ApplicationMessages.INVALID_PARAM_0, param); }
	public APIInvalidParamException(String param, Object value)
		{ super(ApplicationMessages.INVALID_PARAM_1, param, value); }
	/**
	 * The cause goes through the base init, so it is unwrapped before being kept as the nested
	 * exception.
	 */
	public APIInvalidParamException(String param, Object value,
			Throwable ex)
		{ super(ex, ApplicationMessages.INVALID_PARAM_1, param, value); }
	} // end of class
