/*
 * Holds the event-log configuration as a BaseData entity stored under KEY_ID. It covers the level
 * and directory, the logging and Log4j switches, when log files are split and archived (by size or
 * by period), query limits and the largest message size. Every getter calls get() before reading
 * its field, and every setter wraps its assignment in preSet() and postSet(). subValidate gathers
 * rule violations into a list. createDefault builds a complete valid set, and finishConversion
 * fills a missing message limit once loading is done.
 */
package com.ixderio.eventlog;

import com.ixderio.APIException;
import com.ixderio.LogLevel;
import com.ixderio.catalog.EventlogMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;
import com.ixderio.config.Util;

import java.util.List;
import java.util.Map;

/**
*   All setting for event lgging are here.
*/
@SuppressWarnings("unchecked")
public class EventLogSettings
    extends BaseData
{
    //---------------------------------------------------------------------------
    // Static data
    //---------------------------------------------------------------------------
    
    // Fixed data.
    public static String KEY_ID = "EventLogSettings";
    /**
     * Default inactivity timeout used by createDefault; subValidate requires any set timeout to be
     * at least 60 seconds, so 300 passes.
     */
    public static int DEFAULT_QUERY_INACTIVITY_TIMEOUT_SEC = 300;
    /**
     * Default message limit in KB, applied by createDefault and by finishConversion when no value
     * was loaded.
     */
    public static int DEFAULT_MAX_MESSAGE_SIZE_KB = 256;
    /**
     * Serves both as the createDefault query count and as the fallback maxQueries returns for a
     * stored count of zero or less.
     */
    public static int DEFAULT_MAX_QUERY_SIZE = 50;

    private LogLevel itsLogLevel;
    private String itsDirectory;

    /**
     * Archiving by size; when this reads as zero, subValidate requires an archive period and unit
     * instead.
     */
    private Long itsArchiveSizeMB;
    private Integer itsArchivePeriod;
    private EventLogTimeUnit itsArchivePeriodUnit;

    /**
     * Splitting by size; zero switches splitting to period and unit, and a nonzero value must stay
     * below a nonzero archive size.
     */
    private Long itsSplitSizeMB ;
    private Integer itsSplitPeriod;
    private EventLogTimeUnit itsSplitPeriodUnit;

    private Boolean itsLoggingEnabled;

    private String itsLog4jSettings;
    private Boolean itsLog4jEnabled;

    /**
     * Optional; when present, validation demands 60 seconds or more.
     */
    private Integer itsInactivityQueryTimeoutSec;
    /**
     * Zero passes validation and means "use the default count", as resolved by maxQueries.
     */
    private Integer itsMaxQueries;
    private Integer itsMaxIndexingThreads;
    /**
     * Validation caps this at half the archive size and half the split size, each converted to KB.
     */
    private Integer itsMaxMessageSizeKB;

    //---------------------------------------------------------------------------
    // Methods
    //---------------------------------------------------------------------------

    public LogLevel getLogLevel() throws APIException
    {
        get();
        return itsLogLevel;
    }
    public void setLogLevel (LogLevel logLevel) throws APIException
    {
        preSet();
        itsLogLevel = logLevel;
        postSet();
    }

    public String getDirectory() throws APIException
    {
        get();
        return itsDirectory;
    }
    public void setDirectory (String directory) throws APIException
    {
        preSet();
        itsDirectory = directory;
        postSet();
    }

    public void setLoggingEnabled (Boolean isEnabled) throws APIException
    {
        preSet();
        itsLoggingEnabled = isEnabled;
        postSet();
    }
    public Boolean getLoggingEnabled() throws APIException
    {
        get();
        return itsLoggingEnabled;
    }

    public String getLog4jSettings() throws APIException
    {
        get();
        return itsLog4jSettings;
    }
    public void setLog4jSettings (String log4jSettings) throws APIException
    {
        preSet();
        itsLog4jSettings = log4jSettings;
        postSet();
    }

    public Boolean getLog4jEnabled() throws APIException
    {
        get();
        return itsLog4jEnabled;
    }
    public void setLog4jEnabled (Boolean isEnabled) throws APIException
    {
        preSet();
        itsLog4jEnabled = isEnabled;
        postSet();
    }

    public Long getArchiveSizeMB() throws APIException
    {
        get();
        return itsArchiveSizeMB;
    }
    public void setArchiveSizeMB (Long a) throws APIException
    {
        preSet();
        itsArchiveSizeMB = a;
        postSet();
    }

    public Integer getArchivePeriod() throws APIException
    {
        get();
        return itsArchivePeriod;
    }
    public void setArchivePeriod (Integer p) throws APIException
    {
        preSet();
        itsArchivePeriod = p;
        postSet();
    }
    public EventLogTimeUnit getArchivePeriodUnit() throws APIException
    {
        get();
        return itsArchivePeriodUnit;
    }
    public void setArchivePeriodUnit (EventLogTimeUnit unit) throws APIException
    {
        preSet();
        itsArchivePeriodUnit = unit;
        postSet();
    }

    public Long getSplitSizeMB() throws APIException
    {
        get();
        return itsSplitSizeMB;
    }
    public void setSplitSizeMB (Long s) throws APIException
    {
        preSet();
        itsSplitSizeMB = s;
        postSet();
    }

    public Integer getSplitPeriod() throws APIException
    {
        get();
        return itsSplitPeriod;
    }
    public void setSplitPeriodUnit (EventLogTimeUnit unit) throws APIException
    {
        preSet();
        itsSplitPeriodUnit = unit;
        postSet();
    }
    public EventLogTimeUnit getSplitPeriodUnit() throws APIException
    {
        get();
        return itsSplitPeriodUnit;
    }
    public void setSplitPeriod (Integer period) throws APIException
    {
        preSet();
        itsSplitPeriod = period;
        postSet();
    }

    public Integer getInactivityQueryTimeoutSec() throws APIException
    {
        get();
        return itsInactivityQueryTimeoutSec;
    }
    public void setInactivityQueryTimeoutSec (Integer timeoutSec) throws APIException
    {
        preSet();
        itsInactivityQueryTimeoutSec = timeoutSec;
        postSet();
    }

    public Integer getMaxQueries() throws APIException
    {
        get();
        return itsMaxQueries;
    }
    public void setMaxQueries (Integer n) throws APIException
    {
        preSet();
        itsMaxQueries = n;
        postSet();
    }

    /**
     * Resolves the query limit to apply: a stored 0 or negative count gives
     * DEFAULT_MAX_QUERY_SIZE, so 0 yields 50, while 8 stays 8; reading through getMaxQueries keeps
     * the get() call.
     */
    public int maxQueries() throws APIException
    {
        int n = intValue(getMaxQueries());
        if (n <= 0)
            n = DEFAULT_MAX_QUERY_SIZE;
        return n;
    }


    public Integer getMaxIndexingThreads() throws APIException
    {
        get();
        return itsMaxIndexingThreads;
    }
    public void setMaxIndexingThreads (Integer n) throws APIException
    {
        preSet();
        itsMaxIndexingThreads = n;
        postSet();
    }

    public Integer getMaxMessageSizeKB() throws APIException
    {
        get();
        return itsMaxMessageSizeKB;
    }
    public void setMaxMessageSizeKB (Integer n) throws APIException
    {
        preSet();
        itsMaxMessageSizeKB = n;
        postSet();
    }

    /**
     * Adds one APIException per broken rule to exceptions rather than throwing at the first, so
     * callers can report every problem together.
     */
    protected void subValidate (List<APIException> exceptions)
        throws APIException
    {
        Util.validateNotIsBlank (exceptions, this, "logLevel", itsLogLevel, false);
        Util.validateNotIsBlank (exceptions, this, "directory", itsDirectory, false);

        // The Log4j settings text is required only while Log4j is enabled.
        if (booleanValue (itsLog4jEnabled))
            Util.validateNotIsBlank (exceptions, this, "log4jSettings", itsLog4jSettings, false);
        
        // Size and period are alternatives for splitting: a zero split size requires a period of
        // at least 1 plus a unit, otherwise the size itself must be at least 1 MB.
        if (longValue (itsSplitSizeMB) == 0)
        {
            Util.validateInRange (exceptions, this, "splitPeriod", itsSplitPeriod, false,
                                  new Integer(1), new Integer(Integer.MAX_VALUE));
            Util.validateNotIsBlank (exceptions, this, "splitPeriodUnit", itsSplitPeriodUnit, false);

        }
        else
            Util.validateInRange (exceptions, this, "splitSizeMB", itsSplitSizeMB, false,
                                  new Long(1), new Long(Long.MAX_VALUE));

        // Archiving follows the same choice, either period with unit or a size of at least 1 MB.
        if (longValue (itsArchiveSizeMB) == 0)
        {
            Util.validateInRange (exceptions, this, "archivePeriod", itsArchivePeriod, false,
                                  new Integer(1), new Integer(Integer.MAX_VALUE));
            Util.validateNotIsBlank (exceptions, this, "archivePeriodUnit", itsArchivePeriodUnit, false);
        }
        else
        {
            Util.validateInRange (exceptions, this, "archiveSizeMB", itsArchiveSizeMB, false,
                                  new Long(1), new Long(Long.MAX_VALUE));
            // With both sizes set, files must split below the archive size: split 10 with archive
            // 20 passes, split 20 with archive 20 adds INVALID_SPLIT_OR_ARCHIVE_SIZES.
            if (longValue (itsSplitSizeMB) != 0)
            {
                if (longValue (itsSplitSizeMB) >= longValue (itsArchiveSizeMB))
                    exceptions.add (new APIException (EventlogMessages.INVALID_SPLIT_OR_ARCHIVE_SIZES));
            }
        }

        // The half-size caps are checked only when a message limit is present and this first range
        // check returns true.
        if (itsMaxMessageSizeKB != null && Util.validateInRange (exceptions, this, "maxMessageSizeKB", itsMaxMessageSizeKB, true,
                              new Integer(1), new Integer(Integer.MAX_VALUE)))
        {
            // MB to KB, then halved: an archive size of 20 MB gives a cap of 20 * 1024 / 2 = 10240
            // KB.
            if (longValue (itsArchiveSizeMB) != 0)
            {
                // At most half the archive size.
                Integer max = new Integer (itsArchiveSizeMB.intValue() * 1024 / 2);
                Util.validateInRange (exceptions, this, "maxMessageSizeKB", itsMaxMessageSizeKB, true,
                                  new Integer(1), max);
            }
            // A split size of 10 MB gives 10 * 1024 / 2 = 5120 KB, so the default 256 KB fits
            // under both caps.
            if (longValue (itsSplitSizeMB) != 0)
            {
                // At most half the split size.
                Integer max = new Integer (itsSplitSizeMB.intValue() * 1024 / 2);
                Util.validateInRange (exceptions, this, "maxMessageSizeKB", itsMaxMessageSizeKB, true,
                                  new Integer(1), max);
            }
        }
        // A lower bound of 0 lets zero through; maxQueries replaces it with the default.
        Util.validateInRange (exceptions, this, "maxQueries", itsMaxQueries, true,
                              new Integer(0), new Integer(Integer.MAX_VALUE));
        // Checked only when set; 30 fails, the default 300 passes.
        if (itsInactivityQueryTimeoutSec != null)
            Util.validateInRange (exceptions, this, "inactivityQueryTimeoutSec",
                                  itsInactivityQueryTimeoutSec, true,
                                  new Integer(60), new Integer(Integer.MAX_VALUE));
    }

    /** The settings used where the configuration has none: files split at 10 MB in "logs",
    *   archived past 20 MB or 7 days.
    */
    public static EventLogSettings createDefault() throws APIException
    {
        // Marked published and keyed by KEY_ID, the same two steps updateEventLogSettings applies
        // before storing settings.
        EventLogSettings settings = new EventLogSettings();
        settings._setIsPublished (true);
        settings.setKeyID (KEY_ID);
        settings.setLogLevel (LogLevel.DEFAULT);
        settings.setLoggingEnabled (Boolean.TRUE);
        settings.setDirectory ("logs");
        // These defaults satisfy subValidate: split 10 MB is below archive 20 MB, and both periods
        // are at least 1 with a unit set.
        settings.setSplitSizeMB (new Long (10));
        settings.setSplitPeriod (new Integer (1));
        settings.setSplitPeriodUnit (EventLogTimeUnit.DAY);
        settings.setArchiveSizeMB (new Long (20));
        settings.setArchivePeriod (new Integer (7));
        settings.setArchivePeriodUnit (EventLogTimeUnit.DAY);
        settings.setInactivityQueryTimeoutSec (new Integer (DEFAULT_QUERY_INACTIVITY_TIMEOUT_SEC));
        settings.setMaxQueries (new Integer (DEFAULT_MAX_QUERY_SIZE));
        settings.setMaxIndexingThreads (new Integer (4));
        settings.setMaxMessageSizeKB (new Integer (DEFAULT_MAX_MESSAGE_SIZE_KB));
        return settings;
    }

    /** Do final conversions that require the other data
    */
    public void finishConversion (ConfigReader reader, Map<String, Object> entitiesForConversion)
        throws APIException
    {
        // Only a missing message limit is filled here, with DEFAULT_MAX_MESSAGE_SIZE_KB; the
        // reader and entity map are not consulted.
        if (itsMaxMessageSizeKB == null)
            itsMaxMessageSizeKB = new Integer (DEFAULT_MAX_MESSAGE_SIZE_KB); 
    }
}
