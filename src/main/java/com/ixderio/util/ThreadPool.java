package com.ixderio.util;

import com.ixderio.APIThread;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Dynamically adjusting thread pool. A set of threads is responsible for running jobs from a
 * queue. Each thread allocated to execute a job within the pool is designated a worker thread.
 * Like the pool itself, these threads are created and destroyed dynamically in response to the
 * amount of work to done. The code to be run in a worker thread is specified via a
 * <code>Job</code> that provides the job to be performed within a worker thread.
 */
public class ThreadPool {
	// Default sets
	private static final int MIN_THREADS = 2;
	/**
	 * Together with the factor in buildQueue, the default of 8 gives a job queue of 8 * 5 = 40
	 * entries.
	 */
	private static final int MAX_THREADS = 8;
	/**
	 * The idle timeout in milliseconds (10 s). stop() also uses it as its wait limit when no stop
	 * time is set.
	 */
	private static final int DEFAULT_WAIT = 10000;

	/** Set of idle threads (workers) */
	private HashSet itsIdleSet;

	/** Set of threads (workers) */
	private HashSet itsThreadSet;

	/** Queue of jobs to be run */
	private IQueue itsQueue;

	/** Number of jobs in progress or pending */
	private int itsJobCount;

	/** Lock on job count */
	private Object itsJobCountLock;

	/** Name */
	private String itsName;

	/** Global running state */
	private boolean isRunning;

	/** How long a worker should be idle before it should be removed */
	private int itsMaxIdleTimeMs;

	/** Maximum number of threads in pool */
	private int itsMaxThreads;

	/** Minumum number of threads in pool */
	private int itsMinThreads;

	/** Maximum time to allow for the pool to stop after being notified */
	private int itsMaxStopTimeMs;

	/** Incrementing number for thread names, to help identify a specific thread */
	private int itsThreadId;

	/** Thread group of worker threads */
	private ThreadGroup itsPoolGroup;

	/** Parent of the worker threads' group */
	private ThreadGroup itsPoolParentGroup;

	/** Objects used to signal completion of the jobs in this pool */
	private Object itsDoneNotifier;

	/** Has the "done waiting" for this pool been called? */
	private boolean itsDoneHasBeenNotified;

	/**
	 * Construct a thread pool.
	 *
	 * @param name name to be given to the threads of the pool
	 */
	public ThreadPool(String name) {
		init(name, MIN_THREADS, MAX_THREADS);
	}

	/**
	 * Construct a thread pool.
	 *
	 * @param name name to be given to the threads of the pool
	 * @param minThreads minimum number of threads to run in the pool
	 * @param maxThreads maximum number of threads to run in the pool
	 */
	public ThreadPool(String name, int minThreads, int maxThreads) {
		init(name, minThreads, maxThreads);
	}

	/**
	 * Initialize the instance.
	 *
	 * @param name name to be given to the threads of the pool
	 * @param minThreads minimum number of threads to run in the pool
	 * @param maxThreads maximum number of threads to run in the pool
	 * @throws IllegalArgumentException if the number of threads is less than or equal to 0, or the
	 *             maximum number of threads is less than the minimum
	 */
	private void init(String name, int minThreads, int maxThreads) {
		// Counts are only validated here; setMinThreads and setMaxThreads accept any value.
		if (minThreads <= 0)
			throw new IllegalArgumentException("minThreads = " + minThreads);
		if (maxThreads < minThreads)
			throw new IllegalArgumentException("maxThreads < minThreads");

		itsMinThreads = minThreads;
		itsMaxThreads = maxThreads;

		itsMaxIdleTimeMs = DEFAULT_WAIT;
		isRunning = false;
		itsIdleSet = new HashSet();
		itsThreadSet = new HashSet();

		itsJobCount = 0;
		itsJobCountLock = new Object();
		// This must come after itsMaxThreads is assigned, because buildQueue sizes the queue from
		// it. Placed earlier, it would see 0.
		itsQueue = buildQueue();

		itsName = name;
		itsPoolParentGroup = APIThread.GROUP;
		// A negative stop time makes stop() fall back to the idle timeout.
		itsMaxStopTimeMs = -1; // Undefined
		itsThreadId = 0;
	}

	/**
	 * Factory method to build the queue. Protected to allow construction by subclasses.
	 *
	 * @return Instance of <code>IQueue</code>.
	 */
	protected IQueue buildQueue() {
		// Allow 5x as many jobs as workers
		return new SimpleQueue(itsMaxThreads * 5);
	}

	/**
	 * Get the name of this thread pool.
	 *
	 * @return String
	 */
	public String getName() {
		return itsName;
	}

	/**
	 * Set the name of this threadpool.
	 *
	 * @param newName The new name
	 */
	public void setName(String newName) {
		itsName = newName;
	}

	/**
	 * Get the minimum number of threads to run in this pool.
	 *
	 * @return <code>int</code> number of threads
	 */
	public int getMinThreads() {
		return itsMinThreads;
	}

	/**
	 * Set the minimum number of idle threads that should be run in this pool.
	 *
	 * @param minThreads The minimum number of idle threads that should be run in this pool
	 */
	public void setMinThreads(int minThreads) {
		// This is not checked against the maximum. It affects the next start() and the workers'
		// shrink decision.
		itsMinThreads = minThreads;
	}

	/**
	 * Get maximum number of threads to run in this pool.
	 *
	 * @return <code>int</code> number of threads
	 */
	public int getMaxThreads() {
		return itsMaxThreads;
	}

	/**
	 * Set the maximum number of threads that should be run in this pool.
	 *
	 * @param maxThreads maximum number of threads
	 */
	public void setMaxThreads(int maxThreads) {
		// The queue keeps the capacity buildQueue gave it; use setMaxQueueSize to change that too.
		itsMaxThreads = maxThreads;
	}

	/**
	 * Get the maximum time a worker thread in this pool should be idle before being destroyed.
	 *
	 * @return int the maximum time a worker thread in this pool should be idle before being
	 *         destroyed.
	 */
	public int getMaxIdleTimeMs() {
		return itsMaxIdleTimeMs;
	}

	/**
	 * Set the maximum time a worker thread in this pool should be idle before being destroyed.
	 *
	 * @param timeoutMs The maximum time a worker thread in this pool should be idle before being
	 *            destroyed
	 */
	public void setMaxIdleTimeMs(int timeoutMs) {
		itsMaxIdleTimeMs = timeoutMs;
	}

	/**
	 * Get the maximum time that should elapse before a threadpool forcibly stops its threads. A
	 * negative value means undefined.
	 *
	 * @return <code>int</code> The maximum time that should elapse before a threadpool forcibly
	 *         stops its threads.
	 */
	public int getMaxStopTimeMs() {
		return itsMaxStopTimeMs;
	}

	/**
	 * Set the maximum time that should elapse before a threadpool forcibly stops its threads.
	 *
	 * @param maxTimeMs The maximum time that should elapse before a threadpool forcibly stops its
	 *            threads
	 */
	public void setMaxStopTimeMs(int maxTimeMs) {
		itsMaxStopTimeMs = maxTimeMs;
	}

	/**
	 * Get the size (number of jobs) of the queue.
	 *
	 * @return int the size (number of jobs) of the queue.
	 */
	public int getQueueSize() {
		return itsQueue.size();
	}

	/**
	 * Get the maximum size (number of jobs that can be queued) of the queue.
	 *
	 * @return int the maximum size (number of jobs) of the queue.
	 */
	public int getMaxQueueSize() {
		return itsQueue.getMaxSize();
	}

	/**
	 * Set the maximum number of jobs the queue can hold.
	 *
	 * @param maxQueueSize Maximum number of jobs the queue can hold.
	 */
	public void setMaxQueueSize(int maxQueueSize) {
		itsQueue.setMaxSize(maxQueueSize);
	}

	/**
	 * Start the threadpool. If the threads are already started, this method is a noop.
	 */
	public synchronized void start() {
		if (isRunning)
			return;

		Log.debug(ApplicationMessages.CATALOG, "Start ThreadPool ", itsName);

		assert itsJobCount == 0 : "ThreadPool " + getName() + " starting with job count set to "
				+ itsJobCount;
		isRunning = true;
		// The capacity leaves headroom so the set rarely rehashes; with 8 maximum threads, 8 + 4 +
		// 13 = 25. A new set is needed because stop() may have left the field null.
		itsThreadSet = new HashSet(itsMaxThreads + itsMaxThreads / 2 + 13);
		// Only the minimum is started here; workers add more on demand, up to the maximum.
		for (int i = 0; i < itsMinThreads; i++) {
			newThread();
		}
	}

	/**
	 * Stop the threadpool. Pending jobs are removed from the queue and never run, idle threads are
	 * interrupted and running jobs are asked to cancel. Uses the max stop time to determine how
	 * long the pool should wait for the threads to end. If threads are still left after that, they
	 * are interrupted.
	 *
	 * @throws InterruptedException if an interrupt is received while stopping the threadpool.
	 */
	public void stop() throws InterruptedException {
		Log.debug(ApplicationMessages.CATALOG, "Stop ThreadPool: ", itsName);

		long startTime = System.currentTimeMillis();
		long currentTime = startTime;
		int maxTime = getMaxStopTimeMs();
		// If max time is indefinite, use the same value as the idle timeout
		if (maxTime < 0) {
			maxTime = getMaxIdleTimeMs();
		}
		// Determine how long to wait
		int elapsedTime = maxTime / 16;
		if (elapsedTime <= 0) {
			elapsedTime = 100; // At least 100ms
		}

		synchronized (this) {
			isRunning = false;
			if (itsQueue != null) {
				synchronized (itsJobCountLock) {
					// Queued jobs will now never run or call jobDone, so they are subtracted to
					// keep the count accurate for waitUntilDone.
					itsJobCount -= itsQueue.size();
				}
				itsQueue.shutdown();
			}

			if (!BaseUtil.isBlank(itsThreadSet)) {
				for (Iterator threadI = itsThreadSet.iterator(); threadI.hasNext(); ) {
					Thread thread = (Thread) threadI.next();
					// Idle workers are blocked in getJob and respond to an interrupt. Busy ones
					// are asked to cancel their job instead.
					if (itsIdleSet.contains(thread)) {
						thread.interrupt();
					}
					else {
						stopJob(thread);
					}
				}
			}
		}

		// Wait for jobs to stop or worker threads to die
		Thread.yield();
		// Each sleep roughly matches the time already spent, e.g. 625, 625, 1250, 2500 ms. The
		// loop can overrun maxTime by up to its last sleep.
		while (stillHasThreads() && ((currentTime - startTime) <= maxTime)) {
			Log.debug(ApplicationMessages.CATALOG, "Stop waiting ",
					String.valueOf((elapsedTime + 999) / 1000), "s ");
			Thread.sleep(elapsedTime);
			currentTime = System.currentTimeMillis();
			elapsedTime *= 2;
			if ((currentTime - startTime) < elapsedTime) {
				elapsedTime = (int) (currentTime - startTime);
			}
		}

		// Time to kill anything left
		Thread.yield();
		// This is the second and last pass. Busy threads go to kill(), which here only interrupts
		// them.
		synchronized (this) {
			if (stillHasThreads()) {
				for (Iterator threadI = itsThreadSet.iterator(); threadI.hasNext(); ) {
					Thread thread = (Thread) threadI.next();
					if (itsIdleSet.contains(thread)) {
						thread.interrupt();
					}
					else {
						kill(thread);
					}
				}
			}
		}

		// Final clean up
		boolean isLeaving;
		Thread.yield();
		synchronized (this) {
			isLeaving = stillHasThreads();
			if (isLeaving) {
				// Threads still alive are abandoned. Their own exit skips removal because of the
				// null check, and start() builds a new set.
				itsThreadSet = null;
			}
		}
		if (isLeaving) {
			Log.log(ApplicationMessages.STILL_HAS_THREADS, itsName);
		}
	}

	/**
	 * Indicates whether or not threads are still running. The state is based on the set of threads
	 * still owned by this thread pool.
	 *
	 * @return <code>true</code> if there are still threads in use
	 */
	protected synchronized boolean stillHasThreads() {
		return !BaseUtil.isBlank(itsThreadSet);
	}

	/**
	 * Attempt to end job running on this thread. Stopping a job requires the job to be cooperative.
	 * A job that ignores the result of <code>Job.isCanceled()</code> or a job that consumes the
	 * result of an <code>InterruptException</code> as part of the normal execution of the job will
	 * never stop.
	 *
	 * @param thread Thread running the job to be stopped
	 */
	protected void stopJob(Thread thread) {
		// Only WorkerThread exposes its job; any other thread is left untouched.
		if (!(thread instanceof WorkerThread))
			return;
		WorkerThread wthread = (WorkerThread) thread;
		Job job;
		// With no job to cancel there is nothing cooperative to ask, so the thread is interrupted
		// instead.
		if (wthread.isActive()) {
			if ((job = wthread.getJob()) != null) {
				Log.debug(ApplicationMessages.CATALOG, "Stopping current job on thread ", thread);
				job.cancel();
			}
			else {
				Log.debug(ApplicationMessages.CATALOG, "Interrupt inactive thread: ", thread);
				thread.interrupt();
			}
		}
		else {
			Log.debug(ApplicationMessages.CATALOG, "Interrupt inactive thread: ", thread);
			thread.interrupt();
		}
	}

	/**
	 * Interrupt the thread.
	 *
	 * @param thread Thread to kill (assumed to be unresponsive and not able to be stopped)
	 */
	protected void kill(Thread thread) {
		Log.debug(ApplicationMessages.CATALOG, "Interrupt: ", thread);
		thread.interrupt();
	}

	/**
	 * Create a new thread and start it. The new thread runs an infinite loop, waiting for work,
	 * until its time to shutdown.
	 */
	protected synchronized void newThread() {
		// The id only grows, so names like "name-0", "name-1" are never reused within a pool.
		Thread thread = new WorkerThread(itsName + "-" + (itsThreadId++));
		// The thread is added before it starts so stillHasThreads counts it at once and its exit
		// path can remove it.
		itsThreadSet.add(thread);

		thread.start();
	}

	/**
	 * Register that a job is complete.
	 */
	protected void jobDone() {
		synchronized (itsJobCountLock) {
			itsJobCount--;
		}
	}

	/**
	 * Blocking queue the job.
	 *
	 * @param job Job to be queued
	 * @param timeoutMs Maximum number of milliseconds to wait for a job to enter the queue.
	 * @return True if the job entered the queue, false if not.
	 * @throws InterruptedException Thrown to indicate the calling thread was interrupted while
	 *             waiting.
	 */
	protected boolean putJob(Job job, long timeoutMs) throws InterruptedException {
		// The count rises before the put so a worker can never finish the job first; a put that
		// fails or times out takes it back off.
		boolean isPut = false;
		synchronized (itsJobCountLock) {
			itsJobCount++;
		}
		try {
			isPut = itsQueue.put(job, timeoutMs);
		}
		finally {
			if (!isPut) {
				jobDone();
				notifyIfDone();
			}
		}
		return isPut;
	}

	/**
	 * Internal blocking retrieve of the top job from the job queue.
	 *
	 * @param timeoutMs Maximum number of milliseconds to wait for a job to become available.
	 * @return The top job, or null if none available
	 * @throws InterruptedException Thrown to indicate the calling thread was interrupted while
	 *             waiting.
	 * @throws InterruptedIOException will occur after the timeout specified if no job is available.
	 */
	protected Job getJob(int timeoutMs) throws InterruptedException, InterruptedIOException {
		return (Job) itsQueue.get(timeoutMs);
	}

	/**
	 * Run the job in the thread pool if space is available without blocking.
	 *
	 * @param job Job to run
	 * @return True if the job could be run, false otherwise.
	 */
	public boolean runJobIfSpace(Job job) {
		try {
			// -1 is the non-blocking timeout; an interrupt is reported as not queued.
			return putJob(job, IQueue.TIMEOUT_DO_NOT_BLOCK);
		}
		catch (InterruptedException ex) {
			return false;
		}
	}

	/**
	 * Run the job in the pool. If the queue is full, the method blocks until space is available
	 * in the queue.
	 *
	 * @param job Job to run
	 * @throws InterruptedException if interrupted while waiting for space in the queue.
	 */
	public void run(Job job) throws InterruptedException {
		run(job, IQueue.TIMEOUT_BLOCK_FOR_EVER);
	}

	/**
	 * Run the job in the pool. If the queue is full, the method waits for the specified amount of
	 * time for space to be available in the queue.
	 *
	 * @param job Job to run
	 * @param timeoutMs Maximum number of milliseconds to wait for a job to enter the queue.
	 * @return True if the job entered the queue, false if not.
	 * @throws InterruptedException if interrupted while waiting for space in the queue.
	 */
	public boolean run(Job job, long timeoutMs) throws InterruptedException {
		boolean isPut = false;
		// A null job returns false without touching the queue or the job count.
		if (job != null) {
				isPut = putJob(job, timeoutMs);
		}

		return isPut;
	}

	/**
	 * If someone is waiting, send notification if all jobs have finished.
	 */
	protected void notifyIfDone() {
		// Lock order is the pool first, then the notifier. waitUntilDone never takes the pool lock
		// while holding the notifier lock, so this cannot deadlock.
		synchronized (this) {
			if (itsDoneNotifier == null) {
				return;
			}
			if (isAllDone()) {
				synchronized (itsDoneNotifier) {
					// The flag is set before notify so a waiter that has not yet reached wait()
					// sees it and skips waiting; otherwise the signal would be lost.
					itsDoneHasBeenNotified = true;
					itsDoneNotifier.notify();
				}
			}
		}
	}

	/**
	 * Wait until all jobs have finished or the timeout elapses.
	 *
	 * @param timeoutMs check time in MS.
	 * @return if threadPool is done before timeout, return true, else return false.
	 * @throws InterruptedException If the thread is sent an interrupt()
	 */
	public boolean waitUntilDone(int timeoutMs) throws InterruptedException {
		// Only one waiter is allowed at a time; a second concurrent call throws
		// IllegalStateException.
		synchronized (this) {
			if (itsDoneNotifier != null) {
				throw new IllegalStateException("Thread pool is already waiting.");
			}

			if (isAllDone()) {
				return true;
			}
			itsDoneHasBeenNotified = false;
			itsDoneNotifier = new Object();
		}

		boolean isDone;
		try {
			synchronized (itsDoneNotifier) {
				if (!itsDoneHasBeenNotified) {
					// A timeout of 0 waits with no limit, as Object.wait defines.
					itsDoneNotifier.wait(timeoutMs);
				}
			}
		}
		finally {
			synchronized (this) {
				itsDoneNotifier = null;
				itsDoneHasBeenNotified = false;
				// The result is recomputed, not taken from the notification, so a timeout,
				// spurious wakeup or early return all report the real job count.
				isDone = isAllDone();
			}
		}
		return isDone;
	}

	/**
	 * Is there no jobs to run?
	 */
	protected boolean isAllDone() {
		synchronized (itsJobCountLock) {
			return itsJobCount == 0;
		}
	}

	/**
	 * Worker thread to run threadpool jobs in. The thread runs an infinite loop waiting for jobs.
	 * If it idles for longer than the idle timeout, it terminates itself, unless it is one of the
	 * minimum number of threads that must remain in the pool.
	 */
	private class WorkerThread extends Thread {
		/** Is this thread active (not idle or in the process of terminating)? */
		private boolean isActive = true;

		/** Current job */
		private Job itsJob;

		/** Number of times through this threads main loop */
		private int itsRuns;

		/**
		 * Construct the thread in the thread pool's thread group.
		 *
		 * @param name Name to give the thread
		 */
		public WorkerThread(String name) {
			// The pool's thread group is created lazily on the first worker. Group setters only
			// take effect before then.
			super(getPoolThreadGroup(), name);
			isActive = true;
			itsJob = null;
			itsRuns = 0;
		}

		/**
		 * Get the job currently running.
		 *
		 * @return Job currently running, or null if none.
		 */
		public Job getJob() {
			return itsJob;
		}

		/**
		 * Set the thread active state
		 *
		 * @param isActive True to indicate active, false to indicate not active
		 */
		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}

		/**
		 * Get the thread active state
		 *
		 * @return True to indicate active, false to indicate not active
		 */
		public boolean isActive() {
			return isActive;
		}

		/**
		 * Sit here and wait for work.
		 */
		@Override
		public void run() {
			try {
				while (isRunning) {
					// Clears an interrupt left by a cancelled job or by stop() so it cannot abort
					// the next wait for a job.
					Thread.interrupted(); // clear the flag
					itsRuns++;

					itsJob = null;
					try {
						try {
							synchronized (ThreadPool.this) {
								// A worker turning idle may mean every job has finished, so any
								// waiter is checked here under the pool lock.
								itsIdleSet.add(this);
								notifyIfDone();
							}
							// This wait runs outside the pool lock, so other workers and callers
							// are not blocked meanwhile.
							itsJob = ThreadPool.this.getJob(itsMaxIdleTimeMs); // Can throw InterruptedException
						}
						catch (InterruptedException ex) {
							// Interrupted while waiting, e.g. by the pool being stopped
						}
						catch (InterruptedIOException ex) {
							// NOOP
						}
						catch (Throwable ex) {
							Log.log(ApplicationMessages.EXCEPTION, ex);
						}
					}
					finally {
						synchronized (ThreadPool.this) {
							// Grow when this worker got a job and no other worker is idle, up to
							// the maximum. Shrink when it timed out empty, the pool is above the
							// minimum and another worker is idle. For example, with a minimum of
							// 2, three idle workers drop back to 2.
							itsIdleSet.remove(this);
							// if more jobs, but no idle threads and under max, add a thread
							if (isRunning && (itsJob != null)
									&& (itsIdleSet.size() == 0)
									&& (itsThreadSet.size() < itsMaxThreads)) {
								newThread();
							}
							// if no jobs, and more than min threads, and idle threads, we can stop
							// this thread, some other will also pick up the idle timeout.
							else if (isRunning && (itsJob == null)
									&& (itsThreadSet.size() > itsMinThreads)
									&& (itsIdleSet.size() > 0)) {
								// Leaving from inside finally skips the job step; the outer
								// finally then removes this thread from the pool.
								break; // exit the main loop
							}
						}
					}

					// Now we (finally) have a job to run.
					if (isRunning && (itsJob != null)) {
						try {
							itsJob.run();
						}
						catch (Throwable ex) {
							Log.log(ApplicationMessages.THREADPOOL_JOB_ERROR,
									new Object[] { itsJob.getClass().getName() }, ex);
						}
						finally {
							// This decrements even when the job throws; otherwise waitUntilDone
							// could never see zero.
							jobDone();
							itsJob = null;
						}
					}
				}
			}
			catch (Throwable ex) {
				Log.log(ApplicationMessages.EXCEPTION, ex);
			}
			finally {
				// Covers a job that was fetched but not run, or an error that escaped the loop.
				if (itsJob != null) {
					jobDone();
					itsJob = null;
				}

				synchronized (ThreadPool.this) {
					// The set is null when stop() has abandoned its remaining threads.
					if (itsThreadSet != null) {
						itsThreadSet.remove(this);
					}
					// A thread exiting can be the last event a waiter needs.
					notifyIfDone();
				}
			}
		}

		@Override
		public String toString() {
			// The job is read once because it can change while this runs.
			Job job = itsJob;
			return getName() + "|" + itsRuns + "|" + (job == null ? "NoTask" : job.toString());
		}
	}

	/**
	 * Set the parent of the thread group used for this pool of threads.
	 *
	 * @param threadGroup The parent thread group
	 */
	public void setPoolParentThreadGroup(ThreadGroup threadGroup) {
		itsPoolParentGroup = threadGroup;
	}

	/**
	 * Set the thread group
	 *
	 * @param threadGroup The thread group to use for this pool of threads
	 */
	public void setPoolThreadGroup(ThreadGroup threadGroup) {
		itsPoolGroup = threadGroup;
	}

	/**
	 * Get the thread group
	 *
	 * @return The thread group to use for this pool of threads
	 */
	synchronized ThreadGroup getPoolThreadGroup() {
		// The group is named after the pool and created once, under the parent group set at that
		// time.
		if (itsPoolGroup == null) {
			itsPoolGroup = new ThreadGroup(itsPoolParentGroup, itsName);
		}
		return itsPoolGroup;
	}

	/**
	 * Create (with default thread counts) and start a ThreadPool ready for immediate use. This is
	 * equivalent to creating and then starting a new ThreadPool, but more succint.
	 *
	 * @param name name to be given to the threads of the pool
	 * @return <code>ThreadPool</code> the new pool created and started
	 */
	public static ThreadPool getStartedInstance(String name) {
		return getStartedInstance(name, MIN_THREADS, MAX_THREADS);
	}

	/**
	 * Create and start a ThreadPool ready for immediate use. This is equivalent to creating and
	 * then starting a new ThreadPool, but more succint.
	 *
	 * @param name name to be given to the threads of the pool
	 * @param minThreads minimum number of threads to run in the pool
	 * @param maxThreads maximum number of threads to run in the pool
	 * @return <code>ThreadPool</code> the new pool created and started
	 */
	public static ThreadPool getStartedInstance(String name, int minThreads, int maxThreads) {
		ThreadPool pool = new ThreadPool(name, minThreads, maxThreads);
		pool.start();

		return pool;
	}

	/** Get the names of the active executing threads */
	public synchronized List<String> getExecutingThreadNames() {
		List<String> l = new ArrayList<>();
		if (stillHasThreads()) {
			synchronized (this) {
				for (Iterator threadI = itsThreadSet.iterator(); threadI.hasNext(); ) {
					Thread thread = (Thread) threadI.next();
					// Anything outside the idle set counts as executing, including a worker
					// between fetching and running a job.
					if (!itsIdleSet.contains(thread)) {
						l.add(thread.getName());
					}
				}
			}
		}
		return l;
	}
}
