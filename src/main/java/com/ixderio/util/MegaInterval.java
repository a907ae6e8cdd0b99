package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.PersistenceMapperFactory;
import com.ixderio.config.RecordSetID;
import com.ixderio.config.TimeInterval;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * An interval for grouping into mega buckets
 */
public class MegaInterval
{
    public final static String GATHER_KEY = "Gather";
    public final static String HOUR_KEY = "Hour";
    public final static String DAY_KEY = "Day";
    public final static String WEEK_KEY = "Week";
    public final static String MONTH_KEY = "Month";
    public final static String QUARTER_KEY = "Quarter";
    public final static String YEAR_KEY = "Year";

    /**
     * V6 table names
     */
    public final static String PRE_V8_GATHER_TABLE_NAME = "gathertime_vec";
    public final static String PRE_V8_LGOC_UP_TABLE_NAME = "lgoc_up_vec";
    public final static String PRE_V8_LGOC_DOWN_TABLE_NAME = "lgoc_down_vec";
    public final static String PRE_V8_LGOC_DEF_TABLE_NAME = "lgopcall";
    public final static String PRE_V8_SUBN_UP_TABLE_NAME = "subn_up_vec";
    public final static String PRE_V8_SUBN_DOWN_TABLE_NAME = "subn_down_vec";
    public final static String PRE_V8_SUBN_DEF_TABLE_NAME = "lgsubnode";
    public final static String PRE_V8_DMSD_TABLE_NAME = "dmsd_vec";
    public final static String PRE_V8_DMSD_DEF_TABLE_NAME = "dmsd";

    /*
     * V8 tables names
     */
    public final static String V8_GATHER_TABLE_NAME = "act_gather";
    public final static String V8_LGOC_TABLE_NAME = "act_lgoc_stats";
    public final static String V8_SUBN_TABLE_NAME = "act_subn_stats";
    public final static String V8_DMSD_TABLE_NAME = "act_dmsd_stats";

    /**
     * A representation of the boundaries of the interval
     */
    public static class Boundaries
    {
        public long itsStart;
        public long itsEnd;
        public Boundaries()
        {
        }

        public Boundaries(long start, long end)
        {
            itsStart = start;
            itsEnd = end;
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////////////////

    /**
     * Map of the {@link MegaInterval}s indexed by the keys GATHER_KEY,
     * HOUR_KEY, etc.
     */
    protected static HashMap<String, MegaInterval> itsMegaIntervalsMap = new HashMap<String, MegaInterval>();
    /**
     * Array of the {@link MegaInterval}s in ascending order of their
     * duration
     */
    protected static MegaInterval[] itsMegaIntervalsArray;
    /**
     * The Gather mega interval
     */
    protected static MegaInterval itsGather;
    /**
     * The biggest MegaInterval for this object. At present, this is Year
     */
    protected static MegaInterval itsBiggestInterval;
    /**
     * The first day of the week for the weekly roll
     */
    protected static Integer itsDayOfTheWeek;
    /**
     * The TimeZone. This is set to the default TimeZone, but can be
     * set using the {@link #setRollZone(String)} method.
     */
    protected static TimeZone itsTimeZone;
    /**
     * Last V6 gathered time.
     */
    protected static long itsLastV6GatherTime = 0;
    /**
     * End time of the gather recordset currently being written
     */
    protected static long itsCurrentGatherEndTime = 0;
    private static long itsLastFlowMapGatherStartTime = 0;
    /**
     * The key for this mega interval
     */
    protected String itsKey;
    /**
     * The rollup type, eg g/h/d
     */
    protected String itsRollupType;
    /**
     * The suffix for the stats table names
     */
    protected String itsStatsTableNameSuffix;
    /**
     * The unit by which the increment is measured, will be one of
     * MINUTE, HOUR, DATE, WEEK_OF_MONTH, MONTH, YEAR
     */
    protected int itsIncrementUnit;
    /**
     * The amount in which to increment the date
     */
    protected int itsIncrementAmount;
    /**
     * Increment amount in milliseconds. Used only by Gather and Hour.
     * Zero otherwise.
     */
    protected long itsIncrementMillis;
    /**
     * The MegaInterval on which this is based
     */
    protected MegaInterval itsRollupBaseInterval;
    /**
     * The MegaInterval that is superceeded by this. Null if there isn't
     * one.
     */
    protected MegaInterval itsSmallerInterval;
    /**
     * The MegaInterval that supercedes this. Null if there isn't one
     */
    protected MegaInterval itsBiggerInterval;
    /**
     * The MegaIntervals that are dependent on this one.
     */
    protected List<MegaInterval> itsDependent = new ArrayList<MegaInterval>();
    /**
     * The month  of the start of the interval. Identifies the quarter.
     */
    protected Integer itsStartMonth;
    /**
     * The day of the start of the interval. Identifies the week
     * and the month.
     */
    protected Integer itsStartDay;
    /**
     * The hour  of the start of the interval. Identifies the day.
     */
    protected Integer itsStartHour;
    /**
     * The minute of the start of the interval. Identifies the hour.
     */
    protected Integer itsStartMinute;
    /**
     * The seconds of the start of the interval. Identifies the minute.
     */
    protected Integer itsStartSecond;
    /**
     * The start time of the first data in this category
     */
    protected long itsFirstStartTime;
    /**
     * The end time of the first data in this category
     */
    protected long itsFirstEndTime;
    /**
     * The start time of the last data in this category
     */
    protected long itsLastStartTime;
    /**
     * The end time of the last data in this category
     */
    protected long itsLastEndTime;
    // Keys of the related intervals, resolved in LinkIntervals()
    private String itsRollupBaseIntervalPk;
    private String itsSmallerIntervalPk;
    private String itsBiggerIntervalPk;
    private static MegaIntervalClockProfiler itsMegaIntervalCP = new MegaIntervalClockProfiler("First and Last mega interval buckets");

    static
    {
        Integer i0 = new Integer(0);
        Integer i1 = new Integer(1);
        MegaInterval hourly;
        MegaInterval daily;
        MegaInterval monthly;
        MegaInterval quarterly;
        MegaInterval week;
        MegaInterval yearly;
        try
        {
            // Registration order does not matter, but every key named as a base, smaller or bigger
            // interval must be in the map before LinkIntervals runs, or that link stays null.
            itsGather = new MegaInterval(GATHER_KEY, "g", "minute", 5,
                null, null, HOUR_KEY, null, null, null, i0, i0);
            itsMegaIntervalsMap.put(GATHER_KEY, itsGather);
            hourly = new MegaInterval(HOUR_KEY, "h", "hour", 1,
                GATHER_KEY, GATHER_KEY, DAY_KEY, null, null, null, i0, i0);
            itsMegaIntervalsMap.put(HOUR_KEY, hourly);
            daily = new MegaInterval(DAY_KEY, "d", "day", 1,
                HOUR_KEY, HOUR_KEY, MONTH_KEY, null, null, i0, i0, i0);
            itsMegaIntervalsMap.put(DAY_KEY, daily);
            // Week rolls up from Day but has no smaller or bigger interval, so it stays outside
            // the Gather to Year chain.
            week = new MegaInterval(WEEK_KEY, "w", "week", 1,
                DAY_KEY, null, null, null, null, i0, i0, i0);
            itsMegaIntervalsMap.put(WEEK_KEY, week);
            monthly = new MegaInterval(MONTH_KEY, "m", "month", 1,
                DAY_KEY, DAY_KEY, QUARTER_KEY, null, i1, i0, i0, i0);
            itsMegaIntervalsMap.put(MONTH_KEY, monthly);
            quarterly = new MegaInterval(QUARTER_KEY, "q", "month", 3,
                MONTH_KEY, MONTH_KEY, YEAR_KEY, i0, i1, i0, i0, i0);
            itsMegaIntervalsMap.put(QUARTER_KEY, quarterly);
            yearly = new MegaInterval(YEAR_KEY, "y", "year", 1,
                QUARTER_KEY, QUARTER_KEY, null, i0, i1, i0, i0, i0);
            itsMegaIntervalsMap.put(YEAR_KEY, yearly);
            itsBiggestInterval = yearly;
            LinkIntervals();
        }
        catch (Exception e)
        {
            Log.log(ApplicationMessages.INTERNAL_ERROR,
                new Object[]{"MegaInterval initialization failed: "}, e);
            // The intervals are unusable, so drop the map
            itsMegaIntervalsMap = null;
        }
    }

    /**
     * Create a MegaInterval object
     *
     * @param key - the key, eg "Month"
     * @param rt - the rollup type, eg "g"/"h"/"d"
     * @param incUnit - the increment unit
     * @param incAmount - the increment amount
     * @param rollupBaseKey - the rollup base interval key
     * @param smallerKey - the smaller interval key
     * @param biggerKey - the bigger interval key
     * @param startMonth - the starting month
     * @param startDay - the starting day
     * @param startHour - the starting hour
     * @param startMinute - the starting minute
     * @param startSecond - the starting second
     */
    private MegaInterval(String key, String rt, String incUnit, int incAmount,
                         String rollupBaseKey,
                         String smallerKey, String biggerKey,
                         Integer startMonth, Integer startDay,
                         Integer startHour, Integer startMinute, Integer startSecond)
        throws Exception
    {
        itsKey = key;
        itsRollupType = rt;
        // Gather and Hour tables carry their own suffix. All longer intervals share the "o"
        // tables.
        if (itsRollupType.equals("g") || itsRollupType.equals("h"))
            itsStatsTableNameSuffix = itsRollupType;
        else
            itsStatsTableNameSuffix = "o";
        if (incUnit.equalsIgnoreCase("minute"))
        {
            itsIncrementUnit = Calendar.MINUTE;
            // Only the minute and hour units get a fixed length. Gather's 5 minutes gives 300000
            // ms. Zero here selects calendar arithmetic everywhere else in this class.
            itsIncrementMillis = 60000 * incAmount;
        }
        else if (incUnit.equalsIgnoreCase("hour"))
        {
            itsIncrementUnit = Calendar.HOUR;
            itsIncrementMillis = 3600000 * incAmount;
        }
        else if (incUnit.equalsIgnoreCase("day"))
            itsIncrementUnit = Calendar.DATE;
        else if (incUnit.equalsIgnoreCase("week"))
            itsIncrementUnit = Calendar.WEEK_OF_MONTH;
        else if (incUnit.equalsIgnoreCase("month"))
            itsIncrementUnit = Calendar.MONTH;
        else
        if (incUnit.equalsIgnoreCase("year"))
            itsIncrementUnit = Calendar.YEAR;
        else
            throw new Exception("Unexpected increment unit: " + incUnit);
        itsIncrementAmount = incAmount;
        itsRollupBaseIntervalPk = rollupBaseKey;
        itsSmallerIntervalPk = smallerKey;
        itsBiggerIntervalPk = biggerKey;
        itsStartMonth = startMonth;
        itsStartDay = startDay;
        itsStartHour = startHour;
        itsStartMinute = startMinute;
        itsStartSecond = startSecond;
    }

    /**
     * Get the MegaInterval key
     *
     * @return the key
     */
    public String getKey()
    {
        return itsKey;
    }

    /**
     * Get the MegaInterval rollup type
     *
     * @return the rollup type
     */
    public String getRollupType()
    {
        return itsRollupType;
    }

    /**
     * Get the stats table name
     *
     * @param lgocTable the name of the lgoc table
     * @return the table name
     */
    public String getStatsTableName(String lgocTable, boolean isFinal)
    {
        StringBuffer result = new StringBuffer(20);
        // if the table is an LGOC table return V8 LGOC table name
        if (lgocTable.equals(PRE_V8_LGOC_DOWN_TABLE_NAME)
            || lgocTable.equals(PRE_V8_LGOC_UP_TABLE_NAME)
            || lgocTable.equals(PRE_V8_LGOC_DEF_TABLE_NAME)
            || lgocTable.equals(V8_LGOC_TABLE_NAME))
        {
            result.append(V8_LGOC_TABLE_NAME);
        }
        else if (lgocTable.equals(PRE_V8_SUBN_DOWN_TABLE_NAME)
            || lgocTable.equals(PRE_V8_SUBN_UP_TABLE_NAME)
            || lgocTable.equals(PRE_V8_SUBN_DEF_TABLE_NAME)
            || lgocTable.equals(V8_SUBN_TABLE_NAME))
        {
            result.append(V8_SUBN_TABLE_NAME);
        }
        else if (lgocTable.equals(PRE_V8_DMSD_TABLE_NAME)
            || lgocTable.equals(PRE_V8_DMSD_DEF_TABLE_NAME)
            || lgocTable.equals(V8_DMSD_TABLE_NAME))
        {
            result.append(V8_DMSD_TABLE_NAME);
        }
        else if (lgocTable.equals(PRE_V8_GATHER_TABLE_NAME)
            || lgocTable.equals(V8_GATHER_TABLE_NAME))
        {
            // Gather names come back without any interval suffix.
            return V8_GATHER_TABLE_NAME;
        }
        else
        {
            // Here the name is expected to already carry a two-character suffix. For example, for
            // the Month interval "act_lgoc_stats_h" becomes "act_lgoc_stats_o", or
            // "act_lgoc_stats_f" when isFinal is set.
            if (lgocTable.length() <= 2)
                return null;
            String baseName = lgocTable.substring(0, lgocTable.length() - 2);
            if (!(baseName.equals(V8_LGOC_TABLE_NAME)
                || baseName.equals(V8_SUBN_TABLE_NAME)
                || baseName.equals(V8_DMSD_TABLE_NAME)))
            {
                return null;
            }
            else
                result.append(baseName);
        }
        // A final table always uses "_f", whatever the interval.
        result.append("_").append(isFinal ? "f" : itsStatsTableNameSuffix);
        return result.toString();
    }

    public static boolean isLGOC(String tableName)
    {
        // Only the V6 up and down vector names match, ignoring case. The V6 definition table and
        // the V8 names do not.
        return tableName.equalsIgnoreCase(PRE_V8_LGOC_UP_TABLE_NAME)
            || tableName.equalsIgnoreCase(PRE_V8_LGOC_DOWN_TABLE_NAME);
    }

    public static boolean isDMSD(String tableName)
    {
        return tableName.equalsIgnoreCase(PRE_V8_DMSD_TABLE_NAME);
    }

    /**
     * Utility method to add the interval suffix to a V8 stats table name
     *
     * @param lgocTable the V8 table name
     * @param isFinal whether the final suffix is wanted
     * @return the suffixed name, or null if the table is not a V8 stats table
     */
    public String addV8Suffix(String lgocTable, boolean isFinal)
    {
        StringBuffer result = new StringBuffer(20);
        // only V8 stats tables get a suffix
        if (lgocTable.equals(V8_LGOC_TABLE_NAME)
            || lgocTable.equals(V8_SUBN_TABLE_NAME)
            || lgocTable.equals(V8_DMSD_TABLE_NAME))
        {
            result.append(lgocTable);
        }
        else
        {
            return null;
        }
        result.append("_").append(isFinal ? "f" : itsStatsTableNameSuffix);
        return result.toString();
    }

    /**
     * Get the MegaInterval with the specified key
     *
     * @param key - the key
     * @return the interval
     */
    public static MegaInterval getMegaInterval(String key)
    {
        return itsMegaIntervalsMap.get(key);
    }

    /**
     * Get the Gather interval
     *
     * @return the interval
     */
    public static MegaInterval getGatherMegaInterval()
    {
        return itsGather;
    }

    public static MegaInterval[] getMegaIntervalArray()
    {
        return itsMegaIntervalsArray;
    }

    /**
     * Get the gather interval in milliseconds. Only supported by
     * the gather interval.
     *
     * @return the interval in milliseconds
     */
    public static long getGatherInterval()
    {
        return itsGather.itsIncrementMillis;
    }

    /**
     * Set the gather interval in milliseconds. Only supported by
     * the gather interval.
     *
     * @param milliseconds the interval in milliseconds
     */
    public synchronized static void setGatherInterval(long milliseconds)
    {
        // The amount is kept in whole minutes. 300000 ms gives 5.
        itsGather.itsIncrementAmount = (int)milliseconds / 60000;
        itsGather.itsIncrementMillis = milliseconds;
    }

    /**
     * Return the day of the week for a weekly roll
     *
     * @return int - the day of week
     */
    protected static int getRollDayOfWeek()
    {
        // When unset, the roll day defaults to the first day of the week for the roll time zone's
        // default locale, and is then kept.
        if (itsDayOfTheWeek == null)
            itsDayOfTheWeek = new Integer(
                Calendar.getInstance(
                    MegaInterval.getTimeZone()).
                    getFirstDayOfWeek());
        return itsDayOfTheWeek;
    }

    /**
     * Set the day of the  week for a weekly roll
     *
     * @param dayOfWeek - the day of the week
     */
    public static void setRollDayOfWeek(Integer dayOfWeek)
    {
        if (dayOfWeek == null)
            dayOfWeek = new Integer(
                Calendar.getInstance(
                    MegaInterval.getTimeZone()).
                    getFirstDayOfWeek());
        itsDayOfTheWeek = dayOfWeek;
    }

    /**
     * Get the {@link TimeZone} for this object
     *
     * @return the TimeZone
     */
    protected static TimeZone getTimeZone()
    {
        if (itsTimeZone == null)
            itsTimeZone = TimeZone.getDefault();
        return itsTimeZone;
    }

    /**
     * Set the time zone for this object
     *
     * @param id -  the id or GMT offset for the required TimeZone
     */
    public static void setRollZone(String id)
    {
        // Null resets to the JVM default. An unrecognised ID yields GMT from TimeZone.getTimeZone
        // rather than an error.
        if (id != null)
            itsTimeZone = TimeZone.getTimeZone(id);
        else
            itsTimeZone = TimeZone.getDefault();
    }

    /**
     * Create the interrelationships between the mega intervals. Called from the
     * static initializer.
     */
    private static void LinkIntervals()
    {
        // Create an array of the mega intervals in order of ascending duration.
        Map treeMap = new TreeMap();
        long now = System.currentTimeMillis();
        for (Iterator i = itsMegaIntervalsMap.values().iterator(); i.hasNext();)
        {
            MegaInterval mi = (MegaInterval)i.next();
            Boundaries b = mi.getBoundaries(now);
            assert (b != null): "Didn't expect a null boundaries for mega " + mi.getKey();
            long duration = b.itsEnd - b.itsStart;
            treeMap.put(new Long(duration), mi);
        }
        itsMegaIntervalsArray = (MegaInterval[])treeMap.values().toArray(new MegaInterval[itsMegaIntervalsMap.size()]);
        for (int i = 0; i < itsMegaIntervalsArray.length; i++)
        {
            MegaInterval mi = itsMegaIntervalsArray[i];
            String pk = mi.itsSmallerIntervalPk;
            if (pk != null)
            {
                mi.itsSmallerInterval = itsMegaIntervalsMap.get(pk);
            }
            pk = mi.itsBiggerIntervalPk;
            if (pk != null)
            {
                mi.itsBiggerInterval = itsMegaIntervalsMap.get(pk);
            }
            pk = mi.itsRollupBaseIntervalPk;
            if (pk != null)
            {
                mi.itsRollupBaseInterval = itsMegaIntervalsMap.get(pk);
            }
            // Dependents are the longer intervals whose rollup base is this one, compared ignoring
            // case. Day, for example, gets both Week and Month.
            for (int j = i + 1; j < itsMegaIntervalsArray.length; j++)
            {
                MegaInterval jmi = itsMegaIntervalsArray[j];
                pk = jmi.itsRollupBaseIntervalPk;
                if (pk != null)
                {
                    if (pk.equalsIgnoreCase(mi.itsKey))
                        mi.itsDependent.add(jmi);
                }
            }
        }
    }

    /**
     * Get the {@link MegaInterval} that this one supercedes
     *
     * @return the smaller interval, null if there isn't one
     */
    public MegaInterval getSmallerInterval()
    {
        return itsSmallerInterval;
    }

    /**
     * Get the {@link MegaInterval} that superceds this one
     *
     * @return the bigger interval, null if there isn't one
     */
    public MegaInterval getBiggerInterval()
    {
        return itsBiggerInterval;
    }

    /**
     * Get the {@link MegaInterval} that is the base for this
     * one.
     *
     * @return the base interval
     */
    public MegaInterval getRollupBaseInterval()
    {
        return itsRollupBaseInterval;
    }

    /**
     * Get the {@link MegaInterval}s that use this one as their rollup base.
     * The result may be empty but is never null.
     */
    public MegaInterval[] getDependents()
    {
        // A new array is returned each call, so changing it does not alter the dependents list.
        return itsDependent.toArray(new MegaInterval[0]);
    }

    /**
     * Get the boundaries of the interval. The boundaries may actually
     * spread over more than one rollup base interval
     *
     * @param when - the local time for which the boundaries are requested
     * @return the boundaries
     */
    public Boundaries getBoundaries(long when)
    {
        Boundaries result = new Boundaries();
        Calendar start = getStartTime(when);
        result.itsStart = start.getTimeInMillis();
        // The end is one increment after the start, computed the same way increment() steps
        // buckets, so adjacent buckets share a boundary.
        if (itsIncrementMillis != 0)
            result.itsEnd = increment(result.itsStart, 1);
        else
            result.itsEnd = increment(start, 1).getTimeInMillis();
        return result;
    }

    public Calendar getEndTime(long when)
    {
        return getEnd(getStartTime(when));
    }

    /**
     * Get the start time of the time bucket that the specified time
     * will be written into.
     *
     * @param when the standard local time for the bucket
     * @return through a Calendar the start time in GMT, but adjusted so
     *  that the 'clock values read like local time. For example, a day
     *  interval goes from midnight to midnight.
     */
    public Calendar getStartTime(long when)
    {
        Calendar timeZoneNow = Calendar.getInstance(MegaInterval.getTimeZone());
        timeZoneNow.setTimeInMillis(when);
        timeZoneNow.set(Calendar.MILLISECOND, 0);
        int year = timeZoneNow.get(Calendar.YEAR);
        int month = timeZoneNow.get(Calendar.MONTH);
        int day = timeZoneNow.get(Calendar.DAY_OF_MONTH);
        // Calendar.HOUR runs 0 to 11, so PM adds 12 to give the 0 to 23 hour that set() expects.
        int hour = timeZoneNow.get(Calendar.HOUR);
        if (timeZoneNow.get(Calendar.AM_PM) == Calendar.PM)
            hour += 12;
        int minute = timeZoneNow.get(Calendar.MINUTE);
        int second = timeZoneNow.get(Calendar.SECOND);
        // Set the values according to the configuration parameters if set.
        // For example, for an hourly interval the minute and second
        // are fixed to zero.
        if (itsStartMonth != null)
            month = itsStartMonth.intValue();
        if (itsStartDay != null)
        {
            day = itsStartDay.intValue();
            // A zero start day is treated as day 1, because DAY_OF_MONTH counts from 1.
            if (day == 0)
                day = 1;
        }
        if (itsStartHour != null)
            hour = itsStartHour.intValue();
        if (itsStartMinute != null)
            minute = itsStartMinute.intValue();
        if (itsStartSecond != null)
            second = itsStartSecond.intValue();
        Calendar result = Calendar.getInstance(MegaInterval.getTimeZone());
        result.set(year, month, day, hour, minute, second);
        result.set(Calendar.MILLISECOND, 0);
        // Setting DAY_OF_WEEK moves the date to the roll day within the same calendar week, which
        // may fall before or after when; the loops below correct for either case.
        if (itsKey.equals(WEEK_KEY))
            result.set(Calendar.DAY_OF_WEEK, getRollDayOfWeek());
        // Try and get to the correct increment
        Calendar resultEnd = getEnd(result);
        // The two loops keep start <= when < end. If the template start is later than when, step
        // back whole increments; otherwise step forward until the bucket's end passes when. For
        // example, a 5 minute gather at 10:07:30 starts from the template 10:00:00 and steps
        // forward to the bucket 10:05:00 to 10:10:00.
        if (result.after(timeZoneNow))
        {
            while (result.after(timeZoneNow))
            {
                result = increment(result, -1);
                resultEnd = getEnd(result);
            }
        }
        else
        {
            while (!resultEnd.after(timeZoneNow))
            {
                result = increment(result, 1);
                resultEnd = getEnd(result);
            }
        }
        return result;
    }

    protected Calendar getEnd(Calendar start)
    {
        Calendar end = (Calendar)start.clone();
        end.add(itsIncrementUnit, itsIncrementAmount);
        return end;
    }

    /**
     * Increment a calendar by the interval for this object.
     *
     * @param start - the calendar value to increment
     * @param by - the number of increments
     * @return the calendar value
     */
    public Calendar increment(Calendar start, int by)
    {
        int sign = by >0 ? 1 : -1;
        Calendar result;
        // Gather and Hour step by fixed milliseconds, so an hour is always 3600000 ms even across
        // a daylight saving change. Day and longer intervals use calendar arithmetic, so a day can
        // be 23 or 25 hours and a month 28 to 31 days.
        if (itsIncrementMillis != 0)
        {
            result = Calendar.getInstance(MegaInterval.getTimeZone());
            result.setTimeInMillis(start.getTimeInMillis() + by * itsIncrementMillis);
            result.set(Calendar.MILLISECOND, 0);
        }
        else
        {
            result = (Calendar)start.clone();
            result.set(Calendar.MILLISECOND, 0);
            // Calendar units are added one increment at a time, |by| times. When by is zero the
            // loop does not run and a copy with milliseconds cleared is returned.
            int i = by;
            while (i != 0)
            {
                result.add(itsIncrementUnit, sign * itsIncrementAmount);
                i -= sign;
            }
        }
        return result;
    }

    /**
     * Increment the time in milliseconds
     *
     * @param start - the start time
     * @param by - the amount to increment by
     * @return the resulting incremented time
     */
    public long increment(long start, int by)
    {
        // For fixed length intervals it is all straight forward
        if (itsIncrementMillis != 0)
        {
            // The multiplication is done in long, so a large by keeps full precision.
            return start + by * itsIncrementMillis;
        }
        // Otherwise we have to deal with wide clock changes
        else
        {
            Calendar temp = Calendar.getInstance(MegaInterval.getTimeZone());
            temp.setTimeInMillis(start);
            temp.set(Calendar.MILLISECOND, 0);
            return increment(temp, by).getTimeInMillis();
        }
    }

    /**
     * Increment the boundaries by the interval for this object.
     *
     * @param boundaries - the boundaries to increment
     * @param by - the number of increments
     * @return the incremented boundaries object
     */
    public Boundaries increment(Boundaries boundaries, int by)
    {
        Boundaries result = new Boundaries();
        result.itsStart = increment(boundaries.itsStart, by);
        // The end is recomputed from the new start rather than shifted, so months and quarters of
        // different lengths get their true end.
        result.itsEnd = increment(result.itsStart, 1);
        return result;
    }
    
    //////////////////////////////////////////////////////////
    // Additional support around managing the interlock between gathers and megas
    //////////////////////////////////////////////////////////

    /**
     * Return the V6 last gather end time
     *
     * @return synchronized long
     */
    public static synchronized long getLastV6GatherEndTime()
    {
        return itsLastV6GatherTime;
    }

    /**
     * Set the V6 last gather end time.
     *
     * @param endTime
     */
    public static synchronized void setLastV6GatherEndTime(long endTime)
    {
        itsLastV6GatherTime = endTime;
    }

    /**
     * Return the start time of the last gather.
     *
     * @return long - the start time
     */
    public static long getLastGatherStartTime()
    {
        return itsGather.getLastStartTime();
    }

    /**
     * Get the current gather recordset end time. Zero means that there
     * is no recordset being written
     *
     * @return long - the end time
     */
    public static synchronized long getCurrentGatherEndTime()
    {
        return itsCurrentGatherEndTime;
    }

    /**
     * Set the current gather recordset end time. Zero means that there
     * is no recordset being written
     *
     * @param endTime
     */
    public static synchronized void setCurrentGatherEndTime(long endTime)
    {
        itsCurrentGatherEndTime = endTime;
    }

    /**
     * Get the last flow map gather recordset start time.
     */
    public static synchronized long getLastFlowMapGatherStartTime()
    {
        return itsLastFlowMapGatherStartTime;
    }

    /**
     * Set the last flow map gather recordset start time.
     */
    public static synchronized void setLastFlowMapGatherStartTime(long startTime)
    {
        itsLastFlowMapGatherStartTime = startTime;
    }

    /**
     * Return the end time of the last gather.
     *
     * @return long - the end time
     */
    public static long getLastGatherEndTime()
    {
        return itsGather.getLastEndTime();
    }

    /**
     * Set the time for the last gather
     *
     * @param gatherInterval - the time interval for the gather
     */
    public static void setLastGatherTime(TimeInterval gatherInterval)
    {
        // This locks the same monitor as the synchronized setters, so a reader holding that lock
        // sees the start and end of one gather, not a mix.
        synchronized (itsGather)
        {
            itsGather.setLastStartTime(gatherInterval.itsStart);
            itsGather.setLastEndTime(gatherInterval.itsEnd);
        }
    }

    /**
     * Get the last start time for this interval
     *
     * @return synchronized long
     */
    public synchronized long getLastStartTime()
    {
        return itsLastStartTime;
    }

    /**
     * Set the last start time for this interval
     *
     * @param startTime
     */
    public synchronized void setLastStartTime(long startTime)
    {
        itsLastStartTime = startTime;
    }

    /**
     * Get the last end time for this interval
     *
     * @return synchronized long
     */
    public synchronized long getLastEndTime()
    {
        return itsLastEndTime;
    }

    /**
     * Set the last end time for this interval
     *
     * @param endTime
     */
    public synchronized void setLastEndTime(long endTime)
    {
        itsLastEndTime = endTime;
    }

    /**
     * Get the first end time for this interval
     *
     * @return synchronized long
     */
    public synchronized long getFirstEndTime()
    {
        return itsFirstEndTime;
    }

    /**
     * Set the first end time for this interval
     *
     * @param endTime
     */
    public synchronized void setFirstEndTime(long endTime)
    {
        itsFirstEndTime = endTime;
    }

    /**
     * Get the first start time for this interval
     *
     * @return synchronized long
     */
    public synchronized long getFirstStartTime()
    {
        return itsFirstStartTime;
    }

    /**
     * Set the first start time for this interval
     *
     * @param startTime
     */
    public synchronized void setFirstStartTime(long startTime)
    {
        itsFirstStartTime = startTime;
    }

    /** 
     * Gets the largest mega interval that has data in the specified
     * time range. Intervals with a zero first end time are skipped.
     *
     * @param after - start of time range of interest
     * @param before - end of time range of interest
     * @param boundaries - receives the overlapping range that was found
     * @return the first mega interval that has data in the time range of
     * interest
     */
    public static MegaInterval getBiggestIntervalForTime(
        long after, long before, Boundaries boundaries)
    {
        // The walk goes from Year down the smaller-interval chain to Gather. Week has no smaller
        // or bigger link, so it is never chosen here.
        MegaInterval current = itsBiggestInterval;
        while (current != null)
        {
            // A zero first end time means no data has been recorded for this interval, as
            // saveGatherTimes only sets it from a found interval.
            if (current.getFirstEndTime() != 0)
            {
                long lastTime = current.getLastEndTime();
                // Look for overlap between the requested interval and the bucket
                Boundaries currentBoundaries = current.getBoundaries(after);
                // For gather, the currentBoundaries.itsStart will still be
                // the same after it. For big megas, it will be different
                // and we must use the end time of this one.
                long newAfter = after == currentBoundaries.itsStart ?
                    after : currentBoundaries.itsEnd;
                // Before is rounded down to the start of its bucket, which drops a partial bucket
                // at the end of the range.
                long newBefore = current.getStartTime(before).getTimeInMillis();
                // Clip the range to the data this interval is known to hold. An empty overlap
                // falls through to the next smaller interval.
                long m1 = Math.max(newAfter, current.getFirstStartTime());
                long m2 = Math.min(newBefore, current.getLastEndTime());
                if (m1 < m2)
                {
                    // The boundaries argument is written only when an interval is returned. On a
                    // null return it keeps its earlier contents.
                    boundaries.itsStart = m1;
                    boundaries.itsEnd = m2;
                    return current;
                }
            }
            current = current.getSmallerInterval();
        }
        return null;
    }

    /**
     * Get the start and end times from the database
     *
     * @throws APIException
     */
    public static void saveGatherTimes(boolean doMinTime) throws APIException
    {
        // Only need to do something if there is a gather running
        RecordSetID grsi = PersistenceMapperFactory.getGatherRecordSetID();
        // Without a gather record set, nothing is read and the stored times are left unchanged.
        if (grsi == null)
            return;
        TimeInterval gatherInterval = PersistenceMapperFactory.current().getLastGatherTime(getGatherMegaInterval(), false);
        if (gatherInterval != null)
            MegaInterval.setLastV6GatherEndTime(gatherInterval.itsEnd);
        // Now get all megas including gather mega interval and assign start/end time
        // ie TimeInterval.itsStart/End.
        MegaInterval[] megas = MegaInterval.getMegaIntervalArray();
        String gatherVecTable = grsi._getVecTableName();
        String gatherRDBKey = grsi.getRDBKey();
        // Every start must be matched by the stop in the finally block, even when a database call
        // throws.
        itsMegaIntervalCP.start();    // Stop at the finally
        try
        {
            for (int i = 0; i < megas.length; i++)
            {
                MegaInterval mega = megas[i];
                // The database reads run outside the lock on mega. Only the assignments are made
                // under it, so each first or last pair changes together.
                TimeInterval firstInterval = PersistenceMapperFactory.current().getMinVecTime(
                    gatherVecTable, gatherRDBKey, mega, false);
                TimeInterval lastInterval = null;
                if (doMinTime)
                    lastInterval = PersistenceMapperFactory.current().getLastGatherTime(mega, true);
                synchronized (mega)
                {
                    if (firstInterval != null)
                    {
                        mega.setFirstEndTime(firstInterval.itsEnd);
                        mega.setFirstStartTime(firstInterval.itsStart);
                        itsMegaIntervalCP.reportGatherTime(mega, firstInterval, true);
                    }
                    // Last times are refreshed only when doMinTime is set. A missing last interval
                    // resets them to zero.
                    if (doMinTime)
                    {
                        mega.setLastEndTime(lastInterval == null ? 0 : lastInterval.itsEnd);
                        mega.setLastStartTime(lastInterval == null ? 0 : lastInterval.itsStart);
                        itsMegaIntervalCP.reportGatherTime(mega, lastInterval, false);
                    }
                }
            }
        }
        finally
        {
            itsMegaIntervalCP.stop();
        }
    }

    /**
     * Utility method to return a MegaInterval if not null or the GatherMegaInterval
     *
     * @param mi
     * @return MegaInterval
     */
    public static MegaInterval prepareMegaInterval(MegaInterval mi)
    {
        // A null interval means Gather.
        return (mi == null) ? getGatherMegaInterval() : mi;
    }

    /**
     * Clock profiler for the MegaInterval object. Instances of this
     * will record the First and Last time for the mega interval
     */
    protected static class MegaIntervalClockProfiler extends ClockProfile
    {
        /**
         * Time for each mega - first time
         */
        private Map<String,TimeInterval> itsFirstTimes;
        /**
         * Time for each mega - last time
         */
        private Map<String,TimeInterval> itsLastTimes;
        /**
         * True when there is information to report
         */
        private boolean itIsInteresting;

        /**
         * Create the clock profile object
         *
         * @param profileName the name of the profile
         */
        public MegaIntervalClockProfiler(String profileName)
        {
            super(profileName);
            itsFirstTimes = new HashMap<String, TimeInterval>();
            itsLastTimes = new HashMap<String, TimeInterval>();
        }
        /**
         * Report a first or last time for the mega interval
         *
         * @param mega - the mega
         * @param time - the interval
         */
        public synchronized void reportGatherTime(MegaInterval mega, TimeInterval time, boolean isFirst)
        {
            // A null time is ignored, so an interval with no data keeps its earlier entry and
            // shows "Not set" until one is reported.
            if (time == null)
                return;
            Map<String,TimeInterval> map = isFirst ? itsFirstTimes : itsLastTimes;
            TimeInterval ti = map.get(mega.getKey());
            // The profile is marked interesting only when a first or last time is new or has
            // changed since it was last reported.
            if (ti == null || ti.itsStart != time.itsStart || ti.itsEnd != time.itsEnd)
                itIsInteresting = true;
            map.put(mega.getKey(), time);
        }
        protected synchronized boolean isInteresting()
        {
            return itIsInteresting;
        }
        protected synchronized void message(StringBuilder sb)
        {
            super.message(sb);
            MegaInterval[] megas = MegaInterval.getMegaIntervalArray();
            sb.append('\n');
            sb.append(BaseUtil.padWithChar("MegaInterval", ' ', 14));
            sb.append(BaseUtil.padWithChar("First bucket", ' ', 50));
            sb.append(BaseUtil.padWithChar("Last bucket", ' ', 50));
            sb.append('\n');
            sb.append(BaseUtil.padWithChar("------------", ' ', 14));
            sb.append(BaseUtil.padWithChar("------------------------------------------------", ' ', 50));
            sb.append(BaseUtil.padWithChar("------------------------------------------------", ' ', 50));
            for (int i = 0; i < megas.length; i++)
            {
                String key = megas[i].getKey();
                TimeInterval fti = itsFirstTimes.get(key);
                TimeInterval lti = itsLastTimes.get(key);
                String fs = fti == null ? "Not set" : fti.toString();
                String ls = lti == null ? "Not set" : lti.toString();
                sb.append('\n');
                sb.append(BaseUtil.padWithChar(key, ' ', 14));
                sb.append(BaseUtil.padWithChar(fs, ' ', 50));
                sb.append(BaseUtil.padWithChar(ls, ' ', 50));
            }
            // Reporting clears the flag, so the next message is produced only after another
            // change.
            itIsInteresting = false;
        }
    }
}
