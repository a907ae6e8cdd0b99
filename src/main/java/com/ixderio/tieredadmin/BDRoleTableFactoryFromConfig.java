/*
 * Builds one BDRoleTable when the object is constructed and returns that same table from
 * newBDRoleTable. The constructor fills it in three passes: full bits on BaseData for Superuser,
 * then every TieredAdminRights found through the design config manager, then a generated mandatory
 * right for each configured role. Each rights entry becomes one setBits call per class name in its
 * class set.
 */
package com.ixderio.tieredadmin;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BDRoleTable;
import com.ixderio.config.BaseBDRoleTableFactory;
import com.ixderio.config.BaseData;
import com.ixderio.tieredadmin.db.TieredAdminClassSet;
import com.ixderio.tieredadmin.db.TieredAdminRights;
import com.ixderio.tieredadmin.db.TieredAdminRole;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a BDRoleTable from the configured TieredAdminRights, plus
 * full access for the superuser and the mandatory rights of every role.
 */
public class BDRoleTableFactoryFromConfig
extends BaseBDRoleTableFactory
{
  protected BDRoleTable itsTable = new BDRoleTable ();

  public BDRoleTableFactoryFromConfig ()
  throws APIException
  {
    // Superuser gets 4095 on the BaseData root class before any configured right is applied; this
    // call passes one bit value, while the rights passes below pass class and instance bits
    // separately.
    setBits (itsTable, BaseData.class, 4095, "Superuser");

    // Now do all configured TieredAdminRights

    List<TieredAdminRights> rights = new ArrayList<TieredAdminRights> ();
    // The blank TieredAdminRights is the match template handed to find, which fills the rights
    // list.
    Shared.designConfigMgr().find (new TieredAdminRights(), rights);
    applyRights (rights);

    // Next, apply manually defined 'required' rights

    applyRights (getMandatoryRights());
  }

  private void applyRights (List<TieredAdminRights> rights)
  throws APIException
  {
    int            numClasses, ix;
    VectorOfString classes;
    Class          aClass;

    for (TieredAdminRights atra: rights) {
      classes    = atra.getClassSet().getClasses();
      numClasses = BaseUtil.size (classes);

      for (ix=0; ix < numClasses; ix++) {
        // A class name that cannot be loaded aborts the whole build with CLASS_NOT_FOUND_EX, so
        // the constructor fails rather than skipping that entry.
        try
        {aClass = Class.forName (classes.get (ix));}
        catch (ClassNotFoundException e)
        {throw new APIException (e, ApplicationMessages.CLASS_NOT_FOUND_EX);}

        // Class and instance bits come from the rights entry and are tagged with the role's key
        // name.
        setBits (itsTable, aClass,
      				   BaseData.intValue (atra.getClassBits()),
      				   BaseData.intValue (atra.getInstanceBits()),
      				   atra.getRole().getKeyName());
      }
    }
  }

  protected TieredAdminRights.VectorOf getMandatoryRights()
  throws APIException
  {
    VectorOfString	allow    = new VectorOfString ();
    allow.add ("com.ixderio.db.UserPreferences");
    allow.add ("com.ixderio.db.UserProperty");
    
    // One class set object, allowing the two user-data classes, is shared by every generated
    // right.
    TieredAdminClassSet	setAllow = new TieredAdminClassSet ();
    setAllow.setClasses      (allow);
        
    TieredAdminRights.VectorOf	theRights = new TieredAdminRights.VectorOf ();
    List<TieredAdminRole> roles = new ArrayList<TieredAdminRole> ();
    Shared.designConfigMgr().find (new TieredAdminRole(), roles);

    // One right per role with class bits 256 and instance bits 4080 on both classes, so three
    // roles yield six setBits calls from this pass.
    for (TieredAdminRole arole: roles) {
      TieredAdminRights	aRight = new TieredAdminRights ();
      aRight.setRole           (arole);
      aRight.setClassBits      (new Integer (256));
      aRight.setInstanceBits   (new Integer (4080));
      aRight.setClassSet       (setAllow);
      
      theRights.add (aRight);
    }

    return (theRights);
  }


  /**
   * Returns the instance built in the constructor, so every caller gets the same table.
   */
  public BDRoleTable newBDRoleTable ()
  {return (itsTable);}
}
