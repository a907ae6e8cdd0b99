/*
 * Wraps a delegate persistence mapper with several caches: a two-level record set cache plus a
 * per-vector MaxStart map fed by getVecByTime, getMaxStartTime and the persist calls, and
 * reference-counted pools of merged LGOC/DMSD statistics and last-activity dates keyed by time
 * interval. Reads try the caches first and fall back to the delegate, storing what they read when
 * the range can extend the cache. Writes go to the delegate first; only regular gathers then
 * update the caches, and cleanFailedGathers purges entries tied to a failed gather's end time. The
 * pools share one framework in which the first acquirer of a new key populates it while other
 * threads wait, and released entries become eligible for oldest-first discarding. Profilers
 * attached to each cache count hits and misses and print reports that reset their counters.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.Clock;
import com.ixderio.ClockProfile;
import com.ixderio.LGSSettings;
import com.ixderio.Log;
import com.ixderio.catalog.RuntimeMessages;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.util.HashKey3;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.Reflection;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persistence mapper wrapping a delegate mapper and caching record sets, MaxStart times, merged
 * statistics of all LGOCs/DMSDs and the last activity of LGOC vectors.
 */
public class CachedPersistenceMapper extends AbstractPersistenceMapper {
	/**
	 * Delegate to which the direct requests are forwarded
	 */
	private IPersistenceMapper itsMapperDelegate;

	/**
	 * Record set cache holding both the first and second cache levels
	 */
	private RecordSetCache itsRecSetCache;

	/**
	 * Both sizes build the record set cache and are printed by its profiler; the second-level size
	 * also serves as the minimum read limit in getVecByTime, so a read that is stored fills a
	 * whole second-level entry. A non-positive value for either level disables the record set
	 * cache.
	 */
	private int itsFirstLevelMaxSize;
	private int itsSecondLevelMaxSize;

	/**
	 * Maps vector IDs to their MaxStart time
	 */
	private Map<String, MaxStartEntry> itsMaxStartCache;

	/**
	 * End time of the first regular gather persisted through this mapper
	 */
	private long itsFirstGatherEndTime = 0;

	/**
	 * The main profiler, keeping statistics for the first two levels in the cache
	 */
	protected RecordSetClockProfiler itsRecordSetCacheProfiler;

	/**
	 * Contains a merge of all vector statistics for all LGOCs for each time interval
	 */
	private AllLGOCStatsCache itsAllLGOCStatsCache;

	/**
	 * Contains a merge of all vector statistics for all DMSDs for each time interval
	 */
	private AllStatsCache itsAllDMSDStatsCache;

	/**
	 * Contains the last activity from all LGOCs for each vector
	 */
	private LastActivityCache itsLastActivityCache;

	/**
	 * Returned as last activity date for vectors that had no entry in the cache
	 */
	public final static Date NO_CACHE_ENTRY_DATE = new Date(0);

	/**
	 * Creates a persistence mapper for the specified delegate, with the given maximum sizes for the
	 * first and second cache levels.
	 */
	public CachedPersistenceMapper(IPersistenceMapper delegate, int firstLevelMaxSize, int secondLevelMaxSize) {
		setDelegate(delegate);

		itsFirstLevelMaxSize = firstLevelMaxSize;
		itsSecondLevelMaxSize = secondLevelMaxSize;
		// The cache is built even when a size is zero or negative; only the profiler below depends
		// on both sizes being positive.
		itsRecSetCache = new RecordSetCache(itsFirstLevelMaxSize, itsSecondLevelMaxSize);
		// As in dropAllRecordSetStats, a disabled record set cache has no profiler, whose report
		// would read the cache's missing levels.
		if (itsFirstLevelMaxSize > 0 && itsSecondLevelMaxSize > 0) {
			// The profiler keeps a reference back to this mapper so that its report can read the
			// current record set cache and both size limits.
			itsRecordSetCacheProfiler = new RecordSetClockProfiler(this, "CachedPersistenceMapper.readFromPersistentStore");
		}

		// Every read and write of this map elsewhere in the class synchronizes on the map itself,
		// because it is not a concurrent map.
		itsMaxStartCache = new HashMap<String, MaxStartEntry>();

		// Reads the LGOC statistics table; this subclass also acquires and releases matching
		// last-activity entries alongside each statistics entry.
		itsAllLGOCStatsCache = new AllLGOCStatsCache("act_lgoc_stats",
				"Links statistics");

		itsAllDMSDStatsCache = new AllStatsCache("act_dmsd_stats",
				"Dimensions statistics");

		// Reads the same table as the LGOC statistics cache, holding each vector's latest activity
		// date as of the end of the entry's interval.
		itsLastActivityCache = new LastActivityCache("act_lgoc_stats",
				"Last Activity");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean supportsLimit() throws APIException {
		// Limit support depends only on the delegate, which performs every database query.
		return getDelegate().supportsLimit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RDBBase[] checkCache(RecordSetID id, MegaInterval megaInterval, long endTimeInMillis,
			long startTimeInMillis, int logicalLimit, boolean keepOlderEntries)
			throws APIException {
		// Uses the record set profiler, which is null when the cache is disabled; the private
		// overload tolerates a null profile.
		return checkCache(id, megaInterval, endTimeInMillis, startTimeInMillis, logicalLimit,
				keepOlderEntries, itsRecordSetCacheProfiler);
	}

	/**
	 * Returns null on a miss, an empty array when the range is cached but holds nothing, and
	 * otherwise the prepared cached records. For mega intervals other than the gather one it first
	 * tops up the cache from the delegate so that newly closed intervals become visible.
	 */
	private RDBBase[] checkCache(RecordSetID id, MegaInterval megaInterval, long endTimeInMillis,
			long startTimeInMillis, int logicalLimit, boolean keepOlderEntries,
			ClockProfile.Cache profile) throws APIException {
		String vecID = id.getRDBKey();

		// Null and the gather mega interval are kept up to date by persistStatistics and
		// persistGatherTimes, so only the other mega intervals need the catch-up read.
		if (megaInterval != null && megaInterval != MegaInterval.getGatherMegaInterval()) {
			long startTime;
			// A last end time of 0 means none is known yet, so the start of the interval
			// containing the current time is used instead.
			if (megaInterval.getLastEndTime() == 0) {
				startTime = megaInterval.getStartTime(System.currentTimeMillis()).getTimeInMillis();
			} else {
				startTime = megaInterval.getLastEndTime();
			}
			// The newest start time already cached for this vector and mega interval, or null when
			// nothing is cached.
			Long maxEntryStartTime = (Long) itsRecSetCache.getLatestKey(vecID, megaInterval);
			// The catch-up read runs only when the cache is empty or its newest entry starts
			// before the interval's expected start; for example a newest cached key of 1000 with
			// an expected start of 2000 reads everything from 1000 onwards.
			if (maxEntryStartTime == null || startTime > maxEntryStartTime) {
				startTime = 0;
				if (maxEntryStartTime == null) {
					// Long.MAX_VALUE is the cache's marker for no recorded query start, in which
					// case the caller's own start time is used.
					startTime = itsRecSetCache.getEarliestQueryStart(vecID, megaInterval);
					if (startTime == Long.MAX_VALUE) {
						startTime = startTimeInMillis;
					}
				} else {
					startTime = maxEntryStartTime;
				}

				// The cache is behind the mega interval: read everything newer than startTime and
				// store it into the cache.
				RDBBase[] rdbResults = readFromPersistentStore(id, megaInterval, false,
						Long.MAX_VALUE, startTime, 0, false);
				// Stored with an end of Long.MAX_VALUE so that the entry is open-ended, covering
				// everything newer than startTime.
				storeIntoCache(id.getRDBKey(), megaInterval, Long.MAX_VALUE, startTime, Arrays
						.asList(rdbResults), true);
			}
		}

		if (profile != null) {
			profile.cacheAttempt();
		}

		// A null list means the cache cannot answer this range, which is counted as a miss by not
		// reaching cacheHit.
		List<RDBBase> result = itsRecSetCache.getFromCache(vecID, megaInterval, endTimeInMillis,
				startTimeInMillis, logicalLimit);
		if (result == null) {
			return null;
		}

		if (profile != null) {
			profile.cacheHit();
		}
		RDBBase[] ret;
		// A blank list is still a hit; returning an empty array rather than null tells callers
		// that the range is known to be empty.
		if (BaseUtil.isBlank(result)) {
			ret = new RDBBase[0];
		} else {
			// A limit of -1 leaves trimming to the caller, which applies its own original limit
			// afterwards.
			ret = prepareArray(result.toArray(new RDBBase[result.size()]), keepOlderEntries, -1);
		}
		return ret;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public RDBBase[] getVecByTime(RecordSetID p_id, MegaInterval mi, boolean summarize,
			long p_startTimeInMillis, long p_endTimeInMillis, int p_limit, boolean keepOlderFirst,
			boolean extendTime, boolean includeCurrentGather) throws APIException {
		// A single ID is wrapped so that both overloads share the caching logic of the list
		// version.
		if (p_id == null) {
			return null;
		}

		return getVecByTime(Collections.singletonList(p_id), mi, summarize, p_startTimeInMillis,
				p_endTimeInMillis, p_limit, keepOlderFirst, extendTime, includeCurrentGather);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * Only a single ID is served through the caches; lists of several IDs are forwarded to the
	 * delegate.
	 */
	@Override
	public RDBBase[] getVecByTime(List<RecordSetID> p_idList, MegaInterval mi, boolean summarize,
			long startTimeInMillis, long endTimeInMillis, int limit, boolean keepOlderFirst,
			boolean extendTime, boolean includeCurrentGather) throws APIException {
		// An empty or null list yields null rather than an empty array, so callers must handle
		// both.
		if (BaseUtil.isBlank(p_idList)) {
			return null;
		}

		// Multi-vector queries are never cached or stored into the cache.
		if (p_idList.size() > 1) {
			return getDelegate().getVecByTime(p_idList, mi, summarize, startTimeInMillis,
					endTimeInMillis, limit, keepOlderFirst, extendTime, includeCurrentGather);
		}

		RecordSetID id = p_idList.get(0);

		if (id == null) {
			return null;
		}

		// The ID must be initialised before its RDB key is read; a blank key ends the query with
		// null.
		id.initFromCacheInfoIfNeeded();

		if (BaseUtil.isBlank(id.getRDBKey())) {
			return null;
		}

		// The all-stats caches only hold data after this time, which splits summary requests into
		// a cached part and a delegate part.
		long lastGatherEndTimeInMillis = MegaInterval.getLastV6GatherEndTime();

		String id0 = id.getRDBKey();

		// reverseTime is true when the caller passed an ascending range; the swap below makes
		// startTime the lower bound either way, so start 500 and end 100 give reverseTime false,
		// startTime 100 and endTime 500.
		boolean reverseTime = startTimeInMillis < endTimeInMillis;
		int originalLimit = limit;
		long startTime;
		long endTime;
		if (reverseTime) {
			startTime = startTimeInMillis;
			endTime = endTimeInMillis;
		} else {
			startTime = endTimeInMillis;
			endTime = startTimeInMillis;
		}

		assert (startTime != 0 || limit <= 0 || !reverseTime) : "Not currently supported to return a limited number of results closest the start time.";

		// An ascending request with a real start and a positive limit is read without a limit,
		// since a limit would return the records furthest from the start; originalLimit is applied
		// after sorting.
		if (startTime != 0 && reverseTime && limit > 0) {
			limit = -1;
		}

		// Class identity, not instanceof, decides whether the vector holds call data.
		boolean callData = (id._getEntityClass() == itsCallDataClass);

		assert (callData || !summarize) : "Summarize true specified for non CallData vector";
		assert (callData || !extendTime) : "ExtendTime true specified for non CallData vector";
		assert (!summarize || !extendTime) : "Summarize true specified with ExtendTime true.";
		assert (MegaInterval.prepareMegaInterval(mi) == MegaInterval.getGatherMegaInterval() || !includeCurrentGather) : "IncludeCurrentGather should be false if MegaInterval is specified";
		assert (!extendTime || !includeCurrentGather) : "includeCurrentGather and extendTime are true";

		// The end is adjusted for the mega interval before any cache lookup, so cached ranges and
		// delegate reads use the same bounds.
		endTime = adjustEnd(MegaInterval.prepareMegaInterval(mi), endTime, false,
				includeCurrentGather, id._getIsFlowMap());

		// Summaries of LGOC/DMSD vectors ending after the last V6 gather are served from the
		// all-stats caches when available.
		if (summarize && (MegaInterval.isLGOC(id._getVecTableName()) || MegaInterval.isDMSD(id._getVecTableName()))
				&& !id._getIsFlowMap() && endTime > lastGatherEndTimeInMillis) {

			// DMSD tables use the DMSD cache; every other qualifying table uses the LGOC cache.
			AllStatsCache allStats = MegaInterval.isDMSD(id._getVecTableName()) ? itsAllDMSDStatsCache : itsAllLGOCStatsCache;
			// The clamped start only decides whether a separate read for the time before the last
			// V6 gather is needed; with start 100 and last gather end 300 it becomes 300,
			// triggering a read of [100, 300].
			long allStatsStartTimeInMillis = (startTime < lastGatherEndTimeInMillis) ? lastGatherEndTimeInMillis : startTime;
			// getStat returns a copy, or zero-valued statistics when the interval is cached but
			// the vector is absent, and null only when the interval itself is not cached.
			RDBBase summary = allStats.getStat(startTime, endTime, id0);
			if (summary != null) {
				// V8 RDB keys skip the read before the last V6 gather and use the cached summary
				// alone.
				if (startTime < allStatsStartTimeInMillis && !isV8RDBKey(id0)) {
					// Add the part before the last V6 gather
					RDBBase[] otherEvents = getVecByTime(p_idList, mi, summarize, startTime,
							lastGatherEndTimeInMillis, limit, keepOlderFirst, extendTime,
							includeCurrentGather);
					if (!BaseUtil.isBlank(otherEvents)) {
						// Only the first returned record is merged, since a summarised read yields
						// a single summary record.
						summary.addCustomRDBFields(otherEvents[0]);
					}
				}
				// The merged summary is stamped with the full requested range rather than the
				// cached interval.
				summary.updateInterval(startTime, endTime);
				RDBBase[] ret = new RDBBase[1];
				ret[0] = summary;
				return ret;
			}
		}

		// extendTime may narrow the TimeInterval in place; when it returns nothing the narrowed
		// bounds replace the requested ones for the normal read path.
		if (extendTime) {
			TimeInterval ti = new TimeInterval(startTime, endTime);

			RDBBase[] resultExtended = extendTime(id, mi, ti, limit, keepOlderFirst, reverseTime);
			if (!BaseUtil.isBlank(resultExtended)) {
				return prepareArray(resultExtended, false, originalLimit);
			}

			startTime = ti.itsStart;
			endTime = ti.itsEnd;

			// Narrowing down to an empty range with a mega interval means there is nothing left to
			// read.
			if (mi != null && startTime == endTime) {
				return EMPTY_ARRAY;
			}
		}

		// Summaries are never served from the record set cache; this unlocked check avoids taking
		// the monitor on a hit.
		if (!summarize) {
			RDBBase[] result = checkCache(id, mi, endTime, startTime, limit, reverseTime);
			if (result != null) {
				return prepareResults(prepareArray(result, false, originalLimit), mi, summarize, endTime,
						startTime, originalLimit, keepOlderFirst);
			}
		}

		// The monitor serialises database reads of the same vector and mega interval; when the
		// cache returns none, reads proceed unserialised.
		Object monitor = itsRecSetCache.getDBAccessMonitor(id0, mi);

		// Only non-summary reads are stored, and call data read together with the current gather
		// is not stored.
		boolean impactCache = !summarize && (!callData || !includeCurrentGather);
		if (impactCache) {
			// Long.MAX_VALUE means no query start is recorded; the read is then stored only if it
			// reaches the mega interval's last end time. Otherwise it is skipped when it ends
			// before the recorded earliest start, since storing it would leave a gap in the cached
			// range.
			long startTimeEnd = itsRecSetCache.getEarliestQueryStart(id0, mi);
			if (startTimeEnd == Long.MAX_VALUE) {
				if (endTime < MegaInterval.prepareMegaInterval(mi).getLastEndTime()) {
					impactCache = false;
				}
			} else if (startTimeEnd > endTime) {
				impactCache = false;
			}
		}

		RDBBase[] result;
		if (monitor != null) {
			// The cache is checked again under the monitor because another thread may have filled
			// it while this one waited for the lock.
			synchronized (monitor) {
				if (!summarize) {
					result = checkCache(id, mi, endTime, startTime, limit, reverseTime);
					if (result != null) {
						return prepareResults(prepareArray(result, false, originalLimit), mi, summarize,
								endTime, startTime, originalLimit, keepOlderFirst);
					}
				}
				// A small limit is raised to the second-level size so that the stored entry is
				// full; a limit of 10 with a second-level size of 500 reads 500 records.
				if (impactCache && limit > 0 && limit < itsSecondLevelMaxSize) {
					limit = itsSecondLevelMaxSize;
				}

				result = readFromPersistentStore(id, mi, summarize, endTime, startTime, limit,
						includeCurrentGather);
			}
		} else {
			if (impactCache && limit > 0 && limit < itsSecondLevelMaxSize) {
				limit = itsSecondLevelMaxSize;
			}

			result = readFromPersistentStore(id, mi, summarize, endTime, startTime, limit,
					includeCurrentGather);
		}

		if (impactCache) {
			long queryStart;
			// A read that is still limited below the second-level size may not reach back to
			// startTime, so its query start is recorded as unknown (Long.MAX_VALUE) instead.
			if (limit > 0 && limit < itsSecondLevelMaxSize) {
				queryStart = Long.MAX_VALUE;
			} else {
				queryStart = startTime;
			}
			storeIntoCache(id0, mi, endTime, queryStart, Arrays.asList(result), true);
		}

		// Sorting and the caller's original limit are applied only after the full result has been
		// stored.
		result = prepareArray(result, reverseTime, originalLimit);
		return prepareResults(result, mi, summarize, endTime, startTime, originalLimit,
				keepOlderFirst);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getReasonableStart(String vecName, String vecID, MegaInterval mi, long endTimeInMillis,
			int limit, boolean reverseOrder, boolean ignoreEndTimeAdjustment) throws APIException {
		// The base class computes the start using the delegate so that the lookup bypasses these
		// caches.
		return super.getReasonableStart(getDelegate(), vecName, vecID, mi, endTimeInMillis, limit,
				reverseOrder, ignoreEndTimeAdjustment);
	}

	/**
	 * Every direct read goes through the delegate with keepOlderFirst and extendTime both false;
	 * ordering and trimming are applied by the callers.
	 */
	private RDBBase[] readFromPersistentStore(RecordSetID id, MegaInterval mi, boolean summarize,
			long endTimeInMillis, long startTimeInMillis, int limit, boolean includeCurrentGather)
			throws APIException {
		return getDelegate().getVecByTime(id, mi, summarize, endTimeInMillis, startTimeInMillis,
				limit, false, false, includeCurrentGather);
	}

	private IPersistenceMapper getDelegate() {
		return itsMapperDelegate;
	}

	private void setDelegate(IPersistenceMapper delegate) {
		itsMapperDelegate = delegate;
	}

	/**
	 * Writes to both cache levels; allowSort lets the cache reorder the records it receives.
	 */
	private void storeIntoCache(String vecID, MegaInterval interval, long endTimeInMillis, long startTimeInMillis,
			List<? extends RDBBase> rdbs, boolean allowSort) throws APIException {
		itsRecSetCache.addToCache(vecID, interval, endTimeInMillis, startTimeInMillis, rdbs, allowSort);
	}

	/**
	 * Profiles how many cache attempts have been made and how many were hits/miss.
	 * 
	 */
	protected static class RecordSetClockProfiler extends ClockProfile.Cache {
		/**
		 * The mapper whose record set cache and size limits the report reads.
		 */
		protected CachedPersistenceMapper itsCache;

		public RecordSetClockProfiler(CachedPersistenceMapper cache, String name) {
			super(name);
			itsCache = cache;
		}

		@Override
		protected synchronized void message(StringBuilder sb) {
			super.message(sb);
			MegaInterval[] mis = MegaInterval.getMegaIntervalArray();
			for (int i = 0; i < mis.length; i++) {
				int sz = itsCache.itsRecSetCache.size(mis[i]);
				int sl = itsCache.itsRecSetCache.resetNumberOfRecycle(mis[i]);
				int itemCount = itsCache.itsRecSetCache.totalCacheEntries(mis[i]);
				sb.append('\n');
				sb.append("MegaInterval: ").append(mis[i].getKey());
				sb.append("\tLevel 1 has ").append(sz).append(" entries (max: ").append(
						itsCache.itsFirstLevelMaxSize);
				sb.append("), recycled ").append(sl).append(" times, ");
				sb.append("level 2 items are averaging ");
				// A zero first-level size would divide by zero, so N/A is printed; 1200 items over
				// 40 entries prints 30.0.
				if (sz > 0) {
					sb.append(Float.toString(itemCount / (float) sz));
				} else {
					sb.append("N/A");
				}
				sb.append(" entries (max: ").append(itsCache.itsSecondLevelMaxSize).append(").");
			}

		}
	}

	/**
	 * Profiling information kept for each resource of a pool.
	 * 
	 */
	protected static class CResourcePoolProfilerInfo {
		/**
		 * The highest concurrent acquire count seen since the last report, which message resets to
		 * 0.
		 */
		public int itsMaxConcurrentAcquireCount;
		/**
		 * Counts every acquire of the resource and is never reset while the resource stays known.
		 */
		public int itsCumulatedAcquireCount;
		public int itsCurrentAcquireCount;
		/**
		 * Set on population to the resource's own population text followed by the population date.
		 */
		public String itsExtraInfo = "";
	}

	/**
	 * Profiles a resource pool: populated, discarded and acquired counts, the history of pool size
	 * changes, the acquire information of each resource and the history of each resource.
	 * 
	 */
	protected class CResourcePoolProfiler<K> extends ClockProfile.Cache {
		/**
		 * Reset to 0 by each report, as are the discarded and total acquire counts.
		 */
		public int itsPopulatedCount;
		public int itsDiscardedCount;
		private int itsTotalReferenceCount;

		/**
		 * A TreeMap with no comparator, so keys must be mutually comparable and reports list them
		 * in key order.
		 */
		private Map<K, CResourcePoolProfilerInfo> itsCResourceInfo = new TreeMap<K, CResourcePoolProfilerInfo>();
		private Map<K, List<String>> itsResourceHistory = new TreeMap<K, List<String>>();
		/**
		 * -1 marks that no size has been reported yet, so the first report sets the size without
		 * adding history.
		 */
		private int itsPoolSize = -1;
		/**
		 * Comma-separated list of size changes and drops since the last report, or null when there
		 * are none.
		 */
		private String itsPoolSizeHistory;

		public CResourcePoolProfiler(String name) {
			super(name);
		}

		/**
		 * Update the populate count and the information of the populated resource
		 */
		public synchronized void reportPopulated(K key, String populationInfo) {
			itsPopulatedCount++;
			// A repopulated key reuses its existing info, so its acquire counts carry over.
			CResourcePoolProfilerInfo info = itsCResourceInfo.get(key);
			if (info == null) {
				info = new CResourcePoolProfilerInfo();
				itsCResourceInfo.put(key, info);
			}
			info.itsExtraInfo = populationInfo + "\tPopulated on " + getDateFor(System.currentTimeMillis());
			insertResourceHistory(key, "Populated");
		}

		/**
		 * Update the number of elements discarded from the cache
		 * 
		 */
		public synchronized void reportDiscarded(K key) {
			itsDiscardedCount++;
			// Only the acquire info is removed; the key's history survives until the next report.
			CResourcePoolProfilerInfo info = itsCResourceInfo.remove(key);
			insertResourceHistory(key, "Discarded");
		}

		/**
		 * Update the acquire information of the resource. itsMaxConcurrentAcquireCount is only updated if
		 * the new number is greater than the current max. We always set the current acquire count given to
		 * the procedure.
		 */
		public synchronized void reportAcquire(K key, int count) {
			itsTotalReferenceCount++;

			CResourcePoolProfilerInfo info = itsCResourceInfo.get(key);
			// When assertions are disabled a missing info is created so that counting continues.
			assert (info != null) : "Cannot report as acquired a resource not reported as populated";

			if (info == null) {
				info = new CResourcePoolProfilerInfo();
				itsCResourceInfo.put(key, info);
			}

			// Keeps the peak; the current count is overwritten unconditionally.
			if (count > info.itsMaxConcurrentAcquireCount) {
				info.itsMaxConcurrentAcquireCount = count;
			}
			info.itsCurrentAcquireCount = count;
			info.itsCumulatedAcquireCount++;
		}

		/**
		 * Update the acquire information of a released resource. itsMaxConcurrentAcquireCount is only
		 * updated if the new number is greater than the current max. We always set the current acquire
		 * count given to the procedure.
		 */
		public synchronized void reportRelease(K key, int count) {
			CResourcePoolProfilerInfo info = itsCResourceInfo.get(key);

			assert (info != null) : "Cannot report as release a resource not reported as acquired.";

			// As in reportAcquire, a missing info is created when assertions are off.
			if (info == null) {
				info = new CResourcePoolProfilerInfo();
				itsCResourceInfo.put(key, info);
			}

			if (count > info.itsMaxConcurrentAcquireCount) {
				info.itsMaxConcurrentAcquireCount = count;
			}
			info.itsCurrentAcquireCount = count;
		}

		/**
		 * Update the cache size
		 */
		public synchronized void reportPoolSize(int size) {
			// Unchanged sizes are ignored, so reporting 10, 10, then 20 records only the change
			// 10->20.
			if (size == itsPoolSize) {
				return;
			}

			if (itsPoolSize != -1) {
				String difference = itsPoolSize + "->" + size;
				if (itsPoolSizeHistory == null) {
					itsPoolSizeHistory = difference;
				} else {
					itsPoolSizeHistory = itsPoolSizeHistory + "," + difference;
				}
			}
			itsPoolSize = size;
		}

		/**
		 * Record that the cache was dropped
		 */
		public synchronized void reportDropCache() {
			// Drops share the size history string so the report shows them in order among the size
			// changes.
			String difference = "(Dropped cache)";
			if (itsPoolSizeHistory == null) {
				itsPoolSizeHistory = difference;
			} else {
				itsPoolSizeHistory = itsPoolSizeHistory + "," + difference;
			}
		}

		private void insertResourceHistory(K key, String status) {
			List<String> history = itsResourceHistory.get(key);
			if (history == null) {
				history = new ArrayList<String>();
				itsResourceHistory.put(key, history);
			}

			// Each history line carries the time of the event, formatted with the time formatter.
			history.add(status + " at " + getTimeFor(System.currentTimeMillis()));
		}

		private String padWithSpace(int i, int length) {
			return BaseUtil.padWithChar(Integer.toString(i), ' ', length);
		}

		@Override
		protected synchronized boolean isInteresting() {
			// A profiler with pool size changes or resource history is reported even when the
			// parent has nothing to show.
			return !BaseUtil.isBlank(itsPoolSizeHistory) || !BaseUtil.isBlank(itsResourceHistory) || super
					.isInteresting();
		}

		@Override
		protected synchronized void message(StringBuilder sb) {
			// The counters and size history are reset after being printed, so each report covers
			// only the time since the previous one.
			super.message(sb);

			sb.append(BaseUtil.CRLF);
			sb.append("Populated/Discarded/Acquired resouces: ").append(itsPopulatedCount)
					.append("/");
			sb.append(itsDiscardedCount).append("/").append(itsTotalReferenceCount);
			sb.append(BaseUtil.CRLF);
			sb.append("Max Pool Size: ").append(itsPoolSize);
			if (itsPoolSizeHistory != null) {
				sb.append(" Lastest history: ").append(itsPoolSizeHistory);
			}

			itsPopulatedCount = 0;
			itsDiscardedCount = 0;
			itsTotalReferenceCount = 0;
			itsPoolSizeHistory = null;

			if (itsCResourceInfo.size() > 0) {
				sb.append(BaseUtil.CRLF).append("Current resource information:");
				sb.append(BaseUtil.CRLF).append("\t").append(BaseUtil.padWithChar("Key", ' ', 45));
				sb.append(BaseUtil.padWithChar("Max acquired", ' ', 14));
				sb.append(BaseUtil.padWithChar("Cumulated acquired", ' ', 20));
				sb.append(BaseUtil.padWithChar("Currently acquired", ' ', 20));
				sb.append("Other info");
				for (Map.Entry<K, CResourcePoolProfilerInfo> entry : itsCResourceInfo.entrySet()) {
					sb.append(BaseUtil.CRLF).append("\t");
					sb.append(BaseUtil.padWithChar(entry.getKey().toString(), ' ', 45));
					CResourcePoolProfilerInfo info = entry.getValue();
					sb.append(padWithSpace(info.itsMaxConcurrentAcquireCount, 14));
					sb.append(padWithSpace(info.itsCumulatedAcquireCount, 20));
					sb.append(padWithSpace(info.itsCurrentAcquireCount, 20));
					sb.append(info.itsExtraInfo);
					// Only the peak is reset; the cumulated and current counts keep running.
					info.itsMaxConcurrentAcquireCount = 0;
				}
			}

			if (itsResourceHistory.size() > 0) {
				sb.append(BaseUtil.CRLF).append("Latest resource history:");

				String keyString;
				int i;
				for (Map.Entry<K, List<String>> entry : itsResourceHistory.entrySet()) {
					keyString = BaseUtil.padWithChar(entry.getKey().toString(), ' ', 45);
					i = 0;
					for (String history : entry.getValue()) {
						sb.append(BaseUtil.CRLF).append("\t");
						sb.append(keyString).append("\t").append(history);
						// The key is printed on the first history line of each resource and blank
						// padding on the following lines.
						if (i++ == 0) {
							keyString = BaseUtil.padWithChar(" ", ' ', 45);
						}
					}
				}

				// History is cleared after each report, unlike the per-resource acquire info.
				itsResourceHistory.clear();
			}
		}

		protected String getDateFor(long longValue) {
			return DATE_FORMATTER.format(new Date(longValue));
		}

		protected String getTimeFor(long longValue) {
			return TIME_FORMATTER.format(new Date(longValue));
		}
	}

	/**
	 * Specialized Clock profiler for the AllStats caches.
	 * 
	 * Stores an history of SubQueries executed for the operation. If the same subquery is executed
	 * again, the use count is incremented in the key's entry.
	 * 
	 */
	protected class AllStatsClockProfiler extends CResourcePoolProfiler<TimeInterval> {
		/**
		 * Keyed by mega interval key, start and end, so rerunning the same subquery increments the
		 * existing entry.
		 */
		public Map<HashKey3, SubQueryInfo> itsSubQueriesInfo = new HashMap<HashKey3, SubQueryInfo>();
		public int itsSubQueriesCount;

		public AllStatsClockProfiler(String name) {
			super(name);
		}

		/**
		 * Update the subquery information of a subquery run to populate an all-stats entry.
		 */
		public synchronized void addSubQueryInfo(String megaIntervalKey, long startTime, long endTime, long executionTime, int resultSetSize) {
			itsSubQueriesCount++;
			// The boxed start and end become part of the hash key, so equal values map to the same
			// subquery.
			HashKey3 key = new HashKey3(megaIntervalKey, new Long(startTime), new Long(endTime));
			SubQueryInfo info = itsSubQueriesInfo.get(key);
			if (info == null) {
				info = new SubQueryInfo(megaIntervalKey, startTime, endTime, executionTime, resultSetSize);
				itsSubQueriesInfo.put(key, info);
			} else {
				info.addOneCount(executionTime);
			}
		}

		@Override
		protected synchronized void message(StringBuilder sb) {
			super.message(sb);

			if (itsSubQueriesCount > 0) {
				sb.append(BaseUtil.CRLF).append("SubQueries details:");
				sb.append(BaseUtil.CRLF).append("\t").append(SubQueryInfo.getToStringHeader());
				for (SubQueryInfo info : itsSubQueriesInfo.values()) {
					sb.append(BaseUtil.CRLF).append("\t").append(info.toString());
				}
			}

			// A new map replaces the printed one, starting the next reporting period empty.
			itsSubQueriesInfo = new HashMap<HashKey3, SubQueryInfo>();
			itsSubQueriesCount = 0;
		}


	}

	/**
	 * Profiler for the LastActivityCache.
	 * 
	 */
	protected class LastActivityClockProfiler extends CResourcePoolProfiler<TimeInterval> {
		public LastActivityClockProfiler(String name) {
			super(name);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastDBSize(String rdbTableName, MegaInterval mi, boolean isReadOnly)
			throws APIException {
		// Last database sizes are held in the record set cache, not read from the delegate.
		return itsRecSetCache.getLastDBSize(rdbTableName, mi, isReadOnly);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLastDBSize(String rdbTableName, MegaInterval mi, boolean isReadOnly, long rdbValue)
			throws APIException {
		itsRecSetCache.setLastDBSize(rdbTableName, mi, isReadOnly, rdbValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <G extends RDBBase, T extends RDBBase> void persistStatistics(StatisticPersistor<G, T> persistor, StatsCacheCollection<G, T> statsForClients)
			throws APIException {
		// call on delegate
		getDelegate().persistStatistics(persistor, statsForClients);

		// Non-regular gathers are persisted by the delegate but leave all caches unchanged.
		if (!persistor.isRegularGather()) {
			return;
		}

		// Update both MaxStart and RecordSetCache.
		TimeInterval ti = statsForClients.getTimeInterval();

		// This single entry object is stored for every vector of the gather: activity at the
		// gather start, and coverage from that start onward with no upper bound.
		MaxStartEntry msentry = new MaxStartEntry();
		msentry.itsMaxStart = new Date(ti.itsStart);
		msentry.itsQueryStart = ti.itsStart;
		msentry.itsQueryEnd = Long.MAX_VALUE;

		String[] tableIDArray = statsForClients.getTableIDArray();
		int tableSize = BaseUtil.size(tableIDArray);
		for (int i = 0; i < tableSize; i++) {
			StatsCacheCollection.StatsCacheForTable stfc =
					statsForClients.getStatsCacheFor(tableIDArray[i]);

			String[] entryIDArray = stfc.getVectorIDArray();
			int idSize = BaseUtil.size(entryIDArray);

			// The lock is held for a whole table so that each vector's record set entry and
			// MaxStart entry are written together.
			synchronized (itsMaxStartCache) {
				for (int j = 0; j < idSize; j++) {
					String id0 = entryIDArray[j];
					RDBBase rdb = stfc.getStatsFor(id0);
					// Stored under the null mega interval as a one-record entry covering exactly
					// the gather's interval, without re-sorting.
					storeIntoCache(id0, null, ti.itsEnd, ti.itsStart,
							Collections.singletonList(rdb), false);
					itsMaxStartCache.put(id0, msentry);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <G extends RDBBase, T extends RDBBase> void persistGatherTimes(StatisticPersistor<G, T> persistor, List<G> rdbs)
			throws APIException {
		getDelegate().persistGatherTimes(persistor, rdbs);

		if (!persistor.isRegularGather()) {
			return;
		}

		// rdbs must hold at least one element; the first record's interval is taken as the
		// gather's interval.
		TimeInterval ti = rdbs.get(0).fetchInterval();

		String vecID = PersistenceMapperFactory.getGatherRecordSetID().getRDBKey();

		storeIntoCache(vecID, null, ti.itsEnd, ti.itsStart, rdbs, false);

		// Only the first regular gather sets this time; getMaxStartTime uses it to decide when a
		// covered range can be treated as open-ended.
		if (itsFirstGatherEndTime == 0) {
			itsFirstGatherEndTime = ti.itsEnd;
		}

		Log.debug(RuntimeMessages.CATALOG, "Max Start Cache has " + itsMaxStartCache.size() +
				" records");

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cleanFailedGathers(long gatherEndInMillis, boolean isReadOnly) throws APIException {
		// Read-only callers skip the local clean-up, but the call is still forwarded to the
		// delegate.
		if (!isReadOnly) {
			itsRecSetCache.cleanFromCache(gatherEndInMillis);

			// Wipe the MaxStart entries whose maxStart time is the failed gather's end.
			Date gatherEndDate = new Date(gatherEndInMillis);
			MaxStartEntry msentry;

			synchronized (itsMaxStartCache) {
				Iterator<Map.Entry<String, MaxStartEntry>> iter = itsMaxStartCache.entrySet().iterator();

				while (iter.hasNext()) {
					msentry = iter.next().getValue();
					// Date.equals compares milliseconds, so only entries whose MaxStart is exactly
					// the failed gather's end are removed.
					if (gatherEndDate.equals(msentry.itsMaxStart)) {
						iter.remove();
					}
				}
			}
		}

		getDelegate().cleanFailedGathers(gatherEndInMillis, isReadOnly);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ClockProfile getRecordSetCacheClockProfile() {
		return itsRecordSetCacheProfiler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean couldFitInCache(String rdbTableName, MegaInterval megaInterval,
			long startTimeUntilNow) {
		// A null mega interval is turned into a concrete one before its last end time is read.
		MegaInterval m = MegaInterval.prepareMegaInterval(megaInterval);
		long endTime = m.getLastEndTime();

		if (m == MegaInterval.getGatherMegaInterval()) {
			MaxStartEntry msentry = null;
			synchronized (itsMaxStartCache) {
				msentry = itsMaxStartCache.get(rdbTableName);
			}
			// A MaxStart entry covering up to the last end time proves there is no activity after
			// its MaxStart, so the range to fit shrinks; with last end 1000, MaxStart 600 and
			// startTimeUntilNow 700, 600 <= 700 returns true.
			if (msentry != null && msentry.itsQueryEnd >= endTime) {
				// The entry exists and its complete
				endTime = msentry.itsMaxStart == null ? msentry.itsQueryStart
						: msentry.itsMaxStart.getTime();
			}
		}

		// An empty or inverted range fits trivially without asking the cache.
		if (endTime <= startTimeUntilNow) {
			return true;
		}
		return itsRecSetCache.couldFitInCache(rdbTableName, m, endTime, startTimeUntilNow);
	}

	@Override
	protected RDBBase[] prepareResults(RDBBase[] results, MegaInterval mi, boolean summarize,
			long endTimeInMillis, long startTimeInMillis, int logicalLimit, boolean keepOlderFirst)
			throws APIException {
		// mark the results read-only
		if (!BaseUtil.isBlank(results) && !results[0].fetchReadOnly()) {
			for (int i = 0; i < results.length; i++) {
				results[i].makeReadOnly(true);
			}
		}
		return super.prepareResults(results, mi, summarize, endTimeInMillis, startTimeInMillis,
				logicalLimit, keepOlderFirst);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeInterval getLastGatherTime(MegaInterval mi, boolean qualifyGather)
			throws APIException {
		// Gather times are not cached; the delegate answers directly.
		return getDelegate().getLastGatherTime(mi, qualifyGather);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TimeInterval getMinVecTime(String vecName, String vecID, MegaInterval mi,
			boolean qualifyGather) throws APIException {
		return getDelegate().getMinVecTime(vecName, vecID, mi, qualifyGather);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * For LGOC vectors, first checks the last activity cache. Otherwise it restricts the query to the
	 * parts of the interval not yet covered by the id's MaxStart cache entry, queries those parts (from
	 * the record set cache or the delegate) and updates the MaxStart entry.
	 */
	public Date getMaxStartTime(RecordSetID id, MegaInterval mi, long startTimeInMillis, long endTimeInMillis,
			ClockProfile.Cache timerProfile) throws APIException {

		// The MaxStart map is keyed only by RDB key, so only the null and gather mega intervals
		// can share it.
		assert endTimeInMillis != startTimeInMillis : "getMaxStartTime not expecting start equals to end";
		assert mi == null || mi == MegaInterval.getGatherMegaInterval() : "getMaxStartTime receiving MegaInterval "
				+ mi.getKey() + ". MaxStart cache should be modified to support it.";
		MaxStartEntry msentry = null;
		Date maxStartDate = null;
		List<TimeInterval> startEndTimeList = new ArrayList<TimeInterval>();

		// Specialization for last activity queries: cache lookup
		if ((mi == null || mi == MegaInterval.getGatherMegaInterval()) && MegaInterval.isLGOC(id._getVecTableName())) {

			Date lastActivityDate = itsLastActivityCache.getLastActivity(startTimeInMillis, endTimeInMillis, id.getRDBKey());
			if (lastActivityDate != NO_CACHE_ENTRY_DATE) {
				return lastActivityDate;
			}
		}

		// Other mega intervals skip the MaxStart map and query the whole range.
		if (mi != null && mi != MegaInterval.getGatherMegaInterval()) {
			startEndTimeList.add(new TimeInterval(startTimeInMillis, endTimeInMillis));
		} else {
			synchronized (itsMaxStartCache) {
				if (timerProfile != null) {
					timerProfile.cacheAttempt();
				}

				msentry = itsMaxStartCache.get(id.getRDBKey());
				if (msentry != null) {
					maxStartDate = msentry.itsMaxStart;

					// Collect the parts of the requested interval not covered by the cached entry.
					if (msentry.itsQueryEnd < endTimeInMillis) {
						startEndTimeList.add(new TimeInterval(msentry.itsQueryEnd, endTimeInMillis));
					}
					// A null MaxStart means no activity in the covered range, so only the
					// uncovered head before it needs querying.
					if (maxStartDate == null) {
						if (msentry.itsQueryStart > startTimeInMillis) {
							startEndTimeList.add(new TimeInterval(startTimeInMillis, msentry.itsQueryStart));
						}
					} else {
						// A cached MaxStart after the requested end says nothing about this range,
						// so the whole range is queried and the entry is not updated.
						if (maxStartDate.getTime() > endTimeInMillis) {
							startEndTimeList.add(new TimeInterval(startTimeInMillis, endTimeInMillis));
							maxStartDate = null;
							msentry = null;
						} else if (maxStartDate.getTime() < startTimeInMillis) {
							maxStartDate = null;
						}
					}

				} else { // new entry, stored at the end of the method call.
					// The new entry is created here but stored only after the query, under the
					// lock again.
					startEndTimeList.add(new TimeInterval(startTimeInMillis, endTimeInMillis));
					maxStartDate = null;
					msentry = new MaxStartEntry();
				}
			}
		}

		// A fully covered range is a hit and returns the cached date, which may be null.
		if (BaseUtil.isBlank(startEndTimeList)) {
			if (timerProfile != null) {
				timerProfile.cacheHit();
			}
			return maxStartDate;
		}

		Date newDate = null;
		TimeInterval ti;
		// The loop stops at the first interval with activity, so the newer tail wins over the
		// older head.
		for (int i = 0; i < startEndTimeList.size() && newDate == null; i++) {
			ti = startEndTimeList.get(i);

			// A limit of 1 with keepOlderEntries false yields the newest cached record, whose
			// start time is the activity date.
			RDBBase[] oneElement = checkCache(id, mi, ti.itsEnd, ti.itsStart, 1, false,
					timerProfile);
			if (!BaseUtil.isBlank(oneElement)) {
				TimeInterval resultInterval = oneElement[0].fetchInterval();
				newDate = new Date(resultInterval.itsStart);
			} else {
				// A cache miss asks the delegate, which performs the database lookup.
				newDate = getDelegate().getMaxStartTime(id, mi, ti.itsStart, ti.itsEnd, timerProfile);
			}
		}

		// Nothing found in the uncovered parts leaves the previously cached date in place.
		if (newDate == null) {
			newDate = maxStartDate;
		}

		if (msentry != null) {
			synchronized (itsMaxStartCache) {
				msentry.itsMaxStart = newDate;

				// The covered range is widened to include the requested one.
				if (msentry.itsQueryStart > startTimeInMillis) {
					msentry.itsQueryStart = startTimeInMillis;
				}

				if (msentry.itsQueryEnd < endTimeInMillis) {
					// Ends at or after the first gather end become open-ended, since later gathers
					// refresh the entry through persistStatistics; while no gather has run that
					// end time is 0, so any non-negative end qualifies.
					msentry.itsQueryEnd = endTimeInMillis >= itsFirstGatherEndTime ? Long.MAX_VALUE
							: endTimeInMillis;
				}

				itsMaxStartCache.put(id.getRDBKey(), msentry);

				// No activity up to infinity is recorded in the record set cache as its earliest
				// query start for the null mega interval.
				if (endTimeInMillis == Long.MAX_VALUE && newDate == null) {
					itsRecSetCache.setEarliestQueryStart(id.getRDBKey(), null, startTimeInMillis);
				}
			}
		}

		return newDate;
	}

	@Override
	public AllStatsCacheEntry acquireAllLGOCStats(long startTimeInMillis, long endTimeInMillis,
			boolean populate) throws APIException {
		long lastV6GatherEndTime = MegaInterval.getLastV6GatherEndTime();
		// Intervals ending at or before the last V6 gather are never pooled; with that time at
		// 1000, a request for [500, 900] returns null and [800, 1500] acquires [1000, 1500].
		if (endTimeInMillis <= lastV6GatherEndTime) {
			return null;
		}

		if (startTimeInMillis < lastV6GatherEndTime) {
			startTimeInMillis = lastV6GatherEndTime;
		}

		// The returned entry is reference counted and must be passed to releaseAllLGOCStats when
		// done.
		return itsAllLGOCStatsCache.acquire(new TimeInterval(startTimeInMillis, endTimeInMillis), populate);
	}

	@Override
	public AllStatsCacheEntry acquireAllDMSDStats(long startTimeInMillis, long endTimeInMillis,
			boolean populate) throws APIException {
		long lastV6GatherEndTime = MegaInterval.getLastV6GatherEndTime();
		// Same clamping as for LGOC statistics, against the same last V6 gather time.
		if (endTimeInMillis <= lastV6GatherEndTime) {
			return null;
		}

		if (startTimeInMillis < lastV6GatherEndTime) {
			startTimeInMillis = lastV6GatherEndTime;
		}

		return itsAllDMSDStatsCache.acquire(new TimeInterval(startTimeInMillis, endTimeInMillis), populate);
	}

	@Override
	public void releaseAllLGOCStats(AllStatsCacheEntry allv8v9Stats) {
		// A null entry is ignored, so a failed or skipped acquire can be released unconditionally.
		if (allv8v9Stats != null) {
			itsAllLGOCStatsCache.release(allv8v9Stats.getKey());
		}
	}

	@Override
	public void releaseAllDMSDStats(AllStatsCacheEntry allv8v9Stats) {
		if (allv8v9Stats != null) {
			itsAllDMSDStatsCache.release(allv8v9Stats.getKey());
		}
	}

	/**
	 * Replaces the delegate as well as the sizes, and discards all cached record sets and MaxStart
	 * entries; the statistics and last-activity pools are untouched.
	 */
	public void dropAllRecordSetStats(IPersistenceMapper delegate, int firstLevelMaxSize,
			int secondLevelMaxSize) {
		setDelegate(delegate);
		itsFirstLevelMaxSize = firstLevelMaxSize;
		itsSecondLevelMaxSize = secondLevelMaxSize;

		// A non-positive size for either level disables the record set cache, which then holds
		// nothing, and its profiler. The MaxStart cache is always replaced with an empty map.
		if (itsFirstLevelMaxSize <= 0 || itsSecondLevelMaxSize <= 0) {
			// A zero-sized cache keeps the rest of the class working without special cases, while
			// the null profiler turns off counting in checkCache.
			itsRecSetCache = new RecordSetCache(0, 0);
			itsRecordSetCacheProfiler = null;
		} else {
			itsRecSetCache = new RecordSetCache(itsFirstLevelMaxSize, itsSecondLevelMaxSize);
			itsRecordSetCacheProfiler = new RecordSetClockProfiler(this,
					"CachedPersistenceMapper.readFromPersistentStore");
		}
		itsMaxStartCache = new HashMap<String, MaxStartEntry>();
	}

	public void dropAllLGOCStats() {
		// The pool becomes null and is rebuilt on the next acquire if the configured size is still
		// positive.
		itsAllLGOCStatsCache.dropCache();
	}

	@Override
	public Boolean detectAllLGOCStatsActivity(long startTimeInMillis, long endTimeInMillis, String vectorID) {

		// Both bounds are aligned the same way as the pool keys, since lookup needs an exactly
		// equal TimeInterval.
		long adjustedEnd = adjustEnd(MegaInterval.getGatherMegaInterval(), endTimeInMillis, false, false, false);
		long adjustedStart = adjustStart(MegaInterval.getGatherMegaInterval(), startTimeInMillis);
		TimeInterval timeInterval = new TimeInterval(adjustedStart, adjustedEnd);

		// getResource neither acquires the entry nor waits for its population.
		AllStatsCacheEntry tsEntry = itsAllLGOCStatsCache.getResource(timeInterval);
		if (tsEntry == null) {
			// No cache entry for this interval: unknown
			return null;
		}

		Object rdb = tsEntry.getStats(vectorID);
		if (rdb == null) {
			// Cache entry found, active data not detected
			return Boolean.FALSE;
		} else {
			// active data
			return Boolean.TRUE;
		}
	}

	@Override
	public void exportStats(long startTimeInMillis, long endTimeInMillis, String rdbKey, PrintWriter writer)
			throws APIException {
		getDelegate().exportStats(startTimeInMillis, endTimeInMillis, rdbKey, writer);
	}

	@Override
	public void importStats(StatsHistoryThread historyThread) throws APIException {
		getDelegate().importStats(historyThread);
		// After importing, the factory's mapper is cleared, so cached state built before the
		// import is not reused through it.
		PersistenceMapperFactory.clearPersistenMapper();
	}

	/**
	 * A pooled resource, populated once and reference counted. The resource becomes available for
	 * discarding when its reference count drops back to 0.
	 */
	public abstract class CResource<K, P extends CResourcePoolProfiler<K>> {
		/**
		 * Status values index STATUS_DISPLAY_NAME; a resource starts as NEW until its first
		 * acquire.
		 */
		public final static int NEW_STATUS = 0;
		public final static int AVAILABLE_STATUS = 1;
		public final static int USED_STATUS = 2;

		public final String[] STATUS_DISPLAY_NAME = { "New", "Available", "InUse" };

		protected int itsReferenceCount;
		protected K itsKey;
		protected P itsProfiler;
        private boolean itIsPopulated;
        private boolean itIsInError;
        /**
         * Written only under the resource's lock by acquire and release, but read without it by
         * getStatus.
         */
        private int itsStatus;

		public synchronized K getKey() {
            return itsKey;
        }

        public synchronized  boolean getIsPopulated() {
            return itIsPopulated;
        }

        public synchronized boolean getIsInError() {
            return itIsInError;
        }

        /**
         * Waiting acquirers loop while this is true, so both success and failure must set a flag
         * to end their wait.
         */
        public synchronized boolean getIsPopulationInProgress() {
            return !getIsPopulated() && !getIsInError();
        }

		public int getStatus() {
            return itsStatus;
        }

        public String getStatusDisplayName() {
            return STATUS_DISPLAY_NAME[itsStatus];
        }

        /**
         * The profiler is told before the flag is set, so the population info is recorded before
         * waiters can proceed.
         */
        private synchronized void setIsPopulated() {
            if (itsProfiler != null) {
                itsProfiler.reportPopulated(itsKey, getPopulationInfo());
            }
            itIsPopulated = true;
        }

        private synchronized void setIsInError() {
            itIsInError = true;
        }

        private CResource(K key, P profiler) {
			itsKey = key;
			itsProfiler = profiler;
		}

		/**
		 * Populates the resource, marking it as populated or, on failure, as in error.
		 */
		protected void populate() throws APIException {
			// A local copy keeps start and stop paired on the same profiler.
			CResourcePoolProfiler profiler = itsProfiler;
			if (profiler != null) {
				profiler.start();
			}
			try {
				doPopulate();
				setIsPopulated();
			} catch (APIException e)  {
				setIsInError();
				throw e;
			} catch (RuntimeException e) {
				setIsInError();
				throw e;
			} finally {
				if (profiler != null) {
					profiler.stop();
				}
			}
		}

        protected abstract void doPopulate() throws APIException;

		/**
		 * Acquire an element, updating the profiler and the status.
		 */
		public synchronized void acquire() {
			// Any acquire marks the resource in use, which stops the pool from discarding it.
			itsReferenceCount++;
			itsStatus = USED_STATUS;
			if (itsProfiler != null) {
				itsProfiler.reportAcquire(getKey(), itsReferenceCount);
			}
		}

		/**
		 * Release an element, updating the profiler and the status.
		 */
		public synchronized int release() {
			// The resource becomes available for discarding only when the count drops back to 0.
			itsReferenceCount--;
			if (itsReferenceCount == 0) {
				itsStatus = AVAILABLE_STATUS;
			}
			if (itsProfiler != null) {
				itsProfiler.reportRelease(getKey(), itsReferenceCount);
			}
			return itsReferenceCount;
		}

		public String getPopulationInfo() {
			return "";
		}
	}

	/**
	 * Resource pool.
	 */
	public abstract class CResourcePool<K, R extends CResource<K, P>, P extends CResourcePoolProfiler<K>> {
		protected P itsProfiler;
		protected int itsMaxPoolSize;
		/**
		 * Maps keys to the pooled resources. Access to this map should be synchronized.
		 */
		private Map<K, R> itsPool;
		private List<K> itsAvailableKeys;

		/**
		 * A size of 0 leaves the pool null; adjustCacheSize creates it later if the setting
		 * becomes positive.
		 */
		public CResourcePool(int maxSize) {
			itsMaxPoolSize = maxSize;
			if (itsMaxPoolSize != 0) {
				itsPool = new HashMap<K, R>(itsMaxPoolSize);
				itsAvailableKeys = new ArrayList<K>();
			}
		}

		/**
		 * The initial size is reported at once so the profiler's size history starts from it.
		 */
		protected synchronized void setProfiler(P profiler) {
			itsProfiler = profiler;
			itsProfiler.reportPoolSize(itsMaxPoolSize);
		}

		/**
		 * Accessor method for entity cache entry. It will increase the reference count if returning an
		 * entry. The caller is responsible to call #release() when done with the entry. If the entry is
		 * new, this thread populates it and then wakes up the threads waiting for it.
		 */
		public R acquire(K key, boolean populate) throws APIException {
			// Returns null when caching is off, the key is absent with populate false, no slot can
			// be freed, the wait is interrupted, or population fails.
			boolean newResource = false;
			R oneResource = null;
			R returnedResource = null;
			CResourcePoolProfiler profiler = itsProfiler;

			synchronized (this) {
				// The size setting is re-read on every acquire, which may drop or recreate the
				// pool.
				adjustCacheSize(0);
				if (itsPool == null) {
					return null;
				}

				if (profiler != null) {
					profiler.cacheAttempt();
				}

				oneResource = itsPool.get(key);
				if (oneResource == null) {
					if (!populate) {
						return null;
					}
					// Needs one free slot after discarding available entries; when every entry is
					// in use the caller gets null.
					if (!adjustCacheSize(1)) {
						return null;
					}
					newResource = true;
					oneResource = getNewResource(key);
					// The unpopulated resource is published before population runs outside the
					// pool lock, so concurrent acquirers of the same key find it and wait.
					itsPool.put(key, oneResource);

				} else if (oneResource.getStatus() == CResource.AVAILABLE_STATUS) {
					// A reacquired available resource leaves the discard queue so it cannot be
					// evicted while in use.
					itsAvailableKeys.remove(oneResource.getKey());
				}
			}

			if (!newResource) {
				synchronized (oneResource) {
					while (oneResource.getIsPopulationInProgress()) {
						try {
							// Each wait times out after 500 ms and rechecks, and the populating
							// thread's notifyAll ends it earlier.
							oneResource.wait(500);
						} catch (InterruptedException e) {
							return null;
						}
					}
				}
				// A failed resource is never handed out; the populating thread removes it from the
				// pool.
				if (oneResource.getIsInError()) {
                    return null;
                }
                if (profiler != null) {
                    profiler.cacheHit();
                }
                oneResource.acquire();
                return oneResource;
			} else {
                try {
                    oneResource.populate();
                    oneResource.acquire();
                    returnedResource = oneResource;
                } catch (Exception e) {
                    Log.log(SqlMessages.ALL_VEC_STATS_ERROR, e);
                    synchronized (this) {
                        if (itsPool != null) {
                            itsPool.remove(key);
                        }
                    }
                    returnedResource = null;
                } finally {
                    // Waiters are woken after both success and failure.
                    synchronized (oneResource) {
                        oneResource.notifyAll();
                    }
                }
            }

			return returnedResource;
		}

		protected abstract R getNewResource(K key);

		/**
		 * Returns the entry without acquiring it, even while it is still being populated.
		 */
		public synchronized R getResource(K key) {
			return itsPool == null ? null : itsPool.get(key);
		}

		/**
		 * Drop all reference to a specific key
		 */
		protected synchronized void discardResource(K key) {
			if (itsPool == null) {
				return;
			}

			R entry = itsPool.get(key);
			assert (entry != null) : "Discarding an unexisting resource";

			itsPool.remove(key);
			if (itsProfiler != null) {
				itsProfiler.reportDiscarded(key);
			}
		}

		/**
		 * Release an element from the pool.
		 */
		public synchronized void release(K key) {
			if (itsPool == null) {
				return;
			}

			R resource = itsPool.get(key);
			if (resource == null) {
				return;
			}

			// The key is queued for discarding only after the last holder releases it, then the
			// pool is trimmed to the current size setting.
			resource.release();
			if (resource.getStatus() == CResource.AVAILABLE_STATUS) {
				itsAvailableKeys.add(resource.getKey());
				adjustCacheSize(0);
			}
		}

		public synchronized void dropCache() {
			if (BaseUtil.size(itsPool) > 0) {
				// Keys are copied first because discardResource removes them from the map being
				// iterated.
				List<K> vectorIDs = new ArrayList<K>();
				for (K id : itsPool.keySet()) {
					vectorIDs.add(id);
				}
				for (K id : vectorIDs) {
					discardResource(id);
				}
			}

			// A null pool disables the cache until adjustCacheSize recreates it.
			itsPool = null;
			itsAvailableKeys = null;

			if (itsProfiler != null) {
				itsProfiler.reportDropCache();
			}
		}

		/**
		 * Discard the oldest element of the pool that is available for use.
		 */
		protected synchronized K discardOldestAvailable() {
			if (itsPool == null) {
				return null;
			}

			if (itsAvailableKeys.size() == 0) {
				return null;
			}

			// Keys are appended on release, so the first one is the earliest released.
			K key = itsAvailableKeys.remove(0);
			discardResource(key);
			return key;
		}

		protected abstract int getNewPoolSize();

		/**
		 * Update the maximum cache size. If more space than the maximum is used, discard as many available
		 * elements as needed. A maximum size of 0 or less drops the cache.
		 * 
		 * @return true if there is requiredFreeSlot slot freed-up for an operation to be added.
		 */
		protected synchronized boolean adjustCacheSize(int requiredFreeSlot) {
			// Re-reads the size from the subclass, so configuration changes apply on the next
			// call. With a maximum of 5, five entries of which two are available, and one required
			// slot, one available entry is discarded and 4 <= 4 returns true.
			itsMaxPoolSize = getNewPoolSize();

			if (itsMaxPoolSize <= 0) {
				itsMaxPoolSize = 0;

				if (itsProfiler != null) {
					itsProfiler.reportPoolSize(0);
				}

				dropCache();
				return false;
			}

			if (itsProfiler != null) {
				itsProfiler.reportPoolSize(itsMaxPoolSize);
			}
			if (itsPool == null) {
				itsPool = new HashMap<K, R>(itsMaxPoolSize);
				itsAvailableKeys = new ArrayList<K>();

				// A freshly created pool is empty, so it has room exactly when the maximum covers
				// the required slots.
				return requiredFreeSlot <= itsMaxPoolSize;
			}

			// Only available entries can be discarded; when all are in use the loop stops and the
			// result reports that the room is missing.
			while (itsPool.size() > itsMaxPoolSize - requiredFreeSlot && itsAvailableKeys.size() > 0) {
				discardOldestAvailable();
			}

			return itsPool.size() <= itsMaxPoolSize - requiredFreeSlot;
		}
	}

	public class AllLGOCStatsCache extends AllStatsCache {
		public AllLGOCStatsCache(String tableName, String cacheName) {
			super(tableName, cacheName);
		}

		/**
		 * Per interval, counts the last-activity acquisitions that release still has to undo.
		 */
		Map<TimeInterval, Long> itsLastActivityToRelease = new HashMap<TimeInterval, Long>();

		@Override
		public AllStatsCacheEntry acquire(TimeInterval key, boolean populate) throws APIException {
			AllStatsCacheEntry acquire = super.acquire(key, populate);
			// The last-activity entry keyed (-1, start) holds each vector's activity up to the
			// start of the statistics interval, matching the key used by getLastActivity.
			if (acquire != null && LGSSettings.ENABLE_LAST_ACTIVITY_CACHE.isTrue()) {
				itsLastActivityCache.acquire(new TimeInterval(-1, key.itsStart), populate);
				acquireLastActivity(key);
			}
			return acquire;
		}

		@Override
		public synchronized void release(TimeInterval key) {
			// A last-activity release is made only while the count of acquisitions for this key is
			// above zero.
			if (releaseLastActivity(key)) {
				itsLastActivityCache.release(new TimeInterval(-1, key.itsStart));
			}
			super.release(key);
		}

		private synchronized void acquireLastActivity(TimeInterval key) {
			Long previousValue = itsLastActivityToRelease.get(key);
			Long newValue;
			// A missing or non-positive count restarts at 1.
			if (previousValue != null && previousValue > 0) {
				newValue = BaseUtil.LongValue(previousValue + 1);
			} else {
				newValue = BaseUtil.LongValue(1);
			}
			itsLastActivityToRelease.put(key, newValue);
		}


		private synchronized boolean releaseLastActivity(TimeInterval key) {
			Long previousValue = itsLastActivityToRelease.get(key);
			// The count never drops below zero, so extra releases do not release last-activity
			// entries twice.
			if (previousValue != null && previousValue > 0) {
				itsLastActivityToRelease.put(key, BaseUtil.LongValue(previousValue - 1));
				return true;
			} else {
				return false;
			}
		}
	}

	public class AllStatsCache extends
			CResourcePool<TimeInterval, AllStatsCacheEntry, AllStatsClockProfiler> {
		private String itsTableName;
		private String itsProfilerName;

		public AllStatsCache(String tableName, String cacheName) {
			// The pool size comes from a setting that adjustCacheSize re-reads on each acquire.
			super(LGSSettings.ALL_STATS_CACHE_SIZE._getValue());

			itsProfilerName = cacheName;
			// A blank cache name leaves the pool without a profiler.
			if (!BaseUtil.isBlank(itsProfilerName)) {
				setProfiler(new AllStatsClockProfiler(itsProfilerName));
			}
			itsTableName = tableName;
		}

		public synchronized RDBBase getStat(long startTimeInMillis, long endTimeInMillis, String id)
				throws APIException {
			RDBBase result = null;

			// Looked up by exact interval without acquiring; only intervals already populated
			// through acquire can answer.
			AllStatsCacheEntry tsEntry = getResource(new TimeInterval(startTimeInMillis, endTimeInMillis));

			// if tsEntry is null then the interval is not cached
			if (tsEntry != null) {
				result = tsEntry.getStats(id);
				// A cached interval without this vector means no activity, reported as zero-valued
				// statistics rather than null.
				if (result == null) {
					// return Stats with zero values
					result = getFakeStats(startTimeInMillis, endTimeInMillis);
				}
			}

			// return a copy
			return result == null ? null : Reflection.cloneObject(result);
		}

		/**
		 * New entries share the pool's profiler so their population and subqueries are reported
		 * together.
		 */
		@Override
		protected AllStatsCacheEntry getNewResource(TimeInterval key) {
			return new AllStatsCacheEntry(itsTableName, key, itsProfiler);
		}

		@Override
		protected int getNewPoolSize() {
			return LGSSettings.ALL_STATS_CACHE_SIZE._getValue();
		}

	}


	public class AllStatsCacheEntry extends CResource<TimeInterval, AllStatsClockProfiler> {
		private String itsTableName;
		private Map<String, RDBBase> itsStats;

		protected AllStatsCacheEntry(String tableName, TimeInterval key, AllStatsClockProfiler profiler) {
			super(key, profiler);
			itsTableName = tableName;
			// Sized for a large number of vectors up front.
			itsStats = new HashMap<String, RDBBase>(100000);
		}

		public RDBBase getStats(String vectorID) {
			return itsStats.get(vectorID);
		}

		@Override
		protected void doPopulate() throws APIException {
			long populationStartTime = getKey().itsStart;
			long populationEndTime = getKey().itsEnd;

			// The interval is split into subqueries, each with its own mega interval; their
			// per-vector results are summed.
			for (SubQueryParams params : GetSubQueries(populationStartTime, populationEndTime)) {
				long startTime = params.itsStart;
				long endTime = params.itsEnd;

				MegaInterval mi = params.itsMegaInterval;

				RDBMapper.FetchAllVecTimeRangeV8 reader = new RDBMapper.FetchAllVecTimeRangeV8(itsTableName,
						endTime, startTime, mi);

				long s = Clock.getCounter();
				// A failed query turns into an APIException, which marks the entry in error and
				// removes it from the pool.
				if (!SqlConnectionPool.query("Server.DBConfig", reader)) {
					throw new APIException(SqlMessages.FAILED_TO_GET_DB_CONNECTION);
				}
				long e = Clock.getCounter();

				Map<String, RDBBase> newResult = reader.getResults();

				if (itsStats == null) {
					itsStats = newResult;
				} else {
					for (Map.Entry<String, RDBBase> entry : newResult.entrySet()) {
						String vectorId = entry.getKey();
						RDBBase vectorStat = itsStats.get(vectorId);

						RDBBase rdb;
						if (vectorStat == null) {
							rdb = entry.getValue();
						} else {
							// A vector present in several subqueries has its fields added to the
							// stored record.
							rdb = vectorStat.addCustomRDBFields(entry.getValue());
						}

						itsStats.put(vectorId, rdb);
					}
				}

				// Each subquery's time, in clock counter units, and its row count are recorded for
				// the profiler report.
				itsProfiler.addSubQueryInfo(mi.getKey(), startTime, endTime, e - s, newResult.size());
			}

			// Every merged record is stamped with the whole entry interval rather than its
			// subquery ranges.
			for (RDBBase stats : itsStats.values()) {
				stats.updateInterval(populationStartTime, populationEndTime);
			}
		}

		@Override
		public String getPopulationInfo() {
			// The population info shown by the profiler is the number of vectors held.
			return "Size:" + itsStats.size();
		}

	}

	public class LastActivityCache extends CResourcePool<TimeInterval, LastActivityCacheEntry, LastActivityClockProfiler> {
		private String itsTableName;
		private String itsProfilerName;

		public LastActivityCache(String tableName, String cacheName) {
			super(LGSSettings.ALL_STATS_CACHE_SIZE._getValue());

			itsProfilerName = cacheName;
			if (!BaseUtil.isBlank(itsProfilerName)) {
				setProfiler(new LastActivityClockProfiler(itsProfilerName));
			}
			itsTableName = tableName;
		}

		public synchronized Date getLastActivity(long startTimeInMillis, long endTimeInMillis, String id)
				throws APIException {
			// NO_CACHE_ENTRY_DATE means the cache cannot answer, which callers tell apart by
			// identity from a null result.
			Date result = NO_CACHE_ENTRY_DATE;

			// Entries are keyed (-1, end), matching the keys acquired by AllLGOCStatsCache for
			// each statistics interval.
			LastActivityCacheEntry tsEntry = getResource(new TimeInterval(-1, endTimeInMillis));

			if (tsEntry != null) {
				result = tsEntry.getLastActivity(id);
				// Activity older than the requested start means none in the range; with last
				// activity at 400 and a request for [500, 900], null is returned.
				if (result != null && result.getTime() < startTimeInMillis) {
					// The vector is not in the interval
					result = null;
				}
			}
			return result;
		}

		@Override
		protected LastActivityCacheEntry getNewResource(TimeInterval key) {
			return new LastActivityCacheEntry(itsTableName, key, itsProfiler);
		}

		@Override
		protected int getNewPoolSize() {
			return LGSSettings.ALL_STATS_CACHE_SIZE._getValue();
		}

	}

	public class LastActivityCacheEntry extends CResource<TimeInterval, LastActivityClockProfiler> {
		private String itsTableName;
		private Map<String, Date> itsLastActivity;

		protected LastActivityCacheEntry(String tableName, TimeInterval key, LastActivityClockProfiler profiler) {
			super(key, profiler);
			itsTableName = tableName;
			itsLastActivity = new HashMap<String, Date>(100000);
		}

		public Date getLastActivity(String vectorID) {
			return itsLastActivity.get(vectorID);
		}

		@Override
		protected void doPopulate() throws APIException {
			// The query reads each vector's latest start time as of the key's end.
			long itsPopulateAt = getKey().itsEnd;

			RDBMapper.SqlGetAllMaxStartTime reader = new RDBMapper.SqlGetAllMaxStartTime(itsTableName,
					itsPopulateAt, itsProfiler);
			if (!SqlConnectionPool.query("Server.DBConfig", reader)) {
				throw new APIException(SqlMessages.FAILED_TO_GET_DB_CONNECTION);
			}

			// The reader's map replaces the preallocated one.
			itsLastActivity = reader.getResult();
		}

		@Override
		public String getPopulationInfo() {
			return "Size:" + itsLastActivity.size();
		}

	}


	private static class SubQueryInfo {
		private String itsMegaIntervalKey;
		private TimeInterval itsInterval;
		private int itsCount;
		private long itsTotalTime;
		private int itsRecordCount;

		/**
		 * The count starts at 1 through addOneCount, so the average in toString never divides by
		 * zero.
		 */
		public SubQueryInfo(String megaIntervalKey, long startTime, long endTime, long executionTime, int recordCount) {
			itsMegaIntervalKey = megaIntervalKey;
			itsInterval = new TimeInterval(startTime, endTime);
			// The record count comes from the first run only; later runs add only to the count and
			// total time.
			itsRecordCount = recordCount;
			addOneCount(executionTime);
		}

		public void addOneCount(long executionTime) {
			itsCount++;
			itsTotalTime += executionTime;
		}

		public static String getToStringHeader() {
			StringBuilder b = new StringBuilder(100);
			b.append(BaseUtil.padWithChar("Mega Interval", ' ', 16));
			b.append(BaseUtil.padWithChar("Time range", ' ', 45));
			b.append(BaseUtil.padWithChar("Nb time invoked", ' ', 17));
			b.append(BaseUtil.padWithChar("Avg Exec time", ' ', 15));
			b.append("Result Set size");
			return b.toString();
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder(100);
			b.append(BaseUtil.padWithChar(itsMegaIntervalKey, ' ', 16));
			b.append(BaseUtil.padWithChar(itsInterval.toString(), ' ', 45));
			b.append(BaseUtil.padWithChar(Integer.toString(itsCount), ' ', 17));
			// The average execution time is the total divided by the number of runs.
			b.append(BaseUtil.padWithChar(Clock.toStringMs(itsTotalTime / itsCount), ' ', 15));
			b.append(Integer.toString(itsRecordCount));
			return b.toString();
		}
	}

	/**
	 * The MaxStart cache uses this entry to store the MaxStart time and its query start/stop for that
	 * vector.
	 * 
	 */
	protected static class MaxStartEntry {
		/**
		 * A null MaxStart means no activity was found in the covered range.
		 */
		public Date itsMaxStart = null;
		/**
		 * The defaults describe an empty covered range, so any request against a new entry finds
		 * uncovered parts to query.
		 */
		public long itsQueryStart = Long.MAX_VALUE;
		public long itsQueryEnd = 0;

		public MaxStartEntry() {
		}
	}
}
