package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.notifications.IConfigMgrProducer;
import com.ixderio.notifications.IConnectionCallback;
import com.ixderio.notifications.NotificationProducer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a ICallback in charge of sending notifications for design objects.
 *
 * When a consumer registers, it receives the name of the classes it is interested in
 * (in the form of java binary class names). In this class, we use the Design Mgr to
 * register for the given classes and send the notifications via the ConfigMgr producer.
 */
public class CallbackNotifications implements ICallback, IConnectionCallback {
	/** @@V
	 * Enable debug output.
	 * switch: com.ixderio.notifications.debug.
	 *
	 * If true, print all callbacks (register, unregister, changes)
	 */
	public static final boolean DEBUG_MODE = Boolean.getBoolean("com.ixderio.notifications.debug");
	
	/**
	 * The current map of watched classes. This map maintains a key of the class-names
	 * of the classes they are interested in.
	 */
	private static Map itsCurrentWatchList = Collections.EMPTY_MAP;
	
	/**
	 * The proxy for sending notifications.
	 */
	private static IConfigMgrProducer itsProxy;

	/**
	 * The callback receiver. This receives callbacks from the Config Mgr.
	 * In turn, it dispatches to this object.
	 */
	private CallbackReceiver itsCallbackReceiver;
	
	//======================================================
	/**
	 * Create an instance of CallbackNotifications.
	 *
	 * Note: registers itself with NotificationProducer, so connection callback
	 * are sent to that instance and also configure design catalog for callbacks.
	 */
	public synchronized static void initialize() {
		// When the producer is disabled nothing is set up, and itsProxy stays null.
		if (!NotificationProducer.isEnabled()) {
			return;
		}
		// A non-null itsProxy marks initialization as done, so a second call does nothing.
		if (itsProxy != null) {
			// already initialized...
			return;
		}

		CallbackNotifications cb = new CallbackNotifications();
		itsProxy = (IConfigMgrProducer) NotificationProducer.create(IConfigMgrProducer.class);
		// The receiver must exist before onNewConnection, because register hands it to the
		// dispatcher.
		cb.itsCallbackReceiver = new CallbackReceiver(cb);
		// Registers the classes named in the consumers' init() reply before the producer starts
		// sending connection callbacks.
		cb.onNewConnection();

		NotificationProducer.register(cb);
	}

	//======================================================
	/**
	 * Callback from Design Catalog: report change to design object.
	 *
	 * The class names are binary class names.
	 */	
	public void isChanged(Object inChanged) throws APIException { // @@ CallbackNotifications.isChanged M
		if (DEBUG_MODE) System.out.println("DEBUG: Changed " + inChanged);
		
		BaseData changedBD = (BaseData) inChanged;
		// The object must be a BaseData, otherwise the cast throws.
		itsProxy.configChanged(changedBD.getClass().getName(), changedBD.getKeyID(), changedBD.getKeyName());
	}
	
	/**
	 * Callback from Design Catalog: report deletion of a design object.
	 *
	 * The class names are binary class names.
	 */	
	public void isDeleted(final String aKeyID, final Class<? extends BaseData> aClass) throws APIException { // @@ CallbackNotifications.isDeleted M
		if (DEBUG_MODE) System.out.println("DEBUG: Deleted " + aKeyID);
		
		// No key name is sent for a deletion.
		itsProxy.configDeleted(aClass.getName(), aKeyID, null);
	}
	
	/**
	 * Callback from Design Catalog: report creation of a new design object.
	 *
	 * The class names are binary class names.
	 */	
	public void isNew(Object inNew) throws APIException { // @@ CallbackNotifications.isNew M
		if (DEBUG_MODE) System.out.println("DEBUG: Added " + inNew);
		
		BaseData newBD = (BaseData) inNew;
		itsProxy.configAdded(newBD.getClass().getName(), newBD.getKeyID(), newBD.getKeyName());
	}
	
	/**
	 * Connection callback: process the result of <code>init()</code> received from the consumers.
	 */	
	public void onNewConnection() {
		synchronized(this) {
			String[] namesToRegister = itsProxy.init();
			register(namesToRegister);
		}
	}
		
	/**
	 * Connection callback: reset the registrations with the Design Catalog.
	 */
	public void onCloseConnection() {
		synchronized(this) {
			// Passing null makes register fall back to watching only BaseData, which drops every
			// other class.
			register(null);
		}
	}
	
	// For now, this method does not check if a class was specified multiple times in the array.
	// We call register twice on those classes.
	private void register(String[] aList) {
		Map aListForThisRegistration = new HashMap();
		if (aList == null || aList.length == 0) {
			if (DEBUG_MODE) System.out.println("DEBUG: Consumer does not want to be notified when config changes.");
			
			// fall back to watching the BaseData root class
			aList = new String[] {BaseData.class.getName()};
		} else if (DEBUG_MODE) {
			System.out.println("DEBUG: Consumer wants to know about " + Arrays.asList(aList));
		}
		
		ICallbackDispatcher aDispatcher;
		try {
			aDispatcher = CallbackDispatcher.getDefault();
		} catch (APIException e) {
			e.printStackTrace();
			return;
		}
		
		// aList is non-null here after the fallback above, so count equals its length.
		int count = aList == null ? 0 : aList.length;
		for (int idx = 0; idx < count; idx++) {
			String aClassName = aList[idx];
			
			// Removing a class from the old watch list marks it as kept. Whatever remains in the
			// old map afterward is unregistered below.
			if (itsCurrentWatchList.remove(aClassName) == null) {
				// this class is not registered yet, register
				try {
					// An unknown class name is reported and skipped, but it still enters the new
					// watch list. A later call will then try to unregister it and report it again.
					aDispatcher.register(Class.forName(aClassName), itsCallbackReceiver);
					if (DEBUG_MODE) System.out.println("DEBUG: Register " + aClassName);
				} catch (APIException e) {
					e.printStackTrace();
					continue;
				} catch (ClassNotFoundException e) {
					System.err.println("Could not find class " + aClassName);
				}
			}
			aListForThisRegistration.put(aClassName, aClassName);
		}
		
		// Now unregister from any remaining keys in the current watch list for classes that we are no longer
		// interested in.
		Iterator it = itsCurrentWatchList.keySet().iterator();
		while (it.hasNext()) {
			String aClassName = (String)it.next();
			try {
				aDispatcher.unregister(Class.forName(aClassName), itsCallbackReceiver);
				if (DEBUG_MODE) System.out.println("DEBUG: Unregister " + aClassName);
			} catch (APIException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				System.err.println("Could not find class " + aClassName);
			}
		}
			
		// This registration is now the current watch list.
		itsCurrentWatchList = aListForThisRegistration;
	}	
}
