package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.LGSSettings;
import com.ixderio.Log;
import com.ixderio.database.purge.PurgeGenerator;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.sql.statements.SqlSelectPropertyValue;
import com.ixderio.util.Job;
import com.ixderio.util.MegaInterval;

/*
 * Performs roll up for statistics data. Rollup never starts before the last
 * stats purge time recorded for the rollup type.
 */
public class RDBStatsRollupJob extends Job {


    /**
     * Time the rollup runs up to; the bucket that contains it is partial and is never rolled up.
     */
    private long itsEnd;


    public RDBStatsRollupJob(long theEnd) {
        itsEnd = theEnd;
    }


    /**
     * {@inheritDoc}
     * @see com.ixderio.util.Job#run()
     */
    @Override
    public void run() {
        try {
            // The setting is checked again per bucket and per dependent type, so switching it on
            // stops a long run part way.
            if (!LGSSettings.DISABLE_STATISTIC_ROLLUP.isTrue()) {
                MegaInterval.saveGatherTimes(true);
                // Hour is the root type; larger types are reached only through getDependents() in
                // doVecRollupUpTo.
                doVecRollupUpTo(itsEnd, MegaInterval.getMegaInterval("Hour"));
            }
        } catch (APIException e) {
            // Failures are logged and not rethrown.
            Log.log(e);
        }
    }


    /**
     * Returns 0 when no purge time is recorded. Otherwise it returns the start of the bucket after
     * the one holding the purge time minus 1 ms.
     */
    private long getPurgeRelatedThreshold(MegaInterval rollupType) throws APIException {
        long result = 0L;
        // Get LastStatsPurgeTime.rollupType from the database and use it to 
        // restrict the start of the rollup.
        final SqlSelectPropertyValue stmt = new SqlSelectPropertyValue("LastStatsPurgeTime." + rollupType.getRollupType());
        SqlConnectionPool.query("Server.DBConfig", stmt);

        final String lastPurgeTime = stmt.getResult();
        if (lastPurgeTime != null) {
            try {
                // The 1 ms makes a purge on a bucket boundary map to the bucket before it. Hourly
                // example: a purge at 10:00:00.000 becomes 09:59:59.999, then 09:00, then 10:00. A
                // purge at 10:30 becomes 10:00, then 11:00, so the partly purged hour is skipped.
                result = PurgeGenerator.DATE_FORMATTER.parse(lastPurgeTime).getTime() - 1;
                result = rollupType.getStartTime(result).getTimeInMillis();
                result = rollupType.increment(result, 1);
            } catch (Exception e) {
                // Purge time that can't be parsed: keep whatever threshold
                // was computed so far.
            }
        }
        return result;
    }

    /**
     * Roll up stats to the given {@code rollupType} (week, hour, etc)
     * into the interval that ends at {@code end}, that is, it rolls 
     * up the most recent interval that fully covers {@code end} into one
     * of type {@code rollupType}. {@code end} doesn't need to be a multiple of
     * {@code rollupType}.
     */
    private boolean doVecRollupUpTo(long end, final MegaInterval rollupType) {
        try {
            // Rollup from the most detailed data
            MegaInterval fromType = rollupType.getRollupBaseInterval();

            // Can't collect partial time periods.
            long endTime = rollupType.getStartTime(end).getTimeInMillis();
            
            long lastRollup = rollupType.getLastEndTime();
            final long purgeRelatedThreshold = getPurgeRelatedThreshold(rollupType);
            if (lastRollup == 0) {
                // If there is nothing to rollup from, then we're at the end.
                if (fromType.getLastEndTime() == 0) {
                    // Returning here also skips the dependent types on this run.
                    return true;
                }

                // If no rollup data exists, look in the actual vec data.
                final RecordSetID vecID = PersistenceMapperFactory.getGatherRecordSetID();
                final TimeInterval findmin = 
                    PersistenceMapperFactory.current().getMinVecTime(
                        vecID._getVecTableName(), vecID.getRDBKey(), 
                        fromType, false);
                // With no vec data, minTime 0 starts the rollup at the bucket that holds time 0.
                final long minTime = findmin == null ? 0 : findmin.itsStart;

                lastRollup = rollupType.getStartTime(minTime).getTimeInMillis();
            }

            long start = Math.max(lastRollup, purgeRelatedThreshold);
            // Rolls one bucket [start, next) per update. endTime is already cut back to a bucket
            // start, so the bucket holding end is left out.
            while (endTime > start) {
                if (LGSSettings.DISABLE_STATISTIC_ROLLUP.isTrue()) {
                    break;
                }
                
                long startOfNextBucket = rollupType.increment(start, 1);
                SqlConnectionPool.update(
                    "Server.DBConfigLongWaitTimeout",
                    new RDBMapper.SqlRollupAllVecStatement(fromType, rollupType, start, startOfNextBucket)
                );
                start = startOfNextBucket;
            }

        } catch (APIException e) {
            Log.log(e);
            // Dependent types are skipped after a failure. The callers shown ignore the result.
            return false;
        }

        //recurse for bigger MegaIntervals
        for (MegaInterval bigRollupType : rollupType.getDependents()) {
            if (LGSSettings.DISABLE_STATISTIC_ROLLUP.isTrue()) {
                break;
            }
            
            // Each dependent gets the same end and aligns it to its own bucket size. Its result is
            // ignored, so one failing type doesn't stop the others.
            doVecRollupUpTo(end, bigRollupType);
        }
        
        return true;
    }

}
