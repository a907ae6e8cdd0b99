/*
 * Supplies made-up time-series records, so queries over a time range return results without stored
 * data. getVecByTime walks back from the end of the range one gather period at a time. For each
 * period it either fills every writable property with a fixed default for its type, or, when the
 * interval has a rollup base interval, sums a recursive query over that finer interval. Built
 * records are cached by interval key and time key, with one cache for the call-data entity class
 * and one for the rest. Each cache hit is cloned and re-stamped with the current period's times.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.Log;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.util.HashKey2;
import com.ixderio.util.ICache;
import com.ixderio.util.MegaInterval;
import com.ixderio.util.Reflection;
import com.ixderio.util.UBCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DemoPersistenceMapper extends AbstractPersistenceMapper
{
    /**
     * Maps boxed and primitive types to the value extractResult writes. A property whose exact
     * type is missing here is left unset, and the gap is only logged at debug level.
     */
    private Map<Class<?>, Object> itsDemoValues;
    /**
     * Cache for records of every entity class other than the call-data class, keyed by interval
     * key and time key.
     */
    private ICache itsGathers = UBCache.create(true, 10, 1000); 
    /**
     * Separate cache used only for records of the call-data entity class.
     */
    private ICache itsStats = UBCache.create(true, 1000, 10000);
    
    DemoPersistenceMapper()
    {
        itsDemoValues = new HashMap<Class<?>, Object>();
        itsDemoValues.put(Long.class, new Long(1));
        itsDemoValues.put(Integer.class, new Integer(1));
        itsDemoValues.put(Boolean.class, Boolean.FALSE);
        itsDemoValues.put(String.class, "Demo_Data");
        itsDemoValues.put(Double.class, new Double(0));
        itsDemoValues.put(long.class, new Long(1));
        itsDemoValues.put(int.class, new Integer(1));
        itsDemoValues.put(boolean.class, Boolean.FALSE);
        itsDemoValues.put(double.class, new Double(0));
    }
    
    /**
     * Only the first record set ID is queried. Its rows are folded into a copy of the first row,
     * which is returned alone.
     */
    public RDBBase[] getVecByTime(List<RecordSetID> recSetIDs, MegaInterval megaInterval, boolean summing, long triggerTime,
                                  long limit, int limit2, boolean adjustTime, boolean mustInclude,
                                  boolean resolvePackges) throws APIException
    {
        // With nothing to query this returns null, not EMPTY_ARRAY, and a blank result below does
        // the same.
        if ( 0 == BaseUtil.size(recSetIDs) )
        {
            return null;
        }
        RDBBase[] recsForId = getVecByTime(recSetIDs.get(0), megaInterval, summing,
                                          triggerTime, limit, limit2, adjustTime, mustInclude,
                                          resolvePackges);
        if ( BaseUtil.isBlank(recsForId) )
        {
            return null;
        }
        // Merge all these and return just the one.
        RDBBase them = Reflection.cloneObject(recsForId[0]);
        // The clone is made writable before the remaining rows are folded into it with
        // addCustomRDBFields. For example, three rows give one record holding row 0 plus the
        // fields of rows 1 and 2.
        them.makeReadOnly(false);
        for ( int i = 1; i < recsForId.length; ++i )
        {
            them.addCustomRDBFields(recsForId[i]);
        }
        RDBBase[] response = { them };
        return response;
    }
    
    @Override
    public RDBBase[] getVecByTime(RecordSetID recSetID, MegaInterval megaInterval, boolean summing, 
                                  long triggerTime, long limit, int limit2, boolean adjustTime, 
                                  boolean mustInclude, boolean resolvePackges) throws APIException
    {
        // A null ID gives an empty array, whereas the list form above returns null for an empty
        // list.
        if ( recSetID == null )
        {
            return EMPTY_ARRAY;
        }
        
        // Always false here; it is only handed to extendTime.
        boolean snapping = false;

        // The bounds may arrive in either order. When triggerTime is below limit the query goes
        // back in time and the pair is used as is; otherwise the two are swapped. For example,
        // trigger 500 and limit 200 give start 200, end 500 and goingBack false.
        boolean goingBack = triggerTime < limit;
        // Selects the cache below: itsStats for the call-data class, itsGathers for everything
        // else.
        boolean fromExtendedData = recSetID._getEntityClass() == itsCallDataClass;
        
        long start, end;
        if ( triggerTime < limit )
        {
            start = triggerTime;
            end = limit;
        }
        else
        {
            start = limit;
            end = triggerTime;
        }

        // extendTime may answer the query outright. If it does not, the bounds it left in the
        // TimeInterval are read back and used from here on.
        if ( adjustTime )
        {
            TimeInterval ti = new TimeInterval(start, end);
            RDBBase[] resp = extendTime(recSetID, megaInterval, ti, limit2, snapping, goingBack);
            if ( !BaseUtil.isBlank(resp) )
            {
                return resp;
            }
            start = ti.itsStart;
            end = ti.itsEnd;
            if ( megaInterval != null &&  start == end )
            {
                // The user selected a singular point in time, just return what you have
                return EMPTY_ARRAY;
            }
        }
        
        // Only non-summing queries have their end passed through adjustEnd.
        if ( !summing )
        {
            end = adjustEnd(MegaInterval.prepareMegaInterval(megaInterval), end, false, mustInclude, recSetID._getIsFlowMap());
        }
        
        List<RDBBase> vec = new ArrayList<RDBBase>();
        
        // Summing with no interval is handed to SumWithSubqueries. Its single record is returned
        // read-only, or an empty array if it is blank.
        if (summing && (megaInterval == null) )
        {
            List<RecordSetID> vid = Collections.singletonList(recSetID);
            RDBBase response = SumWithSubqueries(vid, start, end, goingBack, mustInclude);
            if ( BaseUtil.isBlank(response) )
            {
                return EMPTY_ARRAY;
            }
            response.makeReadOnly(true);

            RDBBase[] respArray = { response };
            return respArray;
        }
        
        MegaInterval gatherWindow = MegaInterval.prepareMegaInterval(megaInterval);
        
        // The first item covers one gather period ending at end. remaining caps the number of
        // rows: 1 for flow-map record sets, limit2 when it is positive, and otherwise no cap.
        long itemEnd = end;
        long itemStart = gatherWindow.increment(itemEnd, -1);
        long remaining = recSetID._getIsFlowMap() ? 1L : (limit2 <= 0 ? Long.MAX_VALUE : limit2);
        
        // A time key is built only when the interval is neither the gather interval nor the hour
        // interval. For those two, every period shares one cache entry per interval key.
        boolean singleRow = gatherWindow != MegaInterval.getGatherMegaInterval()
                            && gatherWindow != MegaInterval.getMegaInterval("Hour");

        // Walk backwards one gather period at a time from the end of the range
        while ( itemStart >= start && remaining > 0 )
        {
            Long timeKey = singleRow ? getFakeStatsKey(itemStart, itemEnd) : null;
            HashKey2 key = new HashKey2(gatherWindow.getKey(), timeKey);
            
            RDBBase vo1 = null;
            ICache cache = fromExtendedData ? itsStats : itsGathers;
            vo1 = (RDBBase)cache.get(key);
            // On a miss, an interval with no rollup base gets a fresh entity filled with demo
            // defaults. Otherwise the period is built by a recursive summing call over the same
            // span at the finer interval. That call passes itemEnd as triggerTime and itemStart as
            // limit, so it treats the span as not going back.
            if (vo1 == null)
            {
	            MegaInterval rollupWindow = gatherWindow.getRollupBaseInterval();
	            if ( rollupWindow == null )
	            {
                    vo1 = BaseUtil.newInstance(recSetID._getEntityClass());
                    extractResult(vo1);
                    vo1.updateInterval(itemStart,itemEnd);
	            }
	            else
	            {
	                RDBBase[] resp = getVecByTime(recSetID, rollupWindow, true, itemEnd,
	                                             itemStart, 0, false, false, false);
                    assert ! BaseUtil.isBlank(resp) : "Demo mode should never return empty stats";
                    vo1 = resp[0];
	            }
	            // The entry is stored read-only; cache hits below are cloned before their times
	            // are changed.
	            vo1.makeReadOnly(true);
                cache.put(key, vo1);            
            } 
            else
            {
                // This is a clone operation of the object held by the cache
                vo1 = Reflection.cloneObject(vo1);
                // We will still need to fake the date of the fetch.
                vo1.updateInterval(itemStart,itemEnd);
                vo1.makeReadOnly(true);
            }
            
            vec.add(vo1);
            // Step back one period: the old start becomes the new end, so the periods tile the
            // range without gaps. The loop stops once itemStart falls before start or remaining
            // reaches zero.
            --remaining;

            itemEnd = itemStart;
            itemStart = gatherWindow.increment(itemEnd, -1);
        }
        
        if (BaseUtil.isBlank(vec))
        {
            return EMPTY_ARRAY;
        }
        
        RDBBase[] array = vec.toArray(new RDBBase[0]);
        // Summing folds every collected row into one fresh entity stamped with the whole
        // start..end range.
        if ( summing )
        {
            // Summing means "Gather other multiple Gather Periods"
            RDBBase ret = BaseUtil.newInstance(recSetID._getEntityClass());
            for ( int i = 0; i < array.length; ++i )
            {
                ret.addCustomRDBFields(array[i]);
            }
            ret.updateInterval(start,end);
            RDBBase[] respArray = { ret };
            return respArray;
        }
        else if ( goingBack )
        {
            // Rows were collected newest first. Backward queries pass them through prepareArray,
            // while forward queries get them in collected order.
            return prepareArray(array, true, 0);
        }
        else
        {
            return array;
        }
    }

    /**
     * Fills each writable property of result. Nested IReadOnlyFlag properties get a new instance,
     * filled recursively. Other properties get the itsDemoValues entry for their exact type, for
     * example 1 for an int and Demo_Data for a String. Properties that cannot be written are
     * skipped.
     */
    private void extractResult(IReadOnlyFlag result)
        throws APIException
    {
        IPropertyDescriptor[] properties = Util.getProperties(result.getClass());
        for (int j = 0; j < properties.length; j++)
        {
            IPropertyDescriptor pd = properties[j];
            Class<?> propertyType = pd.getType();
            if ( ! pd.isWriteable() )
            {
                continue;
            }
            if ( IReadOnlyFlag.class.isAssignableFrom(propertyType) )
            {
                IReadOnlyFlag rrof = (IReadOnlyFlag) BaseUtil.newInstance(propertyType);
                extractResult(rrof);
                pd.set(result, rrof);
            }
            else
            {
                Object value = itsDemoValues.get(propertyType);
                if ( value == null )
                {
                    Log.debug(CfgmgrMessages.CATALOG, "Missing demo persistence mapper default value for type: ", 
                              propertyType.getName());
                }
                else
                {
                    pd.set(result, value);
                }
            }
        }
    }

    
    /**
     * Non-summing queries get a zero interval. For summing, the clock gives the start of the
     * current period, and the interval runs from one period before that start up to it.
     */
    public TimeInterval getLastGatherTime(MegaInterval megaInterval, boolean summing)
        throws APIException
    {
        if (!summing)
        {
            return new TimeInterval(0,0);
        }
        // Assume right now is the last gathertime
        
        MegaInterval gatherWindow = MegaInterval.prepareMegaInterval(megaInterval);
        long start = gatherWindow.getStartTime(System.currentTimeMillis()).getTimeInMillis();
        long end = gatherWindow.increment(start, -1);
        
        return new TimeInterval(end,start); 
    }
    
    public TimeInterval getMinVecTime(String type, String key, MegaInterval mi, boolean skipQueue) 
        throws APIException
    {

        MegaInterval gatherWindow = MegaInterval.prepareMegaInterval(mi);
        // Uses the start of the period containing the time one interval after zero, and spans one
        // period from there. Only mi affects the result.
        long start = gatherWindow.getStartTime(gatherWindow.increment(0, 1)).getTimeInMillis();
        return new TimeInterval(start, gatherWindow.increment(start, 1));
    }
    
    public Date getMaxStartTime(RecordSetID recSetID, MegaInterval mi, long trigger, long triggerTime, ClockProfile.Cache cache) 
        throws APIException
    {
        MegaInterval gatherWindow = MegaInterval.prepareMegaInterval(mi);
        // The start of the period containing the time one interval before triggerTime. Only mi and
        // triggerTime affect the result.
        long start = gatherWindow.getStartTime(gatherWindow.increment(triggerTime, -1)).getTimeInMillis();
        return new Date(start);
    }
}
