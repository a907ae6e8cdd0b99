package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.catalog.CfgmgrMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues each event on its own thread, which fires every callback in the list in order; the caller
 * never waits for callbacks to run.
 */
public class CallbackReceiver extends RMIUnicastRemoteObject implements ICallback {
	/** Callback thread. */
	private final CallbackThread itsCBThread;
	
	/** List of callback objects. */
	private List itsCBList;
	
	//--------------------------------------------------------------------------
	/**
	 * Create the local callback receiver and start its callback thread.
	 * @param aName The name for the callback thread.
	 */
	public CallbackReceiver(String aName) {
		itsCBThread = new CallbackThread(aName);
		itsCBThread.start();
	}

	/**
	 * Create a local callback receiver and register a default callback instance.
	 */
	public CallbackReceiver(ICallback cb) {
		this(cb.getClass().getName());
		itsCBList = new ArrayList(1);
		itsCBList.add(cb);
	}
	
	//--------------------------------------------------------------------------
	/** Finalize the callback receiver. */
	@Override
	public void finalize() throws Throwable {
		// Stops the callback thread when the receiver is finalized.
		if (itsCBThread != null) itsCBThread.shutdown(false);
		super.finalize();
	}

	//-----------------------------------------------------------------------------------------
	/**
	 * Add the callback object to the callback list.
	 * @param aCB The object to add to the callback list.
	 */
	public synchronized void add(ICallback aCB) { // @@ CallbackReceiver.add M
		// Copy-on-write: the field gets a new list, so a list already captured by a queued
		// callback never changes.
		ArrayList aNewList;
		if (itsCBList == null) {
			aNewList = new ArrayList(1);
		} else {
			aNewList = new ArrayList(itsCBList.size() + 1);
			aNewList.addAll(itsCBList);
		}
		aNewList.add(aCB);
		itsCBList = aNewList;
	}
	
	/**
	 * Remove the callback object from the callback list.
	 * @param aCB The object to remove from the callback list.
	 */
	public synchronized void remove(ICallback aCB) { // @@ CallbackReceiver.remove M
		if (itsCBList == null) return;

		ArrayList aNewList = new ArrayList(itsCBList);
		// The field is replaced only when an element was actually removed; only one occurrence is
		// removed.
		if (aNewList.remove(aCB)) {
			itsCBList = aNewList;
		}
	}

	//-----------------------------------------------------------------------------------------
	/**
	 * Reports an instance of a BDO has been added to the Config Mgr.
	 * @param aNew The new BDO as a BaseData object.
	 * @throws APIException If an exception occurs.
	 */
	public void isNew(Object aNew) throws APIException { // @@ CallbackReceiver.isNew M
		// The field is read once so the blank check and the queued callback use the same list.
		List aList = itsCBList;
		if (BaseUtil.isBlank(aList)) return;
		itsCBThread.put(new NewCallback(aList, aNew));
	}

	/**
	 * Reports an instance of a BDO has changed.
	 * @param aNew The updated BDO as a BaseData object.
	 * @throws APIException If an exception occurs.
	 */
	public void isChanged(Object aNew) throws APIException { // @@ CallbackReceiver.isChanged M
		List aList = itsCBList;
		if (BaseUtil.isBlank(aList)) return;
		itsCBThread.put(new ChangedCallback(aList, aNew));
	}

	/**
	 * Reports an instance of a BDO has been deleted.
	 * @param aKeyId The key associated with the BDO in the catalog.
	 * @param aClass The type of the BDO deleted.
	 * @throws APIException If an exception occurs.
	 */
	public void isDeleted(final String aKeyId, final Class<? extends BaseData> aClass) throws APIException { // @@ CallbackReceiver.isDeleted M
		List aList = itsCBList;
		if (BaseUtil.isBlank(aList)) return;
		itsCBThread.put(new DeleteCallback(aList, aKeyId, aClass));
	}
	
	/**
	 * Base class for callbacks.
	 */
	private static abstract class Callback implements Runnable {
		private final List itsCallbackList;

		/**
		 * Creates an instance of Callback
		 * @param aList The callbacks to fire.
		 */
		Callback(List aList) {
			itsCallbackList = aList;
		}
		
		public void run() {
			List aList = itsCallbackList;
			// The size is read once; published lists are never modified, so it stays fixed.
			for (int i = 0, cnt = aList.size(); i < cnt; i++) {
				ICallback aCB = (ICallback) aList.get(i);
				try {
					fire(aCB);
				} catch (Throwable th) {
					// Don't let any error in any ICallback prevent others from succeeding
					Object[] args = new Object[] {aCB.getClass().getName(), getBaseDataClassName(), getKeyID()};
					Log.log(CfgmgrMessages.CALLBACK_FAILED, args, th);
				}
			}
		}

		abstract void fire(ICallback aCB) throws APIException;
		abstract String getKeyID();
		abstract String getBaseDataClassName();
	}
	
	/**
	 * Callback used when a BDO was added to the Config Mgr.
	 */
	private static class NewCallback extends Callback {
		private final Object itsBD;

		NewCallback(List aList, Object aBD) {
			super(aList);
			itsBD = aBD;
		}

		void fire(ICallback aCB) throws APIException {
			aCB.isNew(itsBD);
		}
		
		String getKeyID() {
			return ((BaseData) itsBD).getKeyID();
		}
		
		String getBaseDataClassName() {
			return itsBD.getClass().getName();
		}
	}

	/**
	 * Callback used when a BDO has been modified in the Config Mgr.
	 */
	private static class ChangedCallback extends Callback {
		private final Object itsBD;

		ChangedCallback(List aList, Object aBD) {
			super(aList);
			itsBD = aBD;
		}

		void fire(ICallback aCB) throws APIException {
			aCB.isChanged(itsBD);
		}
		
		String getKeyID() {
			return ((BaseData) itsBD).getKeyID();
		}

		String getBaseDataClassName() {
			return itsBD.getClass().getName();
		}
	}

	/**
	 * Callback used when a BDO has been deleted in the Config Mgr.
	 */
	private static class DeleteCallback extends Callback {
		private final String itsKeyID;
		private final Class itsBDClass;

		DeleteCallback(List aList, String aKeyID, Class aBDClass) {
			super(aList);
			itsKeyID = aKeyID;
			itsBDClass = aBDClass;
		}

		void fire(ICallback aCB) throws APIException {
			aCB.isDeleted(itsKeyID, itsBDClass);
		}
		
		String getKeyID() {
			return itsKeyID;
		}

		String getBaseDataClassName() {
			return itsBDClass.getName();
		}
	}
}
