package com.ixderio.settings;

import com.ixderio.APIException;

/**
 * Provides persistence for a particular type of setting.
 * 
 */
public interface ISettingPersistence
{
	/**
	 * Returns the persisted setting, if any, otherwise <code>null</code>.
	 * 
	 * @return persisted object, if any, otherwise null
	 * 
	 * @throws APIException if a persistence error occurs
	 */
	Object readValue() throws APIException;
	
	/**
	 * Persists a new value for a setting.
	 * 
	 * @param theValue setting value
	 * 
	 * @return augmented value, if any, otherwise input parameter.
	 * 
	 * @throws APIException if a persistence error occurs
	 */
	Object saveValue(Object theValue) throws APIException;
}
