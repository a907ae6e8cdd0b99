package com.ixderio.config;

import com.ixderio.APIException;

/**
 *  BaseDataOwnerReset
 *  <br>
 *  This class is a BaseDataVisitor that resets the owner and/or group
 *  of the visited BaseData objects.
 */
public class BaseDataOwnerReset extends BaseDataTraversal
{
   /**
    *  New owner name for this path tree
    */
   String itsNewOwner;

   /**
    *  New group name for this path tree
    */
   String itsNewGroup;

   /**
    *  Default constructor
    */
   public BaseDataOwnerReset()
   {
      super();
      // With no owner or group, processBaseData passes null to setBaseOwner and setBaseGroup.
      init(null, null);
   }

   /**
    *  Constructor with new BaseData owner
    */
   public BaseDataOwnerReset(String newOwner)
   {
      super();
      init(newOwner, null);
   }

   /**
    *  Constructor with new BaseData owner and group.
    */
   public BaseDataOwnerReset(String newOwner, String newGroup)
   {
      super();
      init(newOwner, newGroup);
   }

   /**
    *  Initializes the new owner/group
    */
   protected void init(String newOwner, String newGroup)
   {
      itsNewOwner = newOwner;
      itsNewGroup = newGroup;
   }

   /**
    *  Overrides <code>reset</code> and sets the newOwner/Group to null
    */
   public void reset()
   {
      reset(null, null);
   }

   /**
    *  Resets the traversal with a new owner and no group.
    */
   public void reset(String newOwner)
   {
      reset(newOwner, null);
   }

   /**
    *  Resets the traversal with a new owner and group.
    */
   public void reset(String newOwner, String newGroup)
   {
      // The base reset runs first, then the new owner and group are stored for the next traversal.
      super.reset();
      init(newOwner, newGroup);
   }

   /**
    * Sets the owner and group on the given object.
    */
   protected void processBaseData(BaseData bd)
      throws APIException
   {
      bd.setBaseOwner(itsNewOwner);
      bd.setBaseGroup(itsNewGroup);
      // Leaves get the new owner and group, but their children are not traversed.
      if (!bd._getIsLeaf())
      {
         super.processBaseData(bd);
      }
   }

   /**
    * Skips null and already visited objects.
    */
   protected boolean shouldProcess(BaseData cd)
      throws APIException
   {
      // Objects flagged null are skipped, and each object is processed at most once.
      if (cd._getIsNull())
         return false;

      return !isVisited(cd);
   }
}
