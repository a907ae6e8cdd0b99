/*
 * Orders TieredAdminRole objects so that lower priority values sort first.
 */
package com.ixderio.tieredadmin;

import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.tieredadmin.db.TieredAdminRole;

import java.util.Comparator;

/**
 * Orders roles by ascending priority.
 */
public class RoleComparatorOnPriority
implements Comparator<TieredAdminRole> 
{
  @Override
  public int compare (TieredAdminRole arole, TieredAdminRole arole2)
  {
    // Subtracts the priorities, e.g. 2 and 5 give -3; any exception is logged and the pair is
    // treated as equal.
    try  {return (BaseData.intValue (arole.getPriority()) - BaseData.intValue (arole2.getPriority()));}
    catch (Exception e)
    {Log.log (ApplicationMessages.EXCEPTION, e); return (0);}
  }
}
