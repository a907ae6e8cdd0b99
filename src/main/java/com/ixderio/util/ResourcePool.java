package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.CommonSettings;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;
import com.ixderio.WeakHashSet;
import com.ixderio.catalog.ApplicationMessages;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A pool of resources. Old resources are periodically freed. Note that gaps in resource usage are NOT detected. Use a
 * PassiveResourcePool instead whenever possible.
 * 
 * @has x * IResource
 */
public class ResourcePool<R extends IResource> {
	// content access
	public IResourcePoolEvents<R> getEventHandler() {
		return itsEvents;
	}

	protected void setEventHandler(IResourcePoolEvents<R> events) {
		itsEvents = events;
	}

	//
	// member variables
	//

	/**
	 * The object that handles the actual work
	 */
	private IResourcePoolEvents<R> itsEvents;

	/**
	 * Idle resources. acquire() takes from the front and release() appends at the back, so the
	 * front holds the resources released longest ago.
	 */
	protected LinkedList<IResource> itsResources;

	/**
	 * The highest used number of resources since the last cleanup.
	 */
	protected int itsMaxUsedResources;

	/**
	 * True if the pool has been terminated.
	 */
	protected boolean itIsTerminated;

	/**
	 * Defaults to Integer.MAX_VALUE, so the pool has no limit until setMaxAllowedResources() is
	 * called.
	 */
	private int itsMaxAllowedResources;

	/**
	 * The current number of resources in use.
	 */
	protected int itsUsedResources;

	/**
	 * These two counters are reset to 0 by every debugInfo(StringBuilder) call, so they count only
	 * since the previous dump.
	 */
	private int itsCreatedResources;
	private int itsFreedResources;

	/**
	 * Filled only in debug mode. It holds ResourceDebugInfo wrappers, not the resources
	 * themselves.
	 */
	private Set<IResource> itsResourcesInUse;

	private Task itsCleanupTask;

	private boolean itsDebugMode;

	/**
	 * The generation of the active resources in the pool. A generation is incremented every time the pool invalidates
	 * all resources.
	 */
	protected int itsGeneration;

	/**
	 * Indicates whether this pool supports generation for its resource attributes. If false, then its generation value
	 * is always 0, and method invalidate...() do not increment itsGeneration.
	 */
	protected boolean itSupportsGeneration;

	//
	// constructors
	//

	/**
	 * Create a new ResourcePool. A "clean up" task is scheduled which periodically checks the number of used
	 * resources since the last check, and if they dropped then closes a few of them.
	 * 
	 * @param theEvents
	 *            the object that handles creation and closing of resources of this pool
	 * @param resourceCleanupIntervalMs
	 *            the interval of the clean up task
	 */
	public ResourcePool(IResourcePoolEvents<R> theEvents, long resourceCleanupIntervalMs) {
		itsEvents = theEvents;
		itsResources = new LinkedList<IResource>();
		itsMaxAllowedResources = Integer.MAX_VALUE;
		itsResourcesInUse = new HashSet<IResource>();

		// The setting key uses the runtime class name, so each subclass has its own debug switch.
		itsDebugMode = CommonSettings.RESOURCE_POOL_GROUP.getBooleanSetting(getClass().getName() + ".debug")
				.isTrue();
		// With the global switch on, a pool not in its own debug mode is still registered, but the
		// dump shows only its counters.
		if (itsDebugMode || CommonSettings.RESOURCE_POOL_DEBUG_ALL.isTrue()) {
			addPoolToDebug(this);
		}

		// CleanupTask holds the pool only weakly, so the scheduled task does not keep an abandoned
		// pool reachable.
		itsCleanupTask = new CleanupTask(this);
		itSupportsGeneration = true;

		// Schedules a clean up task to shrink the size of the Resource pool when it is possible
		PeriodicTask.maintenance.schedule(itsCleanupTask, resourceCleanupIntervalMs, false);
	}

	/**
	 * Get the interval between two successive logging of the state of the resource pools.
	 */
	private static int getDebugInterval() {
		return CommonSettings.RESOURCE_POOL_LOG_INTERVAL._getValue();
	}

	//
	// debugging support
	//

	/**
	 * The list of all the resource pool to debug
	 */
	private static WeakHashSet itsDebugResourcePools = new WeakHashSet();

	/**
	 * The task that dumps the resource pool information
	 */
	private static Task itsDebugTask;

	/**
	 * Add the resource pool in the list of things to debug
	 */
	protected static void addPoolToDebug(ResourcePool<?> pool) {
		synchronized (itsDebugResourcePools) {
			itsDebugResourcePools.add(pool);
			if (!itsDebugResourcePools.isEmpty() && itsDebugTask == null) {
				// The task is created only when at least one pool is available. This simplifies the
				// management when all pools are removed from the list
				itsDebugTask = buildDebugTask();
				// Only the first registered pool schedules the shared dump task; later
				// registrations reuse it.
				PeriodicTask.maintenance.schedule(itsDebugTask, getDebugInterval(), false);
			}
		}
	}

	/**
	 * Create the object that manages the dumping of resource pool info
	 */
	private static Task buildDebugTask() {
		return new Task() {
			@Override
			protected void doRun() {
				StringBuilder buf = new StringBuilder(10000);
				buf.append("Resource Pool Dump:\n");
				synchronized (itsDebugResourcePools) {
					// The set holds pools weakly, so entries of collected pools may come back as
					// null.
					for (ResourcePool p : (Iterable<ResourcePool>) itsDebugResourcePools) {
						if (p == null) {
							continue;
						}
						if (p.isInDebugMode()) {
							p.debugInfo(buf);
							// Lock order here is debug set, then the pool monitor (inside
							// debugInfo), then the in-use set. resourceAcquired takes the monitor
							// before the in-use set, which matches this order.
							Set inUse = p.itsResourcesInUse;
							synchronized (inUse) {
								if (!BaseUtil.isBlank(inUse)) {
									buf.append("\n****** Used ").append("Resources ").append("dump ******\n");
									Iterator it = inUse.iterator();
									while (it.hasNext()) {
										Object use = it.next();
										buf.append(use).append("\n");
									}
									buf.append("****** End dump ").append("******\n");
								}
							}
						} else if (CommonSettings.RESOURCE_POOL_DEBUG_ALL.isTrue()) {
							p.debugInfo(buf);
						}
					}
					Log.forceDebug(ApplicationMessages.CATALOG, buf);
				}
			}
		};
	}

	//
	// interface implementation
	//
	public static final long ACQUIRE_DO_NOT_BLOCK = -1;
	/**
	 * 0 matches Object.wait(0), which also means no time limit.
	 */
	public static final long ACQUIRE_WAIT_FOREVER = 0;

	//
	// operations
	//

	/**
	 * Acquires a resource, blocking if one is not available. It is recommended that a timeout be provided for this
	 * method using the other version of acquire.
	 * 
	 * @return A resource with <code>release()</code> method; null if the pool is terminated before a resource can be
	 *         returned.
	 * @see #acquire(long)
	 */
	public R acquire() throws APIException {
		return acquire(ACQUIRE_WAIT_FOREVER);
	}

	/**
	 * Acquires a resource if one is available or can be created
	 * 
	 * @param timeout
	 *            The maximum amount of time to wait. Use ACQUIRE_DO_NOT_BLOCK to return immediately,
	 *            ACQUIRE_WAIT_FOREVER to wait indefinitely.
	 * @return A resource with <code>release()</code> method; null if the pool is terminated or the requested time out is
	 *         reached.
	 * @see #acquire()
	 */
	public R acquire(long timeout) throws APIException {
		return acquire(timeout, true, false);
	}

	/**
	 * True if an idle resource exists or a new one may still be created. Callers must hold the
	 * monitor.
	 */
	private boolean resourcesAvailable() {
		boolean notFull;
		if (BaseUtil.size(itsResources) > 0) {
			notFull = true;
		} else {
			// atomic read of itsUsedResources.
			notFull = itsUsedResources < itsMaxAllowedResources;
		}
		return notFull;
	}

	/**
	 * Acquires a resource if one is available or can be created
	 * 
	 * @param timeout
	 *            The maximum amount of time to wait. Use ACQUIRE_DO_NOT_BLOCK to return immediately,
	 *            ACQUIRE_WAIT_FOREVER to wait indefinitely.
	 * @param allowCreate
	 *            whether to create a new resource if no resource is available
	 * @return A resource with <code>release()</code> method; null if the requested time out is reached, the allowCreate
	 *         flag is false, the resource was invalidated before it could be returned, or the pool is terminated.
	 * @see #acquire()
	 */
	public R acquire(long timeout, boolean allowCreate, boolean acquireFlag) throws APIException {
		IResource res = null;
		long startTS;
		// startTS is only meaningful for a finite timeout. For both sentinels it is set to the -1
		// marker, which the asserts below rely on.
		if (timeout == ACQUIRE_WAIT_FOREVER || timeout == ACQUIRE_DO_NOT_BLOCK) {
			startTS = ACQUIRE_DO_NOT_BLOCK;
		} else {
			startTS = System.currentTimeMillis();
		}
		synchronized (getMonitor()) {
			if (itIsTerminated) {
				// A pool that is already terminated throws. One terminated while this call waits
				// makes it return null below.
				throw new InternalErrorException(
						"Attempting to aquire a resource on a pool that has been terminated");
			}
			if (!resourcesAvailable()) {
				if (timeout == ACQUIRE_DO_NOT_BLOCK) {
					return null;
				} else if (timeout == ACQUIRE_WAIT_FOREVER) {
					try {
						// Re-checked after every wake-up, because notifyAll wakes all waiters and
						// another thread may take the resource first.
						while (!resourcesAvailable() && !itIsTerminated) {
							getMonitor().wait();
						}
					} catch (InterruptedException e) {
						throw new APIException(e, ApplicationMessages.INTERRUPTED_EX);
					}
				} else {
					assert startTS != ACQUIRE_DO_NOT_BLOCK;
					long remain = timeout - (System.currentTimeMillis() - startTS);
					// The check remain <= timeout ends the wait if the clock went backwards. For
					// example, timeout 500, startTS 1000 and now 900 give remain 600, so the loop
					// stops.
					while (!resourcesAvailable() && !itIsTerminated && remain > 0 && remain <= timeout) {
						try {
							getMonitor().wait(remain);
						} catch (InterruptedException e) {
							throw new APIException(e, ApplicationMessages.INTERRUPTED_EX);
						}
						remain = timeout - (System.currentTimeMillis() - startTS);
					}
					if (!resourcesAvailable() && !itIsTerminated) {
						return null;
					}
				}
			}
			if (itIsTerminated) {
				return null;
			} else if (itsResources.isEmpty()) {
				if (!allowCreate) {
					return null;
				} else {
					// The slot is reserved under the lock before creating outside it, so
					// concurrent callers count it against the maximum. The finally below gives it
					// back if creation fails.
					itsUsedResources++;
				}
			} else {
				// resourceAcquired(res, true) increments itsUsedResources for this path. The
				// create path counted it at the increment above.
				res = itsResources.removeFirst();
				assert res != null : "Unexpected null resource in ResourcePool";
				resourceAcquired(res, true);
			}
		}

		// Validation runs outside the monitor so a slow acquired() does not block other acquirers.
		if (res != null) {
			// itsUsedResources was already incremented when resources were
			// taken from the pool
			// now ready to validate
			if (acquireResource(res, acquireFlag)) {
				// resource was validated, return
				@SuppressWarnings("unchecked")
				R result = (R) res;
				return result;
			} else {
				// since there is a time limit, then compute what limit is
				// appropriate for the
				// next iteration.
				long newTimeout = timeout;
				if (timeout != ACQUIRE_DO_NOT_BLOCK && timeout != ACQUIRE_WAIT_FOREVER) {
					assert startTS != ACQUIRE_DO_NOT_BLOCK;
					newTimeout = timeout - (System.currentTimeMillis() - startTS);
					// A spent or clock-skewed budget becomes a single non-blocking try. For
					// example, timeout 500 with 600 ms elapsed gives -100, so ACQUIRE_DO_NOT_BLOCK
					// is used.
					if (newTimeout <= 0 || newTimeout > timeout) {
						newTimeout = ACQUIRE_DO_NOT_BLOCK;
					}
				}
				return acquire(newTimeout, allowCreate, acquireFlag);
			}
		} else {
			try {
				res = itsEvents.create();
			} finally {
				// This also runs when create() throws: the reserved slot is released and waiters
				// are woken, then the exception propagates.
				if (res == null) {
					synchronized (getMonitor()) {
						itsUsedResources--;
						getMonitor().notifyAll();
					}
				}
			}
			if (res == null) {
				return null;
			}
			synchronized (getMonitor()) {
				itsCreatedResources++;
				// fromPool is false because the slot was already counted, so only the peak and the
				// debug info are updated.
				resourceAcquired(res, false);
			}
			if (acquireResource(res, acquireFlag)) {
				// resource was validated, return
				@SuppressWarnings("unchecked")
				R result = (R) res;
				return result;
			} else {
				// A newly created resource that fails validation is not retried.
				return null;
			}
		}
	}

	/**
	 * Returns true only when acquired(refresh) returns true. A thrown exception is logged and
	 * counts as failure, and every failure invalidates the resource.
	 */
	private boolean acquireResource(IResource res, boolean refresh) {
		boolean valid = false;
		try {
			if (res.acquired(refresh)) {
				valid = true;
			}
		} catch (Exception x) {
			Log.log(ApplicationMessages.INTERNAL_ERROR, new Object[] { "Failed to acquire a resource from the pool:" },
					x);
		} finally {
			if (!valid) {
				res.invalidate();
			}
		}
		return valid;
	}

	/**
	 * Callers already hold the monitor; taking it again is reentrant.
	 */
	private void resourceAcquired(IResource res, boolean fromPool) {
		synchronized (getMonitor()) {
			if (isInDebugMode()) {
				synchronized (itsResourcesInUse) {
					// A fresh wrapper equals any earlier wrapper of the same resource, so
					// resourceReleased can remove the entry with a new wrapper.
					itsResourcesInUse.add(new ResourceDebugInfo(res));
				}
			}
			if (fromPool) {
				itsUsedResources++;
			}
			if (itsMaxUsedResources < itsUsedResources) {
				itsMaxUsedResources = itsUsedResources;
			}
		}
	}

	private void resourceReleased(IResource res) {
		synchronized (getMonitor()) {
			if (isInDebugMode()) {
				synchronized (itsResourcesInUse) {
					ResourceDebugInfo info = new ResourceDebugInfo(res);
					if (!itsResourcesInUse.remove(info)) {
						StringBuffer buf = new StringBuffer(255);
						synchronized (buf) {
							buf.append("Failed to locate resource ").append(info.itsRes);
							buf.append(" when removing from pool:").append(this);
							Log.forceDebug(ApplicationMessages.CATALOG, buf.toString());
						}
					}
				}
			}
			// The count is never left below 0.
			itsUsedResources--;
			if (itsUsedResources < 0) {
				assert (itsUsedResources < 0) : "itsUsedResources is negative (" + itsUsedResources + ")";
				itsUsedResources = 0;
			}
		}
	}

	private boolean isInDebugMode() {
		return itsDebugMode;
	}

	/**
	 * Terminates the pool and closes all resources in the pool. The pool itself can no longer be used.
	 */
	public void terminate() throws Exception {
		// The idle list is swapped out under the lock and closed outside it. Waiting acquirers are
		// woken and return null.
		LinkedList res;
		synchronized (getMonitor()) {
			itIsTerminated = true;
			res = itsResources;
			itsResources = new LinkedList<IResource>();
			itsResourcesInUse.clear();
			getMonitor().notifyAll();
		}
		for (int i = 0, s = res.size(); i < s; ++i) {
			IResource r = (IResource) res.get(i);
			r.close();
		}
		// If resources are still out, this throws only after the idle ones are closed and cleanup
		// is cancelled. The pool stays terminated, and later releases close what comes back.
		itsCleanupTask.cancel();
		if (itsUsedResources > 0) {
			throw new Exception("Resources still in use.");
		}
	}

	public boolean hasResourcesInUse() {
		synchronized (getMonitor()) {
			return itsUsedResources > 0;
		}
	}

	/**
	 * Set the maximum number of resources. This method must be called before any call to acquire is made.
	 * 
	 * @param maxAllowed
	 *            the maximum number of resources. It must be greater than 0
	 * @see Semaphore#Semaphore(int)
	 */
	public void setMaxAllowedResources(int maxAllowed) {
		synchronized (getMonitor()) {
			// Checks both idle and in-use resources, because a pool whose idle list is empty may
			// still have resources out.
			if (!itsResources.isEmpty() || hasResourcesInUse() /* init is not enough */) {
				throw new RuntimeException("This method must be called before any call to acquire()");
			} else if (maxAllowed < 1) {
				throw new RuntimeException("Maximum of allowed resources must be greater than 0.");
			} else {
				itsMaxAllowedResources = maxAllowed;
			}
		}
	}

	/**
	 * All locking and wait/notify go through this object. An override must return the same object
	 * every time.
	 */
	public Object getMonitor() {
		return this;
	}

	/**
	 * Reallocates a resource for another task
	 * 
	 * @param resource
	 *            the resource to release
	 */
	public void release(IResource resource) {
		// After termination a returned resource is never pooled. It is closed, and
		// allResourcesAreClosed fires once the count reaches 0.
		if (itIsTerminated) {
			resource.close();
			synchronized (getMonitor()) {
				resourceReleased(resource);
				getMonitor().notifyAll();
				if (itsUsedResources == 0) {
					itsEvents.allResourcesAreClosed();
				}
			}
		} else {
			synchronized (getMonitor()) {
				// shrinking is done at regular intervals
				// now just drop extras connections.
				if (!itIsTerminated && itsResources.size() < itsMaxAllowedResources) {
					itsResources.add(resource);
				} else {
					itsFreedResources++;
					resource.close();
				}
				// The count drops before notifyAll, so woken waiters see both the returned
				// resource and the freed slot.
				resourceReleased(resource);
				getMonitor().notifyAll();
				// Fires each time the count reaches 0, not just once.
				if (!hasResourcesInUse()) {
					if (itIsTerminated) {
						itsEvents.allResourcesAreClosed();
					} else {
						itsEvents.allResourcesAreUnused();
					}
				}
			}
		}
	}

	/**
	 * This method is a hint to the pool to invalidate pooled resources if needed.
	 * 
	 * @param preferClosing
	 *            true if the pool is low on memory, but false if there is still memory left.
	 */
	public void invalidateUnusedIfNeeded(boolean preferClosing) {
		// the default implementation does not do anything.
	}

	/**
	 * Invalidate all the resource in the pool
	 */
	public void invalidateAll() {
		synchronized (getMonitor()) {
			if (itSupportsGeneration) {
				// When generations are not supported, itsGeneration stays 0.
				itsGeneration++;
			}
			boolean closedAny = !itsResources.isEmpty();
			while (!itsResources.isEmpty()) {
				IResource r = itsResources.removeFirst();
				itsFreedResources++;
				r.close();
			}
			if (closedAny && !hasResourcesInUse()) {
				itsEvents.allResourcesAreClosed();
			}
		}
	}

	/**
	 * Meant for a resource that is checked out. The finally updates the counts and wakes waiters
	 * even if close() throws.
	 */
	public void invalidate(IResource res) {
		try {
			res.close();
		} finally {
			synchronized (getMonitor()) {
				itsFreedResources++;
				boolean inPool = itsResources.remove(res);
				if (inPool) {
					assert false : "Unexpected: invalidating a resource that has been released: " + res;
				} else {
					resourceReleased(res);
				}
				getMonitor().notifyAll();
				// Reports closed when no idle resources remain, otherwise unused.
				if (!inPool && !hasResourcesInUse()) {
					if (itsResources.size() == 0) {
						itsEvents.allResourcesAreClosed();
					} else {
						itsEvents.allResourcesAreUnused();
					}
				}
			}
		}
	}

	// protected access makes it reachable from overrides.
	protected int getMinExtraResourcesToKeep() {
		// the default is to allow only extra of max concurrency
		return 0;
	}

	/**
	 * Used as a divisor in cleanup(), so it must be above 0 whenever cleanup() finds two or more
	 * extras.
	 */
	protected int getExtraResourcesShrinkRate() {
		// the default is to close half of the extra resources per cleanup
		return 2;
	}

	/**
	 * Example: 6 idle, 2 in use, peak 3 and min extras 0 give size 8, target 3 and extras 5. With
	 * rate 2, shrink is 2, so the two front (longest idle) resources close.
	 */
	protected void cleanup() {
		List<IResource> freeRes = null;
		synchronized (getMonitor()) {
			final int extraResources = getMinExtraResourcesToKeep();
			final int size = itsResources.size() + itsUsedResources;
			final int target = itsMaxUsedResources + extraResources;
			int extras = size - target;

			if (extras > 0) {
				final int rate = getExtraResourcesShrinkRate();
				int shrink;
				if (extras == 1) {
					shrink = 1;
				} else {
					// extras must be > 0 and rate must be >0
					// so shrink will be >=0.
					// when extras is 1 then shrink must be at least 1.
					shrink = (extras / rate);
				}
				if (shrink < itsResources.size()) {
					// keep extras.
					freeRes = new ArrayList<IResource>();
					while (shrink-- > 0) {
						freeRes.add(itsResources.removeFirst());
					}
				} else {
					// must close all resources.
					freeRes = new ArrayList<IResource>(itsResources);
					itsResources = new LinkedList<IResource>();
					try {
						itsEvents.allResourcesAreClosed();
					} catch (Throwable e) {
						Log.log(ApplicationMessages.EXCEPTION, e);
					}
				}
			}
			// The peak is reset every run, so each run judges only the interval since the last
			// one.
			itsMaxUsedResources = itsUsedResources;
			itsFreedResources += BaseUtil.size(freeRes);
		}

		// Closing happens outside the monitor so slow close() calls do not block acquirers.
		for (int i = 0, s = BaseUtil.size(freeRes); i < s; i++) {
			IResource resource = freeRes.get(i);
			resource.close();
		}
	}

	public int getGeneration() {
		synchronized (getMonitor()) {
			return itsGeneration;
		}
	}

	//
	// nested classes
	//

	/**
	 * The default process to shrink resource pools when there is a gap in usage.
	 */
	private static class CleanupTask extends Task {
		private WeakReference<ResourcePool<?>> itsResourcePoolRef;

		private CleanupTask(ResourcePool<?> pool) {
			itsResourcePoolRef = new WeakReference<ResourcePool<?>>(pool);
		}

		@Override
		protected void doRun() {
			ResourcePool<?> rp = itsResourcePoolRef.get();
			// The pool was collected, so the task stops rescheduling itself.
			if (rp == null) {
				cancel();
			} else {
				rp.cleanup();
			}
		}
	}

	/**
	 * Wrapper for resource where debugging is done.
	 */
	class ResourceDebugInfo implements IResource {
		// the actual resource.
		private IResource itsRes;

		// info related to the resource acquisition.
		private String itsThreadName;
		private Date itsTime;
		private Throwable itsException;

		/**
		 * Records the thread, the time and a stack trace at acquisition. The trace is built on
		 * every debug-mode acquire.
		 */
		public ResourceDebugInfo(IResource res) {
			itsRes = res;
			itsThreadName = Thread.currentThread().getName();
			itsTime = new Date();
			itsException = new RuntimeException("Tracing resource");
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer(10000);
			synchronized (buf) {
				buf.append(itsRes).append("\n\t Thread name: ");
				buf.append(itsThreadName).append("\t Time: ");
				buf.append(itsTime);
				buf.append("\n\t Stack Trace:\n\t").append(APIException.stackDump(itsException));
				return buf.toString();
			}
		}

		/**
		 * Equality is identity of the wrapped resource. hashCode delegates to it, so equal
		 * wrappers hash alike.
		 */
		public boolean equals(Object other) {
			if (!(other instanceof ResourcePool<?>.ResourceDebugInfo)) {
				return false;
			}
			if (other == this) {
				return true;
			}

			ResourcePool<?>.ResourceDebugInfo otherInfo = (ResourcePool<?>.ResourceDebugInfo) other;

			return itsRes == otherInfo.itsRes;
		}

		public int hashCode() {
			return itsRes.hashCode();
		}

		@Override
		public void release() {
			// since this object keeps a reference to the outer ResourcePool, any attempt to
			// release the resource it contains can result in permanently removing that resource from the pool
			throw new IllegalStateException();
		}

		@Override
		public void release(boolean refresh) {
			throw new IllegalStateException();
		}

		@Override
		public void invalidate() {
			// there is no access from here to underlying pool so 'invalidate' is never the solution.
			throw new IllegalStateException();
		}

		@Override
		public boolean isInvalid() {
			// there is no access from here to underlying pool so 'invalidate' is never the solution.
			throw new IllegalStateException();
		}

		@Override
		public boolean isInvalid(boolean internal) {
			// there is no access from here to underlying pool so 'invalidate' is never the solution.
			throw new IllegalStateException();
		}

		@Override
		public boolean acquired() {
			throw new IllegalStateException();
		}

		@Override
		public boolean acquired(boolean refresh) {
			throw new IllegalStateException();
		}

		@Override
		public void close() {
			throw new IllegalStateException();
		}

		@Override
		public String debugInfo() {
			return toString();
		}

		@Override
		public void debugInfo(StringBuilder buf) {
			buf.append(toString());
		}
	}

	/**
	 * Terminate the pool when it is garbage collected
	 */
	@Override
	public void finalize() {
		// If the pool is GCed and it has not been closed, it is likely a resource leak
		// This method is to help detect resource leaks: the pool is closed (all resources are closed)
		try {
			// Any exception, including "Resources still in use.", is dropped during finalization.
			terminate();
		} catch (Exception e) {
			// ignore
		}
		return;
	}

	public String debugInfo() {
		StringBuilder buf = new StringBuilder();
		debugInfo(buf);
		return buf.toString();
	}

	@Override
	public String toString() {
		if (itsEvents != null) {
			// Adds the events class name so pools can be told apart in dumps.
			return super.toString() + "[" + itsEvents.getClass().getName() + "]";
		} else {
			return super.toString();
		}
	}

	/**
	 * Reading resets the created and freed counters, so any caller, including debugInfo() and the
	 * dump task, starts a new counting interval.
	 */
	public void debugInfo(StringBuilder buf) {
		int created;
		int freed;
		int available;
		int inuse;
		int max;
		int maxallowed;
		boolean terminated;
		synchronized (getMonitor()) {
			created = itsCreatedResources;
			itsCreatedResources = 0;
			freed = itsFreedResources;
			itsFreedResources = 0;
			available = itsResources.size();
			inuse = itsUsedResources;
			max = itsMaxUsedResources;
			maxallowed = itsMaxAllowedResources;
			terminated = itIsTerminated;
		}
		buf.append(toString()).append('\n');
		buf.append("\tAvailable resources   : ").append(available).append('\n');
		buf.append("\tResources in use      : ").append(inuse).append('\n');
		buf.append("\tMax resources used    : ").append(max).append('\n');
		buf.append("\tMax resources allowed : ").append(maxallowed).append('\n');
		buf.append("\tCreated resources     : ").append(created).append('\n');
		buf.append("\tFreed resources       : ").append(freed).append('\n');
		buf.append("\tIs terminated         : ").append(terminated).append('\n');
	}
}
