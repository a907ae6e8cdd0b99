/*
 * Supplies role names, and which of them are admin roles, loaded lazily from TieredAdminRole
 * records and reloaded after changes. Reads check itIsInitialized and call the synchronized init,
 * which registers this object for TieredAdminRole callbacks once and then rebuilds both lists
 * through doInit. The callback methods bump itsChangeCount and clear itIsInitialized, so the next
 * read triggers a reload.
 */
package com.ixderio.tieredadmin;

import com.ixderio.APIException;
import com.ixderio.AccessControlHelper;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.CallbackReceiver;
import com.ixderio.config.ICallback;
import com.ixderio.tieredadmin.db.TieredAdminRole;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Returns all configured roles sorted by priority, and registers a
 * callback that keeps them up-to-date.
 */
public class RolesProvider
implements AccessControlHelper.IRolesProvider, ICallback
{
	/**
	 * Set only after registration succeeds, so a failed register is retried on the next init.
	 */
	private	boolean	isCallbackRegistered;
  protected	volatile boolean itIsInitialized;
  /**
   * Incremented by callbacks; init compares it before and after loading to catch changes that
   * arrive mid-load.
   */
  private	volatile int itsChangeCount;
  protected	List<String>	itsAdminRoles;
  protected	String[] itsRoles;


  @Override
	public String[] getRoles (String assetOrPolicyURI)
	{
		if (! itIsInitialized)
			init();
		return itsRoles;
	}


  public boolean isAdminRole (String role) {
    if (! itIsInitialized)
      init ();
    return (itsAdminRoles.contains (role));
  }

	protected final synchronized void init() {
		// Rechecked under the lock so threads queued behind a finished load return at once.
		if (itIsInitialized)
			return;
		if (! isCallbackRegistered) {
			try {
				CallbackReceiver callbackReceiver = new CallbackReceiver (this);
				Shared.designConfigMgr().register(TieredAdminRole.class.getName(), callbackReceiver);
				this.isCallbackRegistered	= true;
			} catch (Throwable th) {
				Log.log (ApplicationMessages.EXCEPTION, th);
			}
		}
    // If loading throws, the error is logged, the previous lists stay in place and the flag stays
    // false so the next read tries again.
    try	{
      int changeCount         = itsChangeCount;
      List<String> roles      = new ArrayList<String> ();
      // Superuser always comes first in the roles and is always an admin role, ahead of the loaded
      // roles.
      roles.add ("Superuser");
      List<String> adminRoles = new ArrayList<String> ();
      adminRoles.add ("Superuser");
	    doInit (roles, adminRoles);
	    this.itsRoles           = roles.toArray (new String [roles.size()]);
      this.itsAdminRoles      = adminRoles;
	    itIsInitialized         = true;
	    // A change that came in while doInit ran clears the flag again, so the next call reloads.
	    if (changeCount != itsChangeCount)
	      itIsInitialized = false;
	  } catch (Throwable th)
		{Log.log (ApplicationMessages.EXCEPTION, th);}
	}

	protected void doInit (List<String> roles, List<String> adminRoles)
	throws Exception
	{
    List<TieredAdminRole> arolesP = new ArrayList<TieredAdminRole> ();
    Shared.designConfigMgr().find (new TieredAdminRole(), arolesP);
    // Sorted by ascending priority, so the roles array lists the loaded roles after Superuser in
    // that order.
    Collections.sort (arolesP, new RoleComparatorOnPriority());
			
    for (TieredAdminRole aroleP: arolesP) {
 	    roles.add (aroleP.getKeyName());
      if (BaseData.booleanValue (aroleP.getIsAdminRole()))
        adminRoles.add (aroleP.getKeyName());
    }
	}

  @Override
	public void isChanged (Object objChanged)
	throws APIException
	{
		itsChangeCount++;
		itIsInitialized = false;
	}
	
  @Override
	public void isNew (Object objCreated)
	throws APIException
	{isChanged (objCreated);}
	
  /**
   * Deletion has the same effect as a change; the key and class are not inspected.
   */
  @Override
	public void isDeleted (String key, Class<? extends BaseData> cls)
	throws APIException
	{
		itsChangeCount++;
		itIsInitialized = false;
	}
}
