package com.ixderio.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds registrations per binary class name and a per-class cache of merged callback lists. Both
 * maps are guarded by the lock on itsRegisteredCallbacks.
 */
public class CallbackManager {
	//--------------------------------------------------------------------
	/* A HashMap of "binary class name"=ArrayList of Callbacks.
	 * All access to this var must be synchronized.
	 */
	private Map<String, List<ICallback>> itsRegisteredCallbacks = new HashMap<>();
	
	/* A HashMap of "binary class name"=List of Callbacks that already contains all callbacks to fire.
	 * All access to this var must be synchronized.
	 */
	private Map<String, List<ICallback>> itsCallbacksCache = new HashMap<>();
	
	//----------------------------------------------------------------------------------------
	public CallbackManager() {}
	
	/**
	 * Registers the given callback to be notified about instances of the
	 * given class. The callback will be called if the instance is exactly
	 * the given class or a sub-class of the given class.
	 * @param aBinClassName The name of the callback's class.
	 * @param aCallback Called back for all matching class instances.
	 * @return <code>true</code> if this is the first callback registered for the
	 *   given class and <code>false</code> if the class already had callbacks.
	 */
	public boolean register(String aBinClassName, ICallback aCallback) { // @@ CallbackManager.register M
		boolean newlyRegistered;
		synchronized(itsRegisteredCallbacks) {
			ArrayList callbacks = getRegisteredCallbacks(aBinClassName);
			if (callbacks == null) {
				// Use an array list with an initial size of three because the
				//   number of callbacks is typically low.
				callbacks = new ArrayList(3);
				itsRegisteredCallbacks.put(aBinClassName, callbacks);
				newlyRegistered = true;
			} else {
				// This check runs only when assertions are enabled.
				assert callbacks.indexOf(aCallback) < 0 : "You are adding the same callback more than once.\n" +
						"Class name = " + aBinClassName + '\n' +
						"ICallback = " + aCallback.getClass().getName();

				// Class already has callbacks
				newlyRegistered = false;
			}
			// Note: duplicate registrations are still added
			callbacks.add(aCallback);
			
			// A callback has been added/removed, clear the cache: it will be rebuilt on demand
			itsCallbacksCache.clear();
		}
		return newlyRegistered;
	}

	/**
	 * Unregisters the given callback from being notified about instances of the
	 * given elemental class. This only unregisters exact class names.
	 * @param aBinClassName The name of the callback's class.
	 * @param aCallback Registrant that was previously registered.
	 * @return <code>true</code> if no callbacks remain registered for the class and
	 *   <code>false</code> otherwise.
	 */
	public boolean unregister(String aBinClassName, ICallback aCallback) { // @@ CallbackManager.unregister M
		synchronized(itsRegisteredCallbacks) {
			ArrayList callbacks = getRegisteredCallbacks(aBinClassName);
			assert callbacks != null && callbacks.indexOf(aCallback) >= 0 : "You are removing a callback that you did not even register.\n" +
						"Class name = " + aBinClassName + '\n' +
						"ICallback = " + aCallback.getClass().getName();

			// Note: removes only one occurrence of a duplicate registration
			callbacks.remove(aCallback);

			// An emptied list is dropped so that a later register for the class reports true
			// again.
			boolean unregistered = callbacks.isEmpty();
			if (unregistered) {
				itsRegisteredCallbacks.remove(aBinClassName);
			}

			// A callback has been added/removed, clear the cache: it will be rebuilt on demand
			itsCallbacksCache.clear();
			return unregistered;
		}
	}

	/**
	 * Get the list of all callbacks that should be notified on instance if the specified class.
	 * The callbacks are returned based on the following algorithm:
	 * <ol>
	 * <li> the ones registered on the specified class;
	 * <li> the ones registered on the super-class. Loop for all super-classes up to Object.
	 * </ol>
	 * The order can be relied upon for a given generation of this data. That is
	 * to say, the order will remain the same until there is a new registration or
	 * an unregistration. Then the order may be different.
	 *
	 * TODO: this could be optimized:
	 * - if the class is registered for the class, no need for the super-classes
	 * - if the class is registered for a super-class, the callbacks are going to be the same for all sub-classes: why not cache them in one place ?
	 *
	 * @param aClass The class that has been changed/added/...
	 * @return A collection of all callbacks that have an interest in this type of
	 *   BDO.
	 */
	public Collection<ICallback> getCallbacksToFire(Class aClass) { // @@ CallbackManager.getCallbacksToFire M
		synchronized(itsRegisteredCallbacks) {
			String binClassName = aClass.getName();
			
			// return callbacks in cache (including empty/single list) when available
			List<ICallback> callbacks = itsCallbacksCache.get(binClassName);
			// A cached empty list is non-null, so classes with no callbacks are also answered from
			// the cache.
			if (callbacks != null) return callbacks;
			
			// compute relevant callbacks
			List<ICallback> computedCallbacks = computeCallbacks(aClass);

			// (re-)build data that will be returned, taking care of as many special cases as possible:
			if (computedCallbacks.isEmpty()) {
				callbacks = Collections.emptyList(); // save object instance
			} else if (computedCallbacks.size() == 1) { // not frequent
				callbacks = Collections.singletonList(computedCallbacks.get(0)); // save object instance
			} else {
				// Return an unmodifiable view of the list.
				// (will take very little time on subsequent calls as we rebuild it only when it changes)
				callbacks = Collections.unmodifiableList(computedCallbacks);
			}
			// Stays cached until the next register or unregister clears the whole cache.
			itsCallbacksCache.put(binClassName, callbacks);
			
			// No caller can modify the returned list, and nothing else holds the computed list, so
			// callers may iterate it outside the lock.
			return callbacks;
		}
	}

	/** Compute the list of callbacks for a given class based on registration of that class and of super-classes.
	 * The walk stops before Object.
	 * @param aClass	Class for which we want to compute the list of callback.
	 * @return	The list of callbacks.
	 */
	private List<ICallback> computeCallbacks(Class aClass) {
		List<ICallback> callbacks = new ArrayList<>();
		// Walks from the class upward: its own callbacks first, then each superclass. The walk
		// stops at Object, so registrations on Object are never returned.
		while (!Object.class.equals(aClass)) {
			ArrayList registeredCallbacks = getRegisteredCallbacks(aClass.getName());
			if (registeredCallbacks != null) {
				int size = registeredCallbacks.size();
				for (int i = 0; i < size; i++) {
					ICallback callback = (ICallback) registeredCallbacks.get(i);
					// Example: a callback registered on both A and its superclass B appears once,
					// at A's position.
					if (!callbacks.contains(callback)) { // avoid duplicates across the class hierarchy
						callbacks.add(callback);
					}
				}
			}
			aClass = aClass.getSuperclass();
		}
		return callbacks;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<ICallback> getRegisteredCallbacks(String aBinClassName) {
		// The cast holds because register stores only ArrayList instances.
		return (ArrayList<ICallback>) itsRegisteredCallbacks.get(aBinClassName);
	}
}
