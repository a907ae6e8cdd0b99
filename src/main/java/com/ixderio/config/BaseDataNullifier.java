package com.ixderio.config;

import com.ixderio.APIException;

/**
 *  BaseDataNullifier
 *  <br>
 *  This class is a BaseDataVisitor that makes the BaseData appear
 *  null.
 */
public class BaseDataNullifier extends BaseDataTraversal
{
   /**
    *  Sets the null value.
    */
   protected void processBaseData(BaseData bd)
      throws APIException
   {
      // The flag is set before the base traversal runs, so each object is marked null before its
      // children are visited.
      bd._setExplicitNull(true);
      super.processBaseData(bd);
   }
}
