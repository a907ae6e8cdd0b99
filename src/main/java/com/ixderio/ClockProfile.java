package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Class used to profile any important part of the application.
 * <p>
 * 
 * A profile is set to start/stop the timing of an event (see <code>start</code>/<code>stop</code>),
 * increment event count + total time + min/max time statistics.
 * <p>
 * 
 * ClockProfile is thread safe. If you have an independant ClockProfile instance on each thread then
 * <code>start</code>/<code>stop</code> will contain very little lock if any, except for the last
 * clock profile instance creation.
 * <p>
 * 
 * ClockProfile also supports recursivity: nested <code>start</code>/<code>stop</code> calls on the
 * same instance and thread are only measured once, from the outermost <code>start</code> to the
 * outermost <code>stop</code>.
 * <p>
 * 
 * Each thread uses an internal ThreadLocal(Bucket) to remember locally the last start time. If in
 * your use case you have short lived processing thread consuming several ClockProfiles, you might
 * consider using the clear() method in the finally block of the stop() to avoid dangling Bucket
 * objects.
 * <p>
 * 
 * When no arguments (-Dcom.ixderio.ClockProfile) are given at JVM launch to activate profiling and
 * configure the logging frequency, then all profiling methods have no-op. The enabled() flag is
 * final so that both the JIT and the javac compiler can remove any profiling-dedicated code path.
 */
public class ClockProfile
{
	/**
	 * The property value is the logging period in milliseconds.
	 */
	private static final String PROPERTY = "com.ixderio.ClockProfile";

	// Static.
	//
	private static final Map<String, ClockProfile> itsClockProfileCache = new HashMap<String, ClockProfile>();

	/**
	 * This is final so disabled profiling code paths can be folded away.
	 */
	private static final boolean itMustProfile;
	private static PeriodicThread itsThread;
	/**
	 * Weak keys let profiles that callers drop be collected. This map is null when profiling is
	 * disabled.
	 */
	private static Map<ClockProfile, Boolean> itsClockProfiles;

	static {
		// -Dcom.ixderio.ClockProfile=[frequency(long msec)] (default is -1 for no profiling)
		// Specify no frequency parameter to disable ClockProfile profiling and
		// have no worries that any measurement will be performed.
		long freq = Long.getLong(PROPERTY, -1);

		// For example, -Dcom.ixderio.ClockProfile=60000 logs every minute. An absent, zero or
		// negative value disables profiling.
		itMustProfile = (freq > 0);

		if (itMustProfile) {
			itsClockProfiles = new WeakHashMap<ClockProfile, Boolean>();
			itsThread = new PeriodicThread("Clock Profile", freq, new LogThread());
			itsThread.setName("Clock Profile");
			itsThread.start();
		}
	}

	protected String itsName;
	protected ThreadLocal<Bucket> itsBucket;
	protected long itsTotalEntryCount;
	protected long itsTotalCpuTime;
	protected long itsTotalMinCpuTime;
	protected long itsTotalMaxCpuTime;
	protected long itsLastEntryCount;
	protected long itsLastCpuTime;
	protected long itsLastMinCpuTime;
	protected long itsLastMaxCpuTime;

	/**
	 * Constructs a ClockProfile with the given name.
	 * 
	 * @param theName the name is prefixed in the output log.
	 */
	public ClockProfile(String theName)
	{
		if (theName == null)
			throw new RuntimeException("You must give a name to your clock profile");

		itsName = theName;
		itsBucket = buildBucket();
		// Long.MAX_VALUE is the sentinel so the first sample becomes the minimum.
		itsTotalMinCpuTime = Long.MAX_VALUE;
		itsLastMinCpuTime = Long.MAX_VALUE;

		// Disabled profiles are not registered and are never logged.
		if (!enabled()) {
			return;
		}

		synchronized (itsClockProfiles) {
			itsClockProfiles.put(this, true);
		}
	}

	/**
	 * @return true if profiling should be applied on the various clock profile objects.
	 */
	public static boolean enabled()
	{
		return itMustProfile;
	}

	/**
	 * Return a ClockProfile. If called multiple time with the same theName parameter, the same
	 * instance is returned.
	 * 
	 * @param theName
	 * @return a clock profile object suitable to be used to monitor certain block in your SDK code.
	 */
	public static synchronized ClockProfile locateWithCreate(String theName)
	{
		// The cache holds strong references, so profiles obtained here are never dropped from the
		// weak registry.
		ClockProfile clockProfile = itsClockProfileCache.get(theName);

		if (clockProfile != null)
			return clockProfile;

		// When profiling is disabled, callers get a NullProfile that does nothing.
		if (!enabled()) {
			clockProfile = new NullProfile(theName);
		} else {
			clockProfile = new ClockProfile(theName);
		}

		itsClockProfileCache.put(theName, clockProfile);

		return clockProfile;
	}

	/**
	 * Only profiles with timed entries since the last log are printed.
	 */
	protected synchronized boolean isInteresting()
	{
		return itsLastEntryCount > 0;
	}

	protected String messageName()
	{
		return itsName;
	}

	/**
	 * @return the ThreadLocal-scope object storing the current start time of the current thread.
	 */
	protected ThreadLocal<Bucket> buildBucket()
	{
		return new ThreadLocal<Bucket>()
		{
			protected Bucket initialValue()
			{
				return new Bucket();
			}
		};
	}

	/**
	 * Start this clock profile. Recursive calls to <code>start</code> with the same ClockProfile
	 * instance will have no effect, until the last <code>stop</code> is called.
	 * 
	 * @see #stop()
	 */
	public Bucket start()
	{
		if (!enabled())
			return null;

		Bucket bucket = itsBucket.get();

		// Only the outermost start on this thread starts the counter; nested calls return null.
		if (bucket.incrementRecursionCount() != 1)
			return null;

		bucket.start();

		return bucket;
	}

	/**
	 * Stop this clock profile. Recursive calls to <code>start</code> with the same ClockProfile
	 * instance will have no effect until the last <code>stop</code> is called.
	 * 
	 * @see #start()
	 */
	public void stop()
	{
		if (!enabled())
			return;

		Bucket bucket = itsBucket.get();

		// Only the stop that brings the depth back to zero records a sample. An unmatched stop
		// resets the depth and throws.
		int depth = bucket.decrementRecursionCount();

		if (depth > 0)
			return;

		if (depth < 0)
			bucket.clear();

		bucket.stop(this);
	}

	/**
	 * Clear the current ThreadLocal-based bucket. So it is no more possible to stop this clock
	 * until a new start call.
	 */
	public void clear()
	{
		if (!enabled())
			return;

		itsBucket.get().clear();
	}

	/**
	 * Append the message associated to this profile in the given buffer. Once append has been made,
	 * the last values are reset.
	 * 
	 * @param buffer where to append this clock profiler message.
	 */
	protected synchronized void message(StringBuilder buffer)
	{
		// The last period is folded into the totals before printing, and the Last values are reset
		// afterwards. Each log line's Last therefore covers one logging period.
		itsTotalCpuTime += itsLastCpuTime;

		// This is a test of overflow/underflow of the performance counter.
		if (itsTotalCpuTime < 0) {
			resetTotals();
		}

		itsTotalEntryCount += itsLastEntryCount;

		if (itsTotalMinCpuTime > itsLastMinCpuTime) {
			itsTotalMinCpuTime = itsLastMinCpuTime;
		}

		if (itsTotalMaxCpuTime < itsLastMaxCpuTime) {
			itsTotalMaxCpuTime = itsLastMaxCpuTime;
		}

		buffer.append(" [Totals:");
		computeTotalMessage(buffer);
		buffer.append("] \t[Last:");
		computeLastMessage(buffer);
		buffer.append("] \t");
		buffer.append(messageName());

		// Reset last values to their initial values
		itsLastCpuTime = 0;
		itsLastEntryCount = 0;
		itsLastMinCpuTime = Long.MAX_VALUE;
		itsLastMaxCpuTime = 0;
	}

	protected void resetTotals()
	{
		itsTotalCpuTime = itsLastCpuTime;
		itsTotalEntryCount = 0;
		itsTotalMinCpuTime = Long.MAX_VALUE;
		itsTotalMaxCpuTime = 0;
	}

	protected void computeTotalMessage(StringBuilder buffer)
	{
		computeMessage(buffer, itsTotalMinCpuTime, itsTotalCpuTime, itsTotalMaxCpuTime,
				itsTotalEntryCount);
	}

	protected void computeLastMessage(StringBuilder buffer)
	{
		computeMessage(buffer, itsLastMinCpuTime, itsLastCpuTime, itsLastMaxCpuTime,
				itsLastEntryCount);
	}

	protected void computeMessage(StringBuilder buffer, long theMinCpuTime, long theCpuTime,
			long theMaxCpuTime, long theEntryCount)
	{
		// Total execution time, in microseconds
		buffer.append(" Tot:").append(Clock.toStringFromMicro(theCpuTime));

		// Num Entries (#)
		buffer.append(" #:").append(Long.toString(theEntryCount));

		// Min, avg and max are printed only when there are entries. This avoids a zero divisor and
		// the MAX_VALUE min sentinel. For example, Tot 300 over 3 entries gives avg 100.
		if (theEntryCount > 0) {
			buffer.append(" T:").append(Clock.toStringFromMicro(theMinCpuTime)).append('\\').append(
					Clock.toStringFromMicro(theCpuTime / theEntryCount)).append('\\')
					.append(Clock.toStringFromMicro(theMaxCpuTime));
		}
	}

	/**
	 * Call when no more profiling must occur.
	 */
	public static void shutdown()
	{
		if (null != itsThread)
			itsThread.shutdown(true);
	}

	/**
	 * Logs the clock profiles and resets the total metrics internal to each profile.
	 */
	public static void reset()
	{
		if (!enabled())
			return;

		dumpStats(true);
	}

	private static void dumpStats(boolean reset)
	{
		String msg;

		synchronized (itsClockProfiles) {
			ClockProfile[] array;
			int len;

			// Snapshot attempts repeat until toArray completes without a
			// ConcurrentModificationException.
			for (;;) {
				try {
					array = new ClockProfile[0];
					array = itsClockProfiles.keySet().toArray(array);
					len = array.length;
					break;
				} catch (ConcurrentModificationException e) {
				}
			}

			if (len == 0)
				return;

			// Sorting by message name keeps the log order stable between dumps.
			Arrays.sort(array, NAME_COMPARATOR);

			StringBuilder buffer = new StringBuilder(len * 64);
			boolean haveSome = false;

			buffer
					.append("Clock profiling [Total Time (Tot), Num Entries (#), min/avg/max Time (T), min/avg/max Size (S), cache "
							+ "hit rate (C% of # Attempts)]\n");

			for (int i = 0; i < len; i++) {
				ClockProfile clockProfile = array[i];

				if (clockProfile != null) {
					try {
						if (!clockProfile.isInteresting())
							continue;

						buffer.append(' ');
						clockProfile.message(buffer);
						buffer.append('\n');

						haveSome = true;
					} finally {
						// With reset, totals are cleared even for profiles skipped as
						// uninteresting.
						if (reset) {
							clockProfile.resetTotals();
						}
					}
				}
			}

			if (!haveSome) {
				return;
			}

			msg = buffer.toString();
		}

		// The log call is made after the registry lock is released.
		Log.forceDebug(ApplicationMessages.CATALOG, msg);
	}

	/**
	 * The PeriodicThread of clock profile will invoke this standard runnable object.
	 */
	protected static class LogThread implements Runnable
	{
		public void run()
		{
			// The periodic dump never clears totals; only reset() does.
			dumpStats(false);
		}
	}

	private static final Comparator<ClockProfile> NAME_COMPARATOR = new Comparator<ClockProfile>()
	{
		public int compare(ClockProfile theClockProfile1, ClockProfile theClockProfile2)
		{
			return BaseUtil.compare(theClockProfile1.messageName(), theClockProfile2.messageName());
		}
	};

	/**
	 * Each bucket holds one thread's counter and nesting depth for one profile, so it is accessed
	 * without locking.
	 */
	private static class Bucket
	{
		private ClockCounter itsCounter;
		private int itsRecursionCount;

		public Bucket()
		{
			clear();
		}

		public void start()
		{
			itsCounter = new ClockCounter();
		}

		/**
		 * @param profile the ClockProfile object to update.
		 */
		public void stop(ClockProfile profile)
		{
			// A stop without a started counter throws.
			if (itsCounter == null) {
				throw new RuntimeException("The clock profile " + profile.itsName
						+ " is not started.");
			}

			itsCounter.stop();

			long cpuTime = itsCounter.toMicro();

			// This locks the profile because buckets from many threads update it. It is the same
			// monitor message() holds.
			synchronized (profile) {
				profile.itsLastCpuTime += cpuTime;
				profile.itsLastEntryCount++;

				if (profile.itsLastMinCpuTime > cpuTime) {
					profile.itsLastMinCpuTime = cpuTime;
				}

				if (profile.itsLastMaxCpuTime < cpuTime) {
					profile.itsLastMaxCpuTime = cpuTime;
				}

				// Subclass hooks run while the profile lock is held.
				updateTotals(profile);
			}

			clear();
		}

		protected void updateTotals(ClockProfile profile)
		{
			// Nothing if specialized below
		}

		public void clear()
		{
			itsCounter = null;
			itsRecursionCount = 0;
		}

		public int incrementRecursionCount()
		{
			return ++itsRecursionCount;
		}

		private int decrementRecursionCount()
		{
			return --itsRecursionCount;
		}
	}

	/**
	 * Records a size value with each outermost timed sample, in addition to the time.
	 */
	public static class Size extends ClockProfile
	{
		protected String itsSizeName;
		protected long itsTotalMaxSize;
		protected long itsTotalMinSize = Long.MAX_VALUE;
		protected long itsTotalSize;
		protected long itsLastMaxSize;
		protected long itsLastMinSize = Long.MAX_VALUE;
		protected long itsLastSize;

		// cached message formed by the name joined with the size name
		protected transient String itsCachedMessageName;

		/**
		 * @param theName the name is prefixed in the output log.
		 * @param theSizeName suffixed in the output log.
		 */
		public Size(String theName, String theSizeName)
		{
			super(theName);

			itsSizeName = theSizeName;
		}

		protected ThreadLocal<ClockProfile.Bucket> buildBucket()
		{
			return new ThreadLocal<ClockProfile.Bucket>()
			{
				protected Bucket initialValue()
				{
					return new SizeBucket();
				}
			};
		}

		public void start(long theSize)
		{
			SizeBucket sizeBucketStack = (SizeBucket) super.start();

			// A nested start ignores theSize, because super.start returns null.
			if (sizeBucketStack != null) {
				sizeBucketStack.size = theSize;
			}
		}

		/**
		 * The name joins the profile and size names, for example "parse" and "bytes" give
		 * "parse-bytes".
		 */
		protected String messageName()
		{
			if (itsCachedMessageName == null) {
				itsCachedMessageName = itsName + "-" + itsSizeName;
			}

			return itsCachedMessageName;
		}

		public void setLastSize(long theSize)
		{
			// This replaces the size of the current sample; it takes effect only if called before
			// the outermost stop.
			SizeBucket sizeBucketStack = (SizeBucket) itsBucket.get();

			if (sizeBucketStack != null) {
				sizeBucketStack.size = theSize;
			}
		}

		protected synchronized void message(StringBuilder theBuffer)
		{
			// Size sums are folded in before super.message so the printed totals include this
			// period.
			itsTotalSize += itsLastSize;

			if (itsTotalMinSize > itsLastMinSize) {
				itsTotalMinSize = itsLastMinSize;
			}

			if (itsTotalMaxSize < itsLastMaxSize) {
				itsTotalMaxSize = itsLastMaxSize;
			}

			super.message(theBuffer);

			// Reset last value to their initial value
			itsLastSize = 0;
			itsLastMinSize = Long.MAX_VALUE;
			itsLastMaxSize = 0;
		}

		protected void resetTotals()
		{
			super.resetTotals();

			itsTotalMaxSize = 0;
			itsTotalMinSize = Long.MAX_VALUE;
			itsTotalSize = 0;
		}

		protected void computeTotalMessage(StringBuilder buffer)
		{
			super.computeTotalMessage(buffer);

			if (itsTotalEntryCount > 0) {
				// Min
				buffer.append(" S:").append(Long.toString(itsTotalMinSize)).append('\\');

				// Avg
				buffer.append(Long.toString(itsTotalSize / itsTotalEntryCount)).append('\\');

				// Max
				buffer.append(Long.toString(itsTotalMaxSize));
			}
		}

		protected void computeLastMessage(StringBuilder buffer)
		{
			super.computeLastMessage(buffer);

			if (itsLastEntryCount > 0) {
				// Min
				buffer.append(" S:").append(Long.toString(itsLastMinSize)).append('\\');

				// Avg
				buffer.append(Long.toString(itsLastSize / itsLastEntryCount)).append('\\');

				// Max
				buffer.append(Long.toString(itsLastMaxSize));
			}
		}
	}

	private static class SizeBucket extends Bucket
	{
		public long size;

		public SizeBucket()
		{
			super();
		}

		protected void updateTotals(ClockProfile theProfile)
		{
			super.updateTotals(theProfile);

			// The cast holds because only Size.buildBucket creates SizeBucket instances.
			Size sizeProf = (Size) theProfile;

			sizeProf.itsLastSize += size;

			if (sizeProf.itsLastMinSize > size) {
				sizeProf.itsLastMinSize = size;
			}

			if (sizeProf.itsLastMaxSize < size) {
				sizeProf.itsLastMaxSize = size;
			}
		}

		public void clear()
		{
			super.clear();

			size = 0;
		}
	}

	/**
	 * Adds cache hit rate counters to the timing statistics.
	 */
	public static class Cache extends ClockProfile
	{
		private long itsTotalCacheAttempts;
		private long itsTotalCacheHits;
		private long itsLastCacheAttempts;
		private long itsLastCacheHits;

		/**
		 * @param theName the name is prefixed in the output log.
		 */
		public Cache(String theName)
		{
			super(theName);
		}

		public void cacheAttempt()
		{
			if (!enabled())
				return;

			synchronized (this) {
				itsLastCacheAttempts++;
			}
		}

		public void cacheHit()
		{
			if (!enabled())
				return;

			synchronized (this) {
				itsLastCacheHits++;
			}
		}

		/**
		 * A profile with cache attempts but no timed entries is still logged.
		 */
		protected synchronized boolean isInteresting()
		{
			if (itsLastCacheAttempts > 0)
				return true;

			return super.isInteresting();
		}

		protected synchronized void message(StringBuilder buffer)
		{
			itsTotalCacheHits += itsLastCacheHits;
			itsTotalCacheAttempts += itsLastCacheAttempts;

			super.message(buffer);

			itsLastCacheAttempts = 0;
			itsLastCacheHits = 0;
		}

		protected void resetTotals()
		{
			super.resetTotals();

			itsTotalCacheHits = 0;
			itsTotalCacheAttempts = 0;
		}

		protected void computeTotalMessage(StringBuilder buffer)
		{
			super.computeTotalMessage(buffer);

			// The rate is truncated; 3 hits of 8 attempts prints 37. Zero attempts prints 0.
			buffer.append(" C:").append(
					Integer.toString(itsTotalCacheAttempts == 0 ? 0
							: (int) (100.0 * itsTotalCacheHits / itsTotalCacheAttempts)));
			buffer.append('%').append(" of ").append(itsTotalCacheAttempts);
		}

		protected void computeLastMessage(StringBuilder buffer)
		{
			super.computeLastMessage(buffer);

			buffer.append(" C:").append(
					Integer.toString(itsLastCacheAttempts == 0 ? 0
							: (int) (100.0 * itsLastCacheHits / itsLastCacheAttempts)));
			buffer.append('%').append(" of ").append(itsLastCacheAttempts);
		}
	}

	/**
	 * Returned when profiling is disabled. Its bucket is null, so every method that reads
	 * itsBucket is overridden here.
	 */
	private static class NullProfile extends ClockProfile
	{
		protected NullProfile(String theName)
		{
			super(theName);
		}

		protected ThreadLocal<ClockProfile.Bucket> buildBucket()
		{
			return null;
		}

		public void clear()
		{
		}

		protected boolean isInteresting()
		{
			return false;
		}

		public ClockProfile.Bucket start()
		{
			return null;
		}

		public void stop()
		{
		}
	}
}
