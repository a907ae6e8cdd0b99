/*
 * Declares persistence operations for time-ranged record data. It covers reading RDBBase arrays by
 * record set and millisecond window, sizing and bounding those reads, persisting statistics and
 * gather times, and cleaning failed gathers. It also covers checking and sizing caches, acquiring
 * and releasing shared statistics cache entries, and importing and exporting statistics.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.ClockProfile;
import com.ixderio.util.MegaInterval;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public interface IPersistenceMapper
{
    /**
     * The simplest getVecByTime overload: one record set, a start and end time in milliseconds,
     * and a row cap. The others add an interval, a duration flag and end-handling flags, and the
     * last takes a list of record sets.
     */
    public RDBBase[] getVecByTime(RecordSetID recordSetID, long startTimeMS, long endTimeMS, int maxRows)
        throws APIException;

    public RDBBase[] getVecByTime(RecordSetID recordSetID, MegaInterval gatherInterval, boolean isDuration, long startTimeMS,
        long endTimeMS, int maxRows)
        throws APIException;

    public RDBBase[] getVecByTime(RecordSetID sortedVec, MegaInterval aggInterval, boolean isDurationRetriever, long startMS, long endMS, int maxRows, boolean adjustEnd, boolean keepInBounds)
        throws APIException;
    public RDBBase[] getVecByTime(RecordSetID recSetID, MegaInterval interval, boolean intervalIsDuration, long startMS, long endMS, int maxRows, boolean adjustEnd, boolean minOne, boolean forCache)
    	throws APIException;
    
    public RDBBase[] getVecByTime(List<RecordSetID> sortedVecs, MegaInterval gatherInterval, boolean isDuration, long startTimeMS,
        long endTimeMS, int maxRows, boolean quietEnd, boolean funcForCaller, boolean isForCache)
        throws APIException;
    
    /**
     * keySetID and pendingKeySetID are boxed Longs, so either may be passed as null.
     */
    public long getVecSize(String intersectTable, String forColumn, MegaInterval aggInterval, Long keySetID, Long pendingKeySetID, boolean separateKeys, boolean quickAndDirty)
        throws APIException;
    
    public boolean supportsLimit()
        throws APIException;
    
    /**
     * getLastDBSize and setLastDBSize take the same key of column, interval and separateKeys, so a
     * size stored through one can be read back through the other.
     */
    public long getLastDBSize(String forColumn, MegaInterval megaInterval, boolean separateKeys)
        throws APIException; 

    public void setLastDBSize(String forColumn, MegaInterval megaInterval, boolean separateKeys, long size)
        throws APIException;

    public long getReasonableStart(String forColumn, String tableName, MegaInterval megaInterval, long endMS, int maxRows, boolean separateKeys, boolean quietEnd)
        throws APIException;
    
    /**
     * The same G and T type parameters tie the persistor to the pending cache collection, so both
     * must agree on their record types.
     */
    public <G extends RDBBase, T extends RDBBase> void persistStatistics(StatisticPersistor<G, T> pers, StatsCacheCollection<G, T> pending) throws APIException;

    public <G extends RDBBase, T extends RDBBase> void persistGatherTimes(StatisticPersistor<G, T> pers, List<G> gatherTimes)
        throws APIException;
    
    public void cleanFailedGathers(long theTimeToClean, boolean vecOnly)
        throws APIException;
    

    public ClockProfile getRecordSetCacheClockProfile();
    
    public RDBBase[] checkCache(RecordSetID ids, MegaInterval megaInterval,
		 long availableThrough, long requestEnd, int maxRows, boolean logMess)
		 throws APIException;
	
    public boolean couldFitInCache(String cacheName, MegaInterval megaInterval, long availRows);

    public TimeInterval getLastGatherTime(MegaInterval aggInterval, boolean separateKeys)
        throws APIException;

    public TimeInterval getMinVecTime(String column, String tableName, MegaInterval intervalType, boolean separateKeys)
        throws APIException;

    public Date getMaxStartTime(RecordSetID rsID, MegaInterval megaInterval, long currentTime, long paddingMS, ClockProfile.Cache forCache)
        throws APIException;

    public long adjustStart(long startMS);

    public long adjustEnd(long endMS);

	/**
	 * Each acquire method returns an AllStatsCacheEntry, the type its matching release method
	 * takes back.
	 */
	public CachedPersistenceMapper.AllStatsCacheEntry acquireAllLGOCStats(long startMS, long endMS, boolean saveInt)
		throws APIException;

	public CachedPersistenceMapper.AllStatsCacheEntry acquireAllDMSDStats(long startMS, long endMS, boolean separateKeys)
		throws APIException;

	public void releaseAllLGOCStats(CachedPersistenceMapper.AllStatsCacheEntry forStats);

	public void releaseAllDMSDStats(CachedPersistenceMapper.AllStatsCacheEntry fetchForTimer);

	/**
	 * The result is a boxed Boolean, so it may be null as well as true or false.
	 */
	public Boolean detectAllLGOCStatsActivity(long startMS, long endMS, String lguid);

	public void importStats(StatsHistoryThread intake) throws APIException;

	/**
	 * Statistics between startMS and endMS for the given lguid are written as text to the supplied
	 * PrintWriter.
	 */
	public void exportStats(long startMS, long endMS, String lguid, PrintWriter outStream) throws APIException;
}
