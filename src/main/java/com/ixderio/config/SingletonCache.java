package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.util.Shared;

/**
 * Keeps a {@link BaseData} instance up to date.<br/>
 * The instance is read from the design configuration manager and a callback is registered
 * for its class; whenever an object of that class changes, the instance is read again and
 * handed to {@link #setInstance(BaseData)}.
 */
public abstract class SingletonCache {

	private final String itsKeyID;

	public SingletonCache(String aKeyID) throws APIException {
		itsKeyID = aKeyID;
		BaseData aBaseData = Shared.designConfigMgr().get(aKeyID);
		// The callback is keyed by the object's runtime class, so a change to any object of that
		// class fires it.
		CallbackDispatcher.getDefault().register(aBaseData.getClass(), new Callback());
		setInstance(aBaseData);
	}

	protected abstract void setInstance(BaseData theInstance);

	/**
	 * The callback will refresh the instance value when the object is modified
	 */
	public class Callback implements ICallback {

		/**
		 * Creation and deletion leave the held instance as it is.
		 */
		public void isNew(Object aBaseData) throws APIException {
		}

		public void isChanged(Object aBaseData) throws APIException {
			// Rereads the held instance by its original key and passes that object to setInstance.
			setInstance(Shared.designConfigMgr().get(itsKeyID));
		}

		public void isDeleted(String aKeyName, Class<? extends BaseData> aClass) throws APIException {
		}

	}

}
