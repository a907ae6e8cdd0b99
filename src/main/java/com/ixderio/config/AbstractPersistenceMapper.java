/*
 * Shared base for persistence mappers that read time-bucketed statistics records (RDBBase) by time
 * range. It snaps requested ranges to MegaInterval bucket boundaries with adjustStart and
 * adjustEnd, widens or narrows them around a record limit in extendTime and getReasonableStart,
 * and leaves the read itself to the abstract nine-argument getVecByTime that subclasses supply.
 * Results are then reshaped: prepareResults lines CallData up with gather-time records and fills
 * gaps with cached read-only placeholder records, mergeList and SumWithSubqueries combine records,
 * and prepareArray trims or reverses them. State shared by every instance includes the CallData
 * and GatherTime classes loaded by name, the placeholder cache and one profiler that logs how sum
 * ranges were split. Many remaining interface methods get null, zero or do-nothing defaults.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.HashKey2;
import com.ixderio.util.ICache;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.Reflection;
import com.ixderio.util.UBCache;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class AbstractPersistenceMapper implements IPersistenceMapper
{
    /**
     * Shared zero-length result used whenever nothing is fetched here, so callers get this one
     * instance rather than null.
     */
    protected final static RDBBase[] EMPTY_ARRAY = new RDBBase[0];

    /**
     * Both formatters are static and shared across threads; computeV8TimeRangeString locks
     * DATE_FORMATTER around each use, and any other use must lock the same way.
     */
    protected static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss.SSS");

    /**
     * Entity classes resolved by name in the static block; they stay null if that lookup fails,
     * and identity checks against them decide the CallData-specific behaviour in getVecByTime and
     * verifyCompleteWithFake.
     */
    protected static Class<? extends RDBBase> itsCallDataClass;
    protected static Class<? extends RDBBase> itsGatherTimeClass;
    /**
     * Holds the placeholder records built by getFakeStats, keyed by getFakeStatsKey, so one
     * instance is reused for every gap with the same key.
     */
    protected static ICache itsFakeStatsCache;
    /**
     * One profiler for all mappers; GetSubQueries times itself with it and logs each range split
     * into it.
     */
    protected static SumQueryClockProfiler itsSumQueryProfiler = new SumQueryClockProfiler("Range Coverage");
    static {
        // Classes are loaded first and the cache last; any exception is logged and swallowed, so a
        // failed class lookup also leaves the placeholder cache unset.
        try {
            itsCallDataClass = Util.classForName("com.ixderio.lg.db.CallData", true);
            itsGatherTimeClass = Util.classForName("com.ixderio.lg.db.GatherTime", true);
            itsFakeStatsCache = UBCache.create(true, 100, 1000);
        } catch (Exception x) {
            Log.log(ApplicationMessages.INTERNAL_ERROR, new Object [] {"Error finding Calldata or GatherTime: "}, x);
        }
    }


    public AbstractPersistenceMapper() {
    }


    /**
     * Convenience form with no megaInterval and no gather times; the completeness and caching
     * flags are derived by the next overload.
     */
    public RDBBase[] getVecByTime(RecordSetID recordSetID, long start, long end, int resultsLimit) throws APIException {
        return getVecByTime(recordSetID, null, false, start, end, resultsLimit);
    }

    /**
     * Derives flags before delegating: isComplete is true only for CallData read without gather
     * times and without a positive limit, showProgress is set for CallData without gather times,
     * and isCacheable is set for every entity except CallData.
     */
    public RDBBase[] getVecByTime(RecordSetID recordSetID, MegaInterval megaInterval, boolean useGatherTimes, long start, long end, int resultsLimit) throws APIException {
        final boolean lookForFake = !useGatherTimes;

        final boolean isComplete = verifyCompleteWithFake(lookForFake, recordSetID, megaInterval, resultsLimit);

        boolean showProgress = recordSetID._getEntityClass() == itsCallDataClass && (!useGatherTimes);
        final boolean isCacheable = (recordSetID._getEntityClass() != itsCallDataClass);

        return getVecByTime(recordSetID, megaInterval, useGatherTimes, start, end, resultsLimit, isComplete, showProgress, isCacheable);
    }

    /**
     * Same as the abstract form with verifyComplete fixed to false.
     */
    public RDBBase[] getVecByTime(RecordSetID recordSetID, MegaInterval megaInterval, boolean useGatherTimes, long start, long end, int resultsLimit, boolean isComplete, boolean isCacheable) throws APIException {
        return getVecByTime(recordSetID, megaInterval, useGatherTimes, start, end, resultsLimit, isComplete, isCacheable, false);
    }

    /**
     * Implemented by subclasses; the fetches made in this class go through this form, either on
     * this mapper or on the current mapper from PersistenceMapperFactory.
     */
    abstract public RDBBase[] getVecByTime(RecordSetID recordSetID, MegaInterval megaInterval, boolean useGatherTimes, long start, long end, int resultsLimit, boolean isComplete, boolean isCacheable, boolean verifyComplete) throws APIException;


    /**
     * Default says the backing store cannot apply a row limit itself.
     */
    public boolean supportsLimit() throws APIException {
        return false;
    }

    /**
     * Default reports no rows for any range; getReasonableStart relies on subclasses that can
     * count overriding it.
     */
    public long getVecSize(String key, String txn, MegaInterval megaInterval, Long end, Long start, boolean gatherTime, boolean isSummary) throws APIException {
        return 0L;
    }

    /**
     * Only clamps end to the newest gather end; no bucket rounding happens because
     * checkForComplete is false.
     */
    public long adjustEnd(long end) {
        return adjustEnd(MegaInterval.getGatherMegaInterval(), end, false, false, false);
    }

    /**
     * Snaps start down to the start of the gather interval that contains it.
     */
    public long adjustStart(long start) {
        return adjustStart(MegaInterval.getGatherMegaInterval(), start);
    }



    /**
     * Rounds start down to the start of the megaInterval bucket that contains it.
     */
    protected long adjustStart(MegaInterval itsMegaInterval, long start) {
        return itsMegaInterval.getStartTime(start).getTimeInMillis();
    }

    /**
     * Clamps end to the newest time that has data and, when checkForComplete is set, moves it onto
     * a bucket boundary no later than that limit. Example with hourly buckets and a limit of
     * 11:15: end 10:30 rounds up to 11:00 and is kept; with a limit of 10:45 the rounded 11:00
     * steps back to 10:00.
     */
    protected long adjustEnd(MegaInterval megaInterval, long end, boolean checkForComplete, boolean excludeLastSubMegaInterval, boolean isSummary) {
        assert megaInterval != null : "AdjustEnd called with null megaInterval";

    	long maxEndTime;
	    // Summary data is limited by the last flow map gather start plus one second; a zero means
	    // no flow map gather is known and is kept as zero so the fallback below applies.
	    if(isSummary){
            maxEndTime = MegaInterval.getLastFlowMapGatherStartTime();
            if (maxEndTime != 0)
                maxEndTime += 1000;
	    }else{
            // excludeLastSubMegaInterval picks the current gather end instead of the last gather
            // end.
            maxEndTime = excludeLastSubMegaInterval ? MegaInterval.getCurrentGatherEndTime() : MegaInterval.getLastGatherEndTime();
	    }
    	// Zero means no gather end is known yet, so the end of the gather interval holding the
    	// wall clock time is used instead.
    	if(maxEndTime == 0){
    		maxEndTime = MegaInterval.getGatherMegaInterval().getEndTime(System.currentTimeMillis()).getTimeInMillis();
    	}

        if (end > maxEndTime) {
            end = maxEndTime;

            // With the gather interval a clamped end is returned at once, skipping the rounding
            // below even when checkForComplete is set.
            if (megaInterval == MegaInterval.getGatherMegaInterval()) {
                return end;
            }

        }

        // Bail out before doing more work if we don't need checkForComplete
        if (!checkForComplete) {
            return end;
        }

        // Round the end up to the next interval boundary
        Calendar endCal = megaInterval.getStartTime(end);
        // checkForComplete is always true at this point; an end already on a boundary is not
        // moved.
        if (checkForComplete && endCal.getTimeInMillis() < end) {
                endCal = megaInterval.increment(endCal, 1);
        }
        end = endCal.getTimeInMillis();

        // Step back until the end is no later than the max end time
        while (end > maxEndTime) {
                // Each step moves back one whole bucket, so the result stays on a boundary.
                end = megaInterval.increment(end, -1);
        }

        return end;
    }

    // If we have a LimitMegaInterval and a non-zero limit
    //  we need to intelligently adjust the range
    protected RDBBase[] extendTime(RecordSetID recordSetID, MegaInterval megaInterval, TimeInterval timeInterval, int maxRecs, boolean useGatherTimes, boolean forward) throws APIException {
        // Non-gather megaInterval: both edges are snapped to its buckets and, with a limit, the
        // range is cut to maxRecs + 1 buckets; timeInterval is changed in place, nothing is
        // fetched, and the empty array is returned. For example maxRecs 5 going forward caps the
        // end at six buckets after the start.
        if ((megaInterval != null) && (megaInterval != MegaInterval.getGatherMegaInterval())) {

            timeInterval.itsStart = adjustStart(megaInterval, timeInterval.itsStart);
            timeInterval.itsEnd = adjustEnd(megaInterval, timeInterval.itsEnd, true, false, recordSetID._getIsFlowMap());

            // If we have a max records we want to make sure we don't get more than 1 megaInterval past it
            if (maxRecs > 0) {
                long limitedEnd;

                if (forward) {
                    limitedEnd = megaInterval.increment(timeInterval.itsStart, maxRecs + 1);
                    if (limitedEnd < timeInterval.itsEnd)
                        timeInterval.itsEnd = limitedEnd;
                } else {
                    // Backward reads keep the buckets nearest the end instead of those nearest the
                    // start.
                    limitedEnd = megaInterval.increment(timeInterval.itsEnd, -1 * (maxRecs + 1));
                    if (limitedEnd > timeInterval.itsStart)
                        timeInterval.itsStart = limitedEnd;
                }

            }
        } // end of megaIntervalLimit business

        else {
            // Only a bounded range is worked on; 0 and Long.MAX_VALUE mark an open start or end,
            // stay unsnapped, and a fully open range returns the empty array unchanged.
            if ((timeInterval.itsStart != 0) || (timeInterval.itsEnd != Long.MAX_VALUE)) {

                MegaInterval gatherMI = MegaInterval.getGatherMegaInterval();

                long adjustedStart = timeInterval.itsStart;
                long adjustedEnd = timeInterval.itsEnd;

                if (timeInterval.itsStart != 0)
                    adjustedStart = adjustStart(gatherMI, timeInterval.itsStart);
                if (timeInterval.itsEnd != Long.MAX_VALUE)
                    adjustedEnd = adjustEnd(gatherMI, timeInterval.itsEnd, true, false, recordSetID._getIsFlowMap());

                // Fetches with the snapped edges, swapped for backward reads; when both requested
                // edges are covered, or nothing comes back, this result is returned directly.
                RDBBase[] rdbs = getVecByTime(recordSetID, megaInterval, false,
                        forward ? adjustedStart : adjustedEnd, forward ? adjustedEnd : adjustedStart, maxRecs, useGatherTimes, false, false);

                // An edge counts as uncovered when the requested time lies outside the outermost
                // fetched record, before the first record's start or after the last record's end,
                // where first and last depend on the direction.
                boolean validStart = true;
                boolean validEnd = true;
                if (!BaseUtil.isBlank(rdbs)) {
                    int lastIdx = rdbs.length - 1;

                    RDBBase rdb = rdbs[forward ? 0 : lastIdx];
                    if (timeInterval.itsStart != 0 && timeInterval.itsStart < rdb.fetchIntervalStart())
                        validStart = false;

                    rdb = rdbs[forward ? lastIdx : 0];
                    if (timeInterval.itsEnd != Long.MAX_VALUE && timeInterval.itsEnd > rdb.fetchIntervalEnd())
                        validEnd = false;
                }

                // At least one edge is not covered, look up the nearest gather boundaries
                if (validStart == false || validEnd == false) {

                    // For an uncovered edge one gather-time record near the requested time
                    // supplies a real boundary to widen to; if none is found that edge stays as
                    // requested, while a covered edge takes its snapped value, and the caller
                    // reads the adjusted timeInterval after receiving the empty array.
                    RecordSetID recordSetID2 = PersistenceMapperFactory.getGatherRecordSetID();
                    if (validStart == false) {
                        RDBBase[] foundIds = getVecByTime(recordSetID2, megaInterval, false, timeInterval.itsStart, 0L, 1, false, false);
                        if (!BaseUtil.isBlank(foundIds))
                            timeInterval.itsStart = foundIds[0].fetchIntervalStart();
                    }
                    else
                        timeInterval.itsStart = adjustedStart;

                    if (validEnd == false) {
                        // The end search is bounded by the last gather end.
                        long lastEndTime = MegaInterval.getLastGatherEndTime();
                        RDBBase[] foundIds = getVecByTime(recordSetID2, megaInterval, false, timeInterval.itsEnd, lastEndTime, 1, false, false, false);
                        if (!BaseUtil.isBlank(foundIds))
                            timeInterval.itsEnd = foundIds[0].fetchIntervalEnd();
                    }
                    else
                        timeInterval.itsEnd = adjustedEnd;
                } else {
                    return rdbs;
                }

            }
        }

        return EMPTY_ARRAY;
    }


    /**
     * Finds an older time far enough back from actualStart that about desiredRows records lie
     * between them, so a limited query can read a short range; 0 means read from the beginning.
     * Counts come from persistenceMapper, while the cached total size is read and written through
     * the current factory mapper.
     */
    protected long getReasonableStart(IPersistenceMapper persistenceMapper, String entityName, String instance, MegaInterval megaInterval, long actualStart, int desiredRows, boolean useGatherTimes, boolean isSummary) throws APIException {
        // Default to the gather interval
        if (megaInterval == null)
            megaInterval = MegaInterval.getGatherMegaInterval();

        long tryTime = 0;
        // Long.MAX_VALUE means the newest data: the last gather end for gather times, otherwise
        // the last V6 gather end, or the current gather interval's end when that is zero.
        if(actualStart == Long.MAX_VALUE){
   			if(useGatherTimes){
       			actualStart = MegaInterval.getLastGatherEndTime();
       		} else {
       			actualStart = MegaInterval.getLastV6GatherEndTime();
       		}
           	if(actualStart == 0){
                actualStart = MegaInterval.getGatherMegaInterval().getEndTime(System.currentTimeMillis()).getTimeInMillis();
            }
      	}
        IPersistenceMapper current = PersistenceMapperFactory.current();

        if (useGatherTimes || (megaInterval == MegaInterval.getGatherMegaInterval())) {
            // First guess reaches back max(50, desiredRows) buckets, so desiredRows 20 still tries
            // 50; getVecSize takes the later time first, making actualStart the upper bound.
            tryTime = megaInterval.increment(actualStart, -1 * Math.max(50, desiredRows)); // grab a few extra to help things

            long size = persistenceMapper.getVecSize(entityName, instance, megaInterval, actualStart, tryTime, useGatherTimes, isSummary);
            // Too few rows: check whether the whole table is small, refreshing the cached total
            // only when the cached value is not above desiredRows, which the default -1 always
            // triggers.
            if (size < desiredRows) {
                // check for small table -- not worth optimizing
                long vecSize = current.getLastDBSize(instance, megaInterval, useGatherTimes);
                if (vecSize <= desiredRows) {
                    vecSize = persistenceMapper.getVecSize(entityName, instance, megaInterval, actualStart, BaseUtil.LONG_ZERO, useGatherTimes, isSummary);
                    current.setLastDBSize(instance, megaInterval, useGatherTimes, vecSize);
                }

                // A table with no more than desiredRows rows gives 0, so the caller reads
                // everything.
                if (vecSize <= desiredRows) {
                    return 0;
                }

                // if 10 attempts have been made for the given interval, grab vecsize and bail early
                int tryCounter = 0;
                // Each further step reaches 50 more buckets back and adds that slice's count to
                // size.
                long tryStart = tryTime;
                int shiftTime = -50;

                // loop until full
                while (size < desiredRows) {
                    tryCounter++;
                    // Only on the tenth step the count of everything older than tryStart is stored
                    // in the cache, and 0 is returned if that count is no more than desiredRows.
                    if (tryCounter == 10) {
                        long totalSize = persistenceMapper.getVecSize(entityName, instance, megaInterval, tryStart, BaseUtil.LONG_ZERO, useGatherTimes, isSummary);
                        current.setLastDBSize(instance, megaInterval, useGatherTimes, totalSize);

                        if (totalSize <= desiredRows) {
                            return 0;
                        }
                    }

                    if (size == 0)
                        tryStart = tryTime;

                    tryTime = megaInterval.increment(tryStart, shiftTime);
                    size += persistenceMapper.getVecSize(entityName, instance, megaInterval, tryStart, tryTime, useGatherTimes, isSummary);
                    tryStart = tryTime;
                }

            }
        }

        // Walk back one megaInterval at a time counting the intervals that hold data
        else {
    		// Non-gather buckets: steps back one bucket at a time, counting buckets that hold any
    		// rows, until desiredRows such buckets are found or the rows left in the total run
    		// out; here desiredRows counts buckets, not rows.
    		long foundDesiredMegaIntervals = 0;
    		long lastDBSize = persistenceMapper.getVecSize(entityName, instance, megaInterval, actualStart, BaseUtil.LONG_ZERO, false, isSummary);

    		while (foundDesiredMegaIntervals < desiredRows && lastDBSize > 0) {
    			tryTime = megaInterval.increment(actualStart, -1);
    			long tmpSize = persistenceMapper.getVecSize(entityName, instance, megaInterval, actualStart, tryTime, false, isSummary);

    			//If we found one, then subtract it from the size we still expect
                if (tmpSize > 0) {
    				foundDesiredMegaIntervals++;
    				// Subtracting each found count from the total ends the loop once all rows
    				// older than the first actualStart have been seen.
    				lastDBSize -= tmpSize;
    			}

    			//Update our position in time
 				actualStart = tryTime;
    		}

            // Fewer non-empty buckets than desiredRows means the whole history is needed,
            // signalled by 0.
            if (foundDesiredMegaIntervals < desiredRows) {
                tryTime = 0;
            }
        }

        return tryTime;
    }


    /**
     * With buildGatherTimes, returns one record per gather-time record in the range: the CallData
     * record with the same interval start, or a shared read-only placeholder from getFakeStats.
     * Both arrays are expected in descending start order, as the skip and match steps assume.
     * Example: gather starts 12:10, 12:05, 12:00 with CallData at 12:10 and 12:00 give CallData,
     * placeholder, CallData.
     */
    protected RDBBase[] prepareResults(RDBBase[] foundRecords, MegaInterval megaInterval, boolean useGatherTimes, long end, long start, int resultsLimit, boolean buildGatherTimes) throws APIException {
        if (!buildGatherTimes)
            return foundRecords;

        RecordSetID recordSetID = PersistenceMapperFactory.getGatherRecordSetID();
        // Without a gather-time record set there is nothing to align against.
        if (recordSetID == null)
            return foundRecords;

        // Reads every gather time in the range (limit -1) through the current mapper, passing end
        // and start in the order the caller supplied them; if none come back the input is returned
        // unchanged.
        RDBBase[] gatherTimeArray = PersistenceMapperFactory.current().getVecByTime(recordSetID, megaInterval, useGatherTimes, end, start, -1, false, false);
        if (!BaseUtil.isBlank(gatherTimeArray)) {
            RDBBase[] callDataArray = foundRecords;
            foundRecords = new RDBBase[gatherTimeArray.length];

            int callDataIndex = 0;

            // -1 marks that the CallData records are used up.
            long nextCTime = -1;
            long nextCTimeEnd = -1; // for conflict checking

            if (!BaseUtil.isBlank(callDataArray)) {
                RDBBase tmp = callDataArray[callDataIndex];
                nextCTime = tmp.fetchIntervalStart();
                nextCTimeEnd = tmp.fetchIntervalEnd();
            }

            for (int index = 0; index < gatherTimeArray.length; index++) {
                RDBBase gatherTime = gatherTimeArray[index];

                long startTime = gatherTime.fetchIntervalStart();
                long endTime = gatherTime.fetchIntervalEnd();

                // skip call data that has no gather time
                while ((nextCTime != -1) && (nextCTime > startTime)) {
                    if (++callDataIndex < callDataArray.length) {
                        RDBBase tmp = callDataArray[callDataIndex];
                        nextCTime = tmp.fetchIntervalStart();
                        nextCTimeEnd = tmp.fetchIntervalEnd();
                    } else {
                        nextCTime = -1;
                        nextCTimeEnd = -1;
                    }
                }

                // match times
                if ((nextCTime != -1) && (nextCTime == startTime)) {
                    // The assert only runs with assertions enabled; otherwise a mismatched end is
                    // accepted and the CallData record is still used.
                    assert (endTime == nextCTimeEnd) : "Gather and CallData interval end do not match";
                    foundRecords[index] = callDataArray[callDataIndex++];

                    // Skip further CallData records with the same start
                    long dupStart = startTime;
                    while (callDataIndex < callDataArray.length) {
                        if (callDataArray[callDataIndex].fetchIntervalStart() == dupStart)
                            callDataIndex++;
                        else
                            break;
                    }

                    if (callDataIndex < callDataArray.length) {
                        RDBBase source = callDataArray[callDataIndex];
                        nextCTime = source.fetchIntervalStart();
                        nextCTimeEnd = source.fetchIntervalEnd();
                    } else {
                        nextCTime = -1;
                        nextCTimeEnd = -1;
                    }
                }

                // No callData for this gather time -- need to create fake rdb
                else {
                    // The placeholder is shared and read-only, so anything that sums into it must
                    // copy it first, as SumWithSubqueries does.
                    foundRecords[index] = getFakeStats(startTime, endTime);
                }
            }
        }

        return foundRecords;
    }


    /**
     * Completeness can only be verified when looking for placeholders, the record set is CallData
     * and no positive limit cuts the result short; every other case gives false.
     */
    protected boolean verifyCompleteWithFake(boolean lookForFake, RecordSetID recordSetID, MegaInterval megaInterval, int resultsLimit) {
        boolean isComplete = lookForFake;
        if (isComplete) {
            boolean isCallData = recordSetID._getEntityClass() == itsCallDataClass;

            // Can't verify duplicates if I grab limited CallData records
            if ((resultsLimit > 0) || isCallData == false) {
                isComplete = false;
            }
        }

        return isComplete;
    }

    // -----------------------------------------------------------------------
    // Default interface implementations
    // -----------------------------------------------------------------------

    public long getLastDBSize(String iid, MegaInterval gatherMI, boolean getGatherTimes) throws APIException {
        return -1L; // return negative so we don't set small value
    }

    /**
     * Default stores nothing, so later getLastDBSize calls on this default still return -1.
     */
    public void setLastDBSize(String iid, MegaInterval gatherMI, boolean getGatherTimes, long size) throws APIException {
    }

    /**
     * Default 0 means no narrowing: read from the beginning.
     */
    public long getReasonableStart(String entityName, String instance, MegaInterval megaInterval, long endTime, int limit, boolean useGatherTimes, boolean isSummary) throws APIException {
        return 0L;
    }


    // -----------------------------------------------------------------------

	protected RDBBase[] mergeList(RDBBase[] resultsArray1,
			RDBBase[] resultsArray2) throws APIException {
		//Merge all the stats from this pass into our main list that we return
		final List<RDBBase> newResultsList = new ArrayList<RDBBase>();
		// Merges two arrays ordered by descending interval end; records with equal ends are
		// combined by adding rdb2's fields into rdb1, which changes rdb1 in place. Both arrays
		// must hold at least one element, since their first records are read before the loop.
		// Example: ends 30, 20 and 20, 10 give 30, the merged 20, then 10.
		int index1 = 0;
		int index2 = 0;
		RDBBase rdb1 = resultsArray1[index1];
		RDBBase rdb2 = resultsArray2[index2];
		TimeInterval range1 = rdb1.fetchInterval();
		TimeInterval range2 = rdb2.fetchInterval();
		// Once one array runs out the other's remaining records are appended; the stale rdb1 or
		// rdb2 left from the used-up side is never read again because the index checks come first.
		while(index1 < resultsArray1.length || index2 < resultsArray2.length){

			//Check for the end of the first array
			if(index1 == resultsArray1.length){

				//No more of array 1, just add 2
				while(index2 < resultsArray2.length){
					newResultsList.add(resultsArray2[index2++]);
				}

			}

			//Check for the end of the second array
			else if(index2 == resultsArray2.length){

				//No more of array 2, just add 1
				while(index1 < resultsArray1.length){
					newResultsList.add(resultsArray1[index1++]);
				}

			}

			else {

				//If the current two have the same endTime, than merge them
				if(range1.itsEnd == range2.itsEnd){

                    rdb1.addCustomRDBFields(rdb2);
					newResultsList.add(rdb1);

					//Replace the current with the next in this array
					index1++;
					if(index1 < resultsArray1.length){
						rdb1 = resultsArray1[index1];
						range1 = rdb1.fetchInterval();
					}

					//Replace the current with the next in this array
					index2++;
					if(index2 < resultsArray2.length){
						rdb2 = resultsArray2[index2];
						range2 = rdb2.fetchInterval();
					}

				}

				//If we have time1 ahead, then add that
				else if(range1.itsEnd > range2.itsEnd){

					newResultsList.add(rdb1);

					//Replace the current with the next in this array
					index1++;
					if(index1 < resultsArray1.length){
						rdb1 = resultsArray1[index1];
						range1 = rdb1.fetchInterval();
					}

				}

				//If we have time2 ahead, then add that
				else {

					newResultsList.add(rdb2);

					//Replace the current with the next in this array
					index2++;
					if(index2 < resultsArray2.length){
						rdb2 = resultsArray2[index2];
						range2 = rdb2.fetchInterval();
					}

				}

			}

		}
		return newResultsList.toArray(new RDBBase[newResultsList.size()]);
	}


    /**
     * Splits the range into blocks each read with the largest megaInterval that fits. start is
     * first raised to at least the last V6 gather end; if no block is found, the whole original
     * range becomes one gather-interval block, otherwise the last block is stretched to end.
     */
    protected List<SubQueryParams> GetSubQueries(long start, long end) {
        // Cap the start to something at a gather boundary.
        long cappedStart = Math.max(start, MegaInterval.getLastV6GatherEndTime());

        List<SubQueryParams> outSubQueries = new ArrayList<SubQueryParams>();
        // The profiler is stopped in finally so an exception during splitting does not leave it
        // running.
        itsSumQueryProfiler.start();
        try {
            GetSubQueries(outSubQueries, cappedStart, end);

            // If nothing was found use the gather interval for the whole range, otherwise extend the last block to the end
            int queryNum = BaseUtil.size(outSubQueries);
            if (queryNum == 0)
                outSubQueries.add(new SubQueryParams(start, end, MegaInterval.getGatherMegaInterval()));
            else
                outSubQueries.get(queryNum - 1).itsEnd = end;

            itsSumQueryProfiler.addLog(cappedStart, end, outSubQueries);
        } finally {
            itsSumQueryProfiler.stop();
        }

        return outSubQueries;
    }


    /**
     * Recursive split: getBiggestIntervalForTime fills limits with the block it chose, the part
     * before that block is split first, then the block is added, then the part after, so the list
     * ends in ascending time order. A null interval stops that branch and leaves its gap out.
     */
    protected void GetSubQueries(List<SubQueryParams> outSubQueries, long start, long end)
    {
        MegaInterval.Boundaries limits = new MegaInterval.Boundaries();

        MegaInterval smallestOverlappingMegaInterval = MegaInterval.getBiggestIntervalForTime(start, end, limits);
        if (smallestOverlappingMegaInterval == null)
            return;

        // still have range before the boundaries
        if (start < limits.itsStart)
            GetSubQueries(outSubQueries, start, limits.itsStart);


        // Add for current mi
        outSubQueries.add(new SubQueryParams(limits.itsStart, limits.itsEnd, smallestOverlappingMegaInterval));

        if (limits.itsEnd < end) {
            GetSubQueries(outSubQueries, limits.itsEnd, end);
        }
    }

    /**
     * Creates a fresh GatherTime or CallData record from the classes loaded in the static block.
     */
    public static RDBBase getRDBBaseInstance(boolean gatherTime) throws APIException {
        return BaseUtil.newInstance((Class<? extends RDBBase>) (gatherTime ? itsGatherTimeClass : itsCallDataClass));
    }

    /**
     * One block of a split range and the megaInterval used to read it; GetSubQueries may rewrite
     * itsEnd of the last block.
     */
    protected static class SubQueryParams {
        long itsStart;
        long itsEnd;
        MegaInterval itsMegaInterval;
        public SubQueryParams(long start, long end, MegaInterval megaInterval) {
            this.itsStart = start;
            this.itsEnd = end;
            this.itsMegaInterval = megaInterval;
        }
    }

    /**
     * Cache defaults: no profile and no cached result; when the current mapper uses these,
     * SumWithSubqueries treats the null from checkCache as a miss, and false from couldFitInCache
     * sends it to the list form of getVecByTime.
     */
    public ClockProfile getRecordSetCacheClockProfile() {
    	return null;
    }

    public RDBBase[] checkCache(RecordSetID inRecordSetID, MegaInterval inMegaInterval, long inEnd, long inStart, int inResultsLimit, boolean inUseGatherTimes) throws APIException {
    	return null;
    }

    public boolean couldFitInCache(String iid, MegaInterval inMegaInterval, long dateRange) {
    	return false;
    }

    /**
     * Persisting statistics and gather times and cleaning failed gathers do nothing by default.
     */
    public <G extends RDBBase, T extends RDBBase> void persistStatistics(StatisticPersistor<G, T> inStatisticPersistor, StatsCacheCollection<G, T> inStats) throws APIException {
    }

	public <G extends RDBBase, T extends RDBBase> void persistGatherTimes(
			StatisticPersistor<G, T> inStatisticPersistor,
			List<G> inGatherTimeList) throws APIException {		
	}

    public void cleanFailedGathers(long inAgeOfElementsInMillis, boolean inIsFiveMinuteGather) throws APIException {
    }

    /**
     * Key is the interval length in whole minutes times the end in whole minutes; a 5-minute
     * interval ending at minute 1000 gives 5000, and integer division drops any sub-minute part.
     */
    protected Long getFakeStatsKey(long inStart, long inEnd) {

        int intervalMins = (int)((inEnd - inStart) / 60000);
        long startMins = ((inEnd / 60000) * intervalMins);

        return (new Long(startMins));
    }

    /**
     * Returns a cached read-only empty record for the given interval.
     */
    public RDBBase getFakeStats(long inStart, long inEnd) throws APIException {

        RDBBase fStats = null;
        Long myKey = getFakeStatsKey(inStart, inEnd);
        fStats = (RDBBase)itsFakeStatsCache.get(myKey);

        // On a miss a new CallData record is built for the interval and made read-only, because
        // the same instance is handed out for every later request with this key.
        if (fStats == null) {
            fStats = (RDBBase)BaseUtil.newInstance(itsCallDataClass);
            fStats.updateInterval(inStart, inEnd);
            fStats.makeReadOnly(true);
            itsFakeStatsCache.put(myKey, fStats);
        }
        return fStats;
    }

    /**
     * Blank input gives EMPTY_ARRAY. A positive limit no larger than the array takes the first
     * limit records, or with inIsReverse the last limit records in reverse. Example: five records,
     * limit 3, reverse copies indices 2, 3, 4 to out 2, 1, 0. Otherwise the whole array is
     * reversed or returned as is.
     */
    public static RDBBase[] prepareArray(RDBBase[] inStats, boolean inIsReverse, int inResultsLimit) throws APIException {
        if (BaseUtil.isBlank(inStats)) {
            return EMPTY_ARRAY;
        } else if (inResultsLimit > 0 && inResultsLimit <= inStats.length) {
            RDBBase[] out = new RDBBase[inResultsLimit];

            int myOutIndex = 0;
            int myOutIncrement = 1;
            int myStatsStart = -1;
            int myStatsEnd = -1;

            if (inIsReverse) {
                myOutIndex = inResultsLimit - 1;
                myStatsStart = inStats.length - inResultsLimit;
                myStatsEnd = inStats.length;
                myOutIncrement = -1;
            } else {
                myStatsStart = 0;
                myStatsEnd = inResultsLimit;
            }
            for (int i = myStatsStart; i < myStatsEnd; ++i) {
                out[myOutIndex] = inStats[i];
                myOutIndex += myOutIncrement;
            }
            return out;
        } else if (inIsReverse) {
            // Arrays.asList is backed by inStats, so this reversal also reorders the caller's
            // array; the returned array is a copy.
            List<RDBBase> myStatList = Arrays.asList(inStats);
            Collections.reverse(myStatList);
            RDBBase[] outArray = myStatList.toArray(new RDBBase[myStatList.size()]);
            return outArray;
        } else {
            return inStats;
        }
    }

    /**
     * Sums every record found over the range into one record whose interval is then set to
     * inStart..inEnd, or returns null if nothing was found. Flow map record sets use a single
     * gather-interval block with the end capped at the last flow map gather start plus one second;
     * the others are split by GetSubQueries.
     */
    protected RDBBase SumWithSubqueries(List<RecordSetID> inRecordSetIDList, long inStart, long inEnd, boolean inUseGatherTimes, boolean inVerifyComplete) throws APIException {
        List<SubQueryParams> mySubqueries = new ArrayList<SubQueryParams>();
    	if (inRecordSetIDList.get(0)._getIsFlowMap()) {
    		// cap the end of the time interval at the last flow map gather
    		long lastFlowMapTime = MegaInterval.getLastFlowMapGatherStartTime() + 1000;
            inEnd = inEnd > lastFlowMapTime ? lastFlowMapTime : inEnd;
    		mySubqueries.add(new SubQueryParams(inStart, inEnd, MegaInterval.getGatherMegaInterval()));
    	} else
            mySubqueries = GetSubQueries(inStart, inEnd);

        // Go through all of the different sub queries to handle all of the time periods that we need.

        RDBBase[] myRDBBaseList = null;
        RDBBase mySum = null;
        int myRecordSetIDSize = BaseUtil.size(inRecordSetIDList);


        for (int i = 0; i < mySubqueries.size(); ++i) {
            SubQueryParams mySubQuery = mySubqueries.get(i);
            MegaInterval myMi = mySubQuery.itsMegaInterval;
            myRDBBaseList = null;

            // Check if we have it in the cache first
            if (myRecordSetIDSize == 1)
                myRDBBaseList = PersistenceMapperFactory.current().checkCache(inRecordSetIDList.get(0), myMi, mySubQuery.itsEnd, mySubQuery.itsStart, 0, inUseGatherTimes);

            if (myRDBBaseList == null) {
                // Check if it's a single megaInterval req
                if ((myRecordSetIDSize == 1) &&
                        PersistenceMapperFactory.current().couldFitInCache(inRecordSetIDList.get(0).getRDBKey(), mySubQuery.itsMegaInterval, mySubQuery.itsStart))
                    myRDBBaseList = PersistenceMapperFactory.current().getVecByTime(inRecordSetIDList.get(0), mySubQuery.itsMegaInterval, false, mySubQuery.itsEnd, mySubQuery.itsStart, 0, false, false, inVerifyComplete);
                else
                    myRDBBaseList = getVecByTime(inRecordSetIDList, mySubQuery.itsMegaInterval, true, mySubQuery.itsEnd, mySubQuery.itsStart, 0, false, false, inVerifyComplete);
            }

            if (!BaseUtil.isBlank(myRDBBaseList)) {
                if (mySum == null) {
                    // A read-only first record, such as a shared placeholder, is cloned so summing
                    // cannot alter it; otherwise the fetched record itself becomes the accumulator
                    // and is changed.
                    if (myRDBBaseList[0].fetchReadOnly())
                        mySum = Reflection.cloneObject(myRDBBaseList[0]);
                    else
                        mySum = myRDBBaseList[0];
                } else {
                    mySum.addCustomRDBFields(myRDBBaseList[0]);
                }
                for (int s=1; s<myRDBBaseList.length; s++) {
                    mySum.addCustomRDBFields(myRDBBaseList[s]);
                }
            }
        }
        if (mySum != null) {
            // The interval is reset to the possibly capped range, so for flow maps it ends at the
            // capped time.
            mySum.updateInterval(inStart, inEnd);
        }

        return mySum;
    }

    /**
     * Formats a range for logs; -1 reads as now for the end and beginning for the start, and the
     * short form puts the end first.
     */
    protected static String computeV8TimeRangeString(long start, long end, boolean useShortFormatter) {
    	String ret = null, startStr = null, endStr = null;

    	if(end == -1) {
            endStr = "now";
    	}else{
            // Locks the shared formatter because SimpleDateFormat keeps state between calls.
            synchronized (DATE_FORMATTER) {
                endStr = DATE_FORMATTER.format(new Timestamp(end));
            }
    	}
    	if(start == -1) {
    	    startStr = "beginning";
    	}else{
            synchronized (DATE_FORMATTER) {
                startStr = DATE_FORMATTER.format(new Timestamp(start));
            }
    	}

    	if(useShortFormatter){
    		ret = endStr + " to " + startStr;
    	}else{
    		ret = startStr + " to " + endStr;
    	}
        return ret;
	}

    protected static boolean isV8RDBKey(String inRDBKey)
    {
        // A key counts as V8 when it has a hyphen after the first character; a hyphen only at
        // index 0, or none, gives false.
        if (inRDBKey.indexOf('-') > 0)
            return true;
        else
            return false;
    }

    /**
     * Besides timing, keeps the latest subquery split for each start and end pair and prints them
     * with its report.
     */
    protected static class SumQueryClockProfiler extends ClockProfile
    {
        private Map<HashKey2, List<SubQueryParams>> itsLogs = new HashMap<HashKey2, List<SubQueryParams>>();

    	public SumQueryClockProfiler(String inName)
    	{
            super(inName);
    	}

        public void addLog(long inStart, long inEnd, List<SubQueryParams> inSubQueries)
        {
            // Nothing is kept while profiling is disabled; a repeated range replaces its earlier
            // entry.
            if (!enabled())
                return;
            synchronized(this)
            {
                HashKey2 myKey = new HashKey2(new Long(inStart), new Long(inEnd));
                itsLogs.put(myKey, inSubQueries);
            }
        }

        /**
         * Appends each logged range with its blocks and then starts a new map, so each report
         * shows only splits logged since the one before.
         */
        protected synchronized void message(StringBuilder inMessage)
        {
        	super.message(inMessage);


            for (Map.Entry<HashKey2, List<SubQueryParams>> entry : itsLogs.entrySet()) {
                HashKey2 key = entry.getKey();
                long start = (Long)key.getKey1();
                long end = (Long)key.getKey2();
                List<SubQueryParams> subqueries = entry.getValue();
                inMessage.append("\n\t").append(computeV8TimeRangeString(start, end, false));
                inMessage.append(" covered by:");
                for (int i = 0; i < subqueries.size(); i++) {
                    SubQueryParams mySubquery = subqueries.get(i);
                    inMessage.append("\n\t\t").append(mySubquery.itsMegaInterval.getKey()).append(":\t");
                    inMessage.append(computeV8TimeRangeString(mySubquery.itsStart, mySubquery.itsEnd, false));

                }
            }
            itsLogs = new HashMap<HashKey2, List<SubQueryParams>>();
        }
    }

    /**
     * The acquire defaults return no entry and the matching release defaults below do nothing.
     */
    public CachedPersistenceMapper.AllStatsCacheEntry acquireAllLGOCStats(long inStart, long inEnd, boolean inIsSummary) throws APIException {
    	return null;
    }

    public CachedPersistenceMapper.AllStatsCacheEntry acquireAllDMSDStats(long inStart, long inEnd, boolean inIsSummary) throws APIException {
    	return null;
    }

    public void releaseAllLGOCStats(CachedPersistenceMapper.AllStatsCacheEntry inEntry) {
    }

    public void releaseAllDMSDStats(CachedPersistenceMapper.AllStatsCacheEntry inEntry) {
    }

    /**
     * Default gives null rather than a true or false answer about activity.
     */
    public Boolean detectAllLGOCStatsActivity(long inStart, long inEnd, String inId) {
    	return null;
    }

	/**
	 * Export and import do nothing by default.
	 */
	public void exportStats(long inRangeStart, long inRangeEnd, String inId, PrintWriter inOut) throws APIException {		
	}

	public void importStats(StatsHistoryThread inHistoryThread) throws APIException {		
	}
}
