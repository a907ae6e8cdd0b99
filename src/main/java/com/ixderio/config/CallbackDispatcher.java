package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.util.Shared;

import java.util.Collection;

/**
 * ICallback dispatcher. This performs the job of notifying local registrants who
 * have requested notifications about BDOs of interest using the same notification
 * API as for the RemoteCallbacks.
 */
public class CallbackDispatcher implements ICallback {
	/**
	 * One dispatcher serves the whole VM; it is assigned only inside getDefault, under the class
	 * lock.
	 */
	private static ICallbackDispatcher itsDefaultDispatcher;

	/**
	 * Returns the dispatcher for this VM's callbacks. The same dispatcher performs
	 * notifications for all users in this one VM. It is created lazily on first use.
	 * @return The dispatcher.
	 * @throws APIException If an exception occurs.
	 */
	public static synchronized ICallbackDispatcher getDefault() throws APIException {
		// The method is synchronized so concurrent first calls still create only one dispatcher.
		if (itsDefaultDispatcher == null) {
			itsDefaultDispatcher = new CallbackReceiverDispatcher();
		}
		return itsDefaultDispatcher;
	}

	//---------------------------------------------------------------------
	private CallbackManager itsCallbackMgr = new CallbackManager();

	//---------------------------------------------------------------------
	/**
	 * Creates a CallbackDispatcher.
	 */
	private CallbackDispatcher() {}

	/**
	 * Registers the given callback to be notified about instances of the given class.
	 * The callback will be called if the instance is exactly the given class or a
	 * sub-class of the given class.
	 * @param aClass The class of the BDO type.
	 * @param aCallback Called back for all changes to a BDO matching the BDO
	 *   type.
	 * @return <code>true</code> if this is the first callback registered for the
	 *   given class and <code>false</code> if the class already had callbacks.
	 */
	private boolean register(Class aClass, ICallback aCallback) throws APIException { // @@ CallbackDispatcher.register M
		// Keyed by binary class name; superclass registrations are merged later, when the
		// callbacks to fire are looked up.
		return itsCallbackMgr.register(aClass.getName(), aCallback);
	}

	/**
	 * Unregisters the given callback from being notified about instances of the
	 * BDO identified.
	 * @param aClass The class of the BDO type.
	 * @param aCallback Registrant that was previously registered for the BDO type.
	 * @return <code>true</code> if no callbacks remain registered for the given
	 *   class and <code>false</code> otherwise.
	 */
	private boolean unregister(Class aClass, ICallback aCallback) throws APIException { // @@ CallbackDispatcher.unregister M
		return itsCallbackMgr.unregister(aClass.getName(), aCallback);
	}

	//---------------------------------------------------------------------
	/**
	 * Reports an instance of a BDO has been added to the Catalog.
	 *
	 * @param aNew The new BDO as a BaseData object.
	 * @throws APIException If an exception occurs.
	 */
	public void isNew(Object aNew) throws APIException { // @@ CallbackDispatcher.isNew M
		dispatchCallback(aNew, CallbackRecord.kTypeNew);
	}

	/**
	 * Reports an instance of a BDO has changed.
	 *
	 * @param aNew The updated BDO as a BaseData object.
	 * @throws APIException If an exception occurs.
	 */
	public void isChanged(Object aNew) throws APIException { // @@ CallbackDispatcher.isChanged M
		dispatchCallback(aNew, CallbackRecord.kTypeChange);
	}

	/**
	 * Reports an instance of a BDO has been deleted.
	 *
	 * @param aKeyId The key associated with the BDO in the catalog.
	 * @param aClass The type of the BDO deleted.
	 * @throws APIException If an exception occurs.
	 */
	public void isDeleted(final String aKeyId, final Class<? extends BaseData> aClass) throws APIException { // @@ CallbackDispatcher.isDeleted M
		Collection aCBList = itsCallbackMgr.getCallbacksToFire(aClass);
		// Nothing is registered for this class or any superclass, so nothing is queued.
		if (BaseUtil.isBlank(aCBList)) return;

		LocalCallbackReceiver.doDeleteCallbacks(aCBList, aKeyId, aClass);
	}

	private void dispatchCallback(Object aNew, int aTypeOfCB) throws APIException {
		// The lookup uses the runtime class, so callbacks registered on superclasses fire too;
		// aNew must not be null.
		Collection aCBList = itsCallbackMgr.getCallbacksToFire(aNew.getClass());
		if (BaseUtil.isBlank(aCBList)) return;

		LocalCallbackReceiver.doCallbacks(aCBList, aNew, aTypeOfCB);
	}

	//---------------------------------------------------------------------
	/**
	 * The implementation of the API that becomes visible in the API itself. This is done
	 * to protect the actual dispatcher from API calls.
	 */
	private static class CallbackReceiverDispatcher extends CallbackReceiver implements ICallbackDispatcher {
		/**
		 * Reachable only through this wrapper, so API callers see only the ICallbackDispatcher
		 * methods.
		 */
		private CallbackDispatcher itsDispatcher = new CallbackDispatcher();

		private CallbackReceiverDispatcher() {
			super("Callback Dispatcher");
			// Config manager events reach this receiver, are queued on its thread and are then
			// passed to the dispatcher.
			add(itsDispatcher); // add the dispatcher functionality to the callback receiver.
		}

		public boolean register(Class aClass, ICallback aCallback) throws APIException {
			boolean aNewToReg;
			// Only local bookkeeping runs under the lock; the config manager call happens after it
			// is released.
			synchronized(this) {
				aNewToReg = itsDispatcher.register(aClass, aCallback);
			}
			// The config manager is told only for the first callback on a class, so it holds one
			// registration per class.
			if (aNewToReg) {
				// Ensure there is a receiver for this class with cfgmgr.
				Shared.designConfigMgr().register(aClass.getName(), this);
			}
			return aNewToReg;
		}

		public boolean unregister(Class aClass, ICallback aCallback) throws APIException {
			boolean aNoLongerReg;
			synchronized(this) {
				aNoLongerReg = itsDispatcher.unregister(aClass, aCallback);
			}
			if (aNoLongerReg) {
				// No callbacks remain for this class: drop the receiver from cfgmgr.
				Shared.designConfigMgr().unregister(aClass.getName(), this);
			}
			return aNoLongerReg;
		}
	}
}
