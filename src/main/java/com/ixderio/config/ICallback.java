package com.ixderio.config;

import com.ixderio.APIException;

/**
 * An interface for receiving callbacks about changed, new and deleted configuration objects.
 */
public interface ICallback {
	
	public void isChanged(Object obj) throws APIException;
	
	public void isNew(Object obj) throws APIException;
	
	/**
	 * Only the key and class are passed, not the deleted object.
	 */
	public void isDeleted(String keyID, Class<? extends BaseData> cls) throws APIException;
	
}
