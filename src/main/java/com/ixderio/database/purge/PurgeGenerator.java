package com.ixderio.database.purge;

import java.text.SimpleDateFormat;

/**
 * Purges old statistics. The last purge time of each rollup type is kept in the properties table
 * as "LastStatsPurgeTime.&lt;rollup type&gt;", written with {@link #DATE_FORMATTER}; the rollup
 * reads it back to start after the purged buckets.
 */
public class PurgeGenerator
{
    /**
     * Format of the purge times in the properties table. Shared, so every use locks it or parses
     * from one thread at a time.
     */
    public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
