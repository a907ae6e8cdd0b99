package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.RMIUnicastRemoteObject;
import com.ixderio.catalog.CfgmgrMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** An ICallback that forwards to another ICallback or a list of them.
 */
class LocalCallbackReceiver extends RMIUnicastRemoteObject
	implements ICallback
{
	/**
	 * Raw list; each element is cast to ICallback when it is called.
	 */
	protected List itsCBList = new ArrayList();

	public LocalCallbackReceiver(ICallback cb)
	{
		itsCBList.add(cb);
	}

	public LocalCallbackReceiver(List cbList)
	{
		itsCBList.addAll(cbList);
	}

	public void isNew(Object p) throws APIException {
		doCallbacks(itsCBList, p, CallbackRecord.kTypeNew);
	}

	public void isChanged(Object p) throws APIException {
		doCallbacks(itsCBList, p, CallbackRecord.kTypeChange);
	}

	public void isDeleted(String key, Class<? extends BaseData> cls) throws APIException {
		doDeleteCallbacks(itsCBList, key, cls);
	}
	
	// type: CallbackRecord.kTypeNew, kTypeChange or kTypeDelete
	static void doCallbacks(Collection cbList, Object p, int type) throws APIException
	{
		// Every callback runs even if an earlier one throws. Failures are logged and never
		// rethrown.
		Iterator cbs = cbList.iterator();
		while(cbs.hasNext()) {
			Object cbd = cbs.next();
			try {
				ICallback cb = (ICallback)cbd;
				switch(type) {
				case CallbackRecord.kTypeNew:
					cb.isNew(p);
					break;
				case CallbackRecord.kTypeChange:
					cb.isChanged(p);
					break;
				case CallbackRecord.kTypeDelete:
					// kTypeDelete needs p to be a BaseData; otherwise the ClassCastException is caught
					// and logged. Any other type value calls nothing.
					BaseData bd = (BaseData)p;
					cb.isDeleted(bd.getKeyID(), bd.getClass());
					break;
				}
			} catch(Throwable e) {
				// catching Throwable so the application doesn't crash
				String cbName = cbd.getClass().getName();
				// These stay empty when p is null or is not a BaseData.
				String clsName = "";
				String key = "";
				if (p != null) {
					clsName = p.getClass().getName();
					if (p instanceof BaseData) {
						key = ((BaseData)p).getKeyID();
					}
				}
				Log.log(CfgmgrMessages.CALLBACK_FAILED,
						new Object[] { cbName, clsName, key }, e);
			}
		}
	}
	
	static void doDeleteCallbacks(Collection cbList, String key, Class cls) throws APIException
	{
		Iterator cbs = cbList.iterator();
		while(cbs.hasNext()) {
			Object cbd = cbs.next();
			try {
				((ICallback)cbd).isDeleted(key, cls);
			} catch(Throwable e) {
				// catching Throwable so the application doesn't crash
				String cbName = cbd.getClass().getName();
				String clsName = cls.getName();
				Log.log(CfgmgrMessages.CALLBACK_FAILED,
						new Object[] { cbName, clsName, key }, e);
			}
		}
	}
	
}
