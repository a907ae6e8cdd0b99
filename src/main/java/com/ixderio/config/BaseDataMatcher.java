/*
 * Query-by-example matching for BaseData objects: an example's non-empty fields act as criteria. A
 * candidate matches when it is of the example's class, belongs to the example's source domain, is
 * readable by the caller and agrees on every such field. objectMatch and compareBDs test one
 * candidate against an example. getMatchedObjects scans the whole domain and returns the readable
 * candidates that pass, capped by the context's maximum. Nested BaseData recurse through their own
 * matcher, '~' strings act as regular expressions, vectors match by containment and byte arrays
 * element by element. The MatcherContext's visited map, keyed by BDComparedKey, is shared by these
 * recursive calls so cyclic object graphs terminate.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.util.HashKeyBase;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 *  The BaseDataMatcher class is a singleton class that implements the
 *  {@link IBaseDataMatcher} interface.  The BaseDataMatcher is an
 *  implementation of the "Query-by-Example" pattern.  Given some BaseData
 *  object "foo", the BaseDataMatcher will perform searches using the
 *  criteria of "foo" to match instances of objects in the same domain
 *  as "foo".
 */
public class BaseDataMatcher extends BaseMatcher
{
   /**
    *  Singleton instance.
    */
   public static BaseDataMatcher itsInstance = new BaseDataMatcher();

   /**
    *  Private Constructor - this is a singleton.
    */
   private BaseDataMatcher()
   {
      super();
   }

   /**
    *  Implements <code>getInstance</code>
    */
   public static IBaseDataMatcher getInstance()
   {
      return itsInstance;
   }

   /**
    *  BDComparedKey is a key object that is used to track previously
    *  visited objects.
    */
   protected static class BDComparedKey extends HashKeyBase
   {
      /**
       * The example this key belongs to; it is compared by identity, so two equal but distinct
       * example objects give distinct keys.
       */
      protected BaseData itsQbeBD;

      /**
       * The key ID comes from the candidate bd, so one candidate compared against two different
       * examples yields two separate visited entries.
       */
      public BDComparedKey(BaseData qbe, BaseData bd)
      {
         super(bd.getKeyID());
         itsQbeBD = qbe;
      }

      /**
       * Equal only when the base key comparison succeeds and both keys hold the very same example
       * instance.
       */
      protected boolean doEquals(HashKeyBase o)
      {
         if (super.doEquals(o))
         {
            BDComparedKey bk = (BDComparedKey)o;
            return (itsQbeBD == bk.itsQbeBD);
         }
         return false;
      }

      protected int buildHashCode()
      {
         // Uses identityHashCode to stay consistent with the reference comparison of the example
         // in doEquals.
         return super.buildHashCode() + System.identityHashCode(itsQbeBD);
      }
   }

   /**
    *  Implements <code>objectMatch</code>.  This version
    *  does the following:
    *  <ul>
    *    <li>Compare the types of the candidate and example arguments</li>
    *    <li>Check that the candidate is in the domain of the example</li>
    *    <li>Compare the fields of both arguments</li>
    *  </ul>
    */
   public boolean objectMatch(BaseData example,
                              BaseData object,
                              IBaseDataMatcher.MatcherContext mc)
      throws APIException
   {
      // The checks run in this order: a null example matches everything, a null candidate matches
      // nothing, and an explicitly null example matches nothing. So a null example against a null
      // candidate returns true.
      if (example == null)
         return true;
      else if (object == null)
         return false;
      else if (example._getIsNull())
         return false;
      else
      {
         // A result already recorded in the context for this candidate and example pair is
         // returned without comparing again.
         BDComparedKey bk = new BDComparedKey(example, object);
         Map visited = mc.getVisited();
         Boolean result = (Boolean)visited.get(bk);
         if (result != null)
            return result.booleanValue();

         // Prevent an infinite recursion on cyclic BaseDatas
         visited.put(bk, Boolean.TRUE);

         // While compareBDs runs, the pair is marked TRUE, so a nested comparison that reaches the
         // same pair treats it as matching. For example, if A has a field referring back to A, the
         // inner call returns true and the outer comparison decides.
         result = compareBDs(example, object, mc);
         // Only a failed result overwrites the provisional TRUE; a success leaves TRUE in place
         // for later lookups in the same context.
         if (result == false)
         {
            Boolean temp = Boolean.FALSE;
            visited.put(bk, temp);

            return temp.booleanValue();
         }

         return result.booleanValue();
      }
   }

   /**
    * Compares two BaseData objects.
    */
   private boolean compareBDs(BaseData example,
                              BaseData object,
                              IBaseDataMatcher.MatcherContext mc)
      throws APIException
   {
      // The candidate must be an instance of the example's runtime class or of a subclass of it.
      Class clazz = example.getClass();
      if (!clazz.isInstance(object))
         return false;

      // A candidate outside the collection found for the example's source domain cannot match,
      // even if all its fields agree.
      Collection instances =
         mc.findInstancesFromSourceDomain(example);
      if (instances == null)
         return false;

      if (!instances.contains(object))
         return false;

      // Need to check permission before doing property based queries.
      if (BDAccessControl.readPermission(object, null, -1))
      {
         // A candidate the caller cannot read never matches. Otherwise every field of the
         // example's class is compared, and the first failing field ends the comparison with
         // false.
         Field[] fields = Util.getAllFields(clazz);
         for (int i = 0; i < fields.length; i++)
         {
            if (!fieldMatch(Reflection.getField(fields[i], example),
                            Reflection.getField(fields[i], object),
                            mc))
               return false;
         }

         // If we made it this far, the objects must match
         return true;
      }
      return false;
   }

   /**
    * Helper method that compares two field objects.
    */
   private boolean fieldMatch(Object example, Object object,
                              IBaseDataMatcher.MatcherContext mc)
      throws APIException
   {
      // A blank example field places no constraint on the candidate.
      if (Util.isBlank(example))
         return true;

      // A missing candidate value matches only when the example is Boolean false, which counts as
      // blank; any other example value fails.
      if (object == null)
      {
         if (example instanceof Boolean)
         {
            Boolean booleanExample = (Boolean)example;
            /**
             *  We've established that if booleanExample is false, then
             *  we have a blank.  If it is true, we have a non-blank
             */
            if (!booleanExample.booleanValue())
               return true;
         }

         return false;
      }

      // make sure that the objects are equivalent
      if (example instanceof BaseData && object instanceof BaseData)
      {
         // Nested BaseData are compared by the example's own matcher with the same context, so the
         // shared visited map also guards cycles that pass through other types.
         BaseData exBD = (BaseData)example;
         BaseData objAppBD = (BaseData)object;
         return (exBD.fetchBaseDataMatcher()).objectMatch(exBD,
                                                          objAppBD,
                                                          mc);
      }
      else if (!example.getClass().isInstance(object))
         return false;

      // Now compare the values of those objects by
      // using the appropriate algorithm

      if (object instanceof RecordSet)
      {
         // RecordSet values are not compared; any RecordSet candidate matches.
         return true;
      }
      else if (object instanceof String)
      {
         // A leading '~' makes the rest of the example a regular expression that must match the
         // entire candidate, so "~ab.*" matches "abc" but not "xabc". An invalid pattern is
         // reported as an APIException with kFindBadExpr.
         if ( ((String) example).length() > 0 &&
              ((String) example).charAt(0) == '~' )
         {
            // handle regular expressions
            String tmpStr = ((String) example).substring(1);
            try
            {
               return Pattern.compile(tmpStr).matcher((String) object).matches();
            }
            catch (Exception up)
            {
               throw(new com.ixderio.APIException(up,
                     CfgmgrMessages.kFindBadExpr));
            }
         }
         else
            return example.equals(object);
      }
      else if (object instanceof Vector)
      {
         // Vectors match by containment: each example element needs some candidate element that
         // matches it, regardless of order, and several example elements may match the same
         // candidate element. For example, ["a"] against ["b","a"] is true, and an empty example
         // vector is always true.
         boolean match = true;

         Vector exVec = (Vector)example;
         Vector objVec = (Vector)object;

         for (int x = 0; match && x < exVec.size(); x++)
         {
            Object exobj = exVec.get(x);

            boolean isBD = (exobj instanceof BaseData);
            boolean foundit = false;

            for (int y = 0; !foundit && y < objVec.size(); y++)
            {
               Object obj = objVec.get(y);

               if (isBD)
               {
                  BaseData exBD = (BaseData)exobj;
                  BaseData objBD = (BaseData)obj;
                  foundit = (exBD.fetchBaseDataMatcher()).objectMatch(exBD,
                                                                      objBD,
                                                                      mc);
               }
               else
                  foundit = fieldMatch(exobj, obj, mc);
            }
            // Once an example element finds no partner, match becomes false and the outer loop
            // stops without examining later elements.
            match = foundit;
         }
         return match;
      }
      else if (object instanceof byte[])
      {
         // shortcut test of identical arrays
         if (example.equals(object))
            return true;

         // Otherwise, do a byte-by-byte compare
         byte[] exBytes = (byte[])example;
         byte[] objBytes = (byte[])object;

         // Array equals is identity, so the earlier test only catches the very same array.
         // Otherwise the lengths must agree and the bytes are compared from the last index down.
         int sz = exBytes.length;
         if (sz != objBytes.length)
            return false;
         while (sz-- > 0)
         {
            if (exBytes[sz] != objBytes[sz])
               return false;
         }
         return true;
      }
      else
      {
         // Any other value type relies on its own equals.
         return example.equals(object);
      }
   }

   /**
    * Variant of fieldMatch used by getMatchedCandidates, whose caller handles a null candidate
    * value and passes only non-null example values. There is no blank test here, so a blank but
    * non-null example value is compared like any other.
    */
   private boolean quickFieldMatch(Object example, Object object,
                                   IBaseDataMatcher.MatcherContext mc)
      throws APIException
   {
      // make sure that the objects are equivalent
      if (example instanceof BaseData && object instanceof BaseData)
      {
         BaseData exBD = (BaseData)example;
         BaseData objAppBD = (BaseData)object;
         return exBD.fetchBaseDataMatcher().objectMatch(exBD, objAppBD, mc);
      }
      else if (!example.getClass().isInstance(object))
         return false;

      // Now compare the values of those objects by
      // using the appropriate algorithm

      if (object instanceof RecordSet)
      {
         return true;
      }
      else if (object instanceof String)
      {
         try
         {
            // Regular-expression errors raised by matchStringInstance are reported as an
            // APIException with kFindBadExpr, as in fieldMatch.
            return matchStringInstance((String) example, (String) object);
         }
         catch (Exception up)
         {
            throw(new com.ixderio.APIException(up,
                  CfgmgrMessages.kFindBadExpr));
         }
      }
      else if (object instanceof Vector)
      {
         return matchVectorInstance((Vector)example, (Vector)object, mc);
      }
      else if (example instanceof byte[] && object instanceof byte[])
      {
         // Arrays.equals checks the length and every byte, giving the same result as the manual
         // loop in fieldMatch.
         return Arrays.equals((byte[]) example, (byte[]) object);
      }
      else
      {
         return example.equals(object);
      }
   }

   /**
    * Same string rule as fieldMatch: a leading '~' means a whole-string regular expression,
    * otherwise exact equality. An empty example equals only an empty candidate.
    */
   private boolean matchStringInstance(String exStr, String compareStr)
   {
      if ( exStr.length() != 0 && exStr.charAt(0) == '~' )
      {
         String tmpStr = exStr.substring(1);
         return (Pattern.compile(tmpStr).matcher(compareStr).matches());
      }
      else
      {
         return exStr.equals(compareStr);
      }
   }

   /**
    * Returns true only if every example element matches at least one candidate element. An empty
    * example vector gives true.
    */
   private boolean matchVectorInstance(Vector<?> exVec, Vector<?> objVec,
                                       IBaseDataMatcher.MatcherContext mc)
         throws APIException
   {
      boolean foundit;
      int sz = exVec.size();
      for (int x = 0; x < sz; x++)
      {
         Object exobj = exVec.get(x);
         boolean isBD = (exobj instanceof BaseData);
         // An empty candidate vector leaves foundit false, so any non-empty example vector fails
         // against it.
         int sz1 = objVec.size();

         foundit = false;
         for (int y = 0; !foundit && y < sz1; y++)
         {
            Object obj = objVec.get(y);

            if ( isBD )
            {
               BaseData exBD = (BaseData) exobj;
               BaseData objBD = (BaseData) obj;
               foundit = exBD.fetchBaseDataMatcher().objectMatch(exBD, objBD, mc);
            }
            else
               foundit = fieldMatch(exobj, obj, mc);

         }
         if (!foundit)
            return false;
      }
      return true;
   }

   /**
    *  Implements <code>getMatchedObjects</code>
    */
   protected List<? extends BaseData> getMatchedObjects(BaseData example,
                                                        IBaseDataMatcher.MatcherContext mc)
         throws APIException
   {
      // The collection of instances that match example's type and domain.
      Collection collection = mc.findInstancesFromSourceDomain(example);
      // When Util.isBlank reports the domain collection as blank, an empty list is returned
      // without scanning.
      if ( Util.isBlank(collection))
         return Collections.emptyList();

      Field[] fields =  Util.getAllFields(example.getClass());

      Object[] values = new Object[fields.length];
      Field[] relevantFields = new Field[fields.length];

      // Non-null example fields are packed into the front of values and relevantFields, with
      // valIndex counting them. For fields a=null, b="x", c=5 this yields values ["x", 5] and
      // valIndex 2. Only null is dropped here, so blank but non-null values still act as criteria.
      int valIndex = 0;
      for (int i = 0; i < fields.length; i++)
      {
         Object o = Reflection.getField(fields[i], example);
         if (o != null)
         {
            values[valIndex] = o;
            relevantFields[valIndex] = fields[i];
            valIndex++;
         }
      }

      // return all readable candidates (up to the limit) if there are no relevant fields
      if (valIndex == 0)
      {
         // An example with no non-null fields matches every readable instance of its class in the
         // domain.
         return getMaxCandidates(collection, example, mc.getMaxResults());
      }
      else
      {
         return getMatchedCandidates(collection, example,
                                     values, relevantFields, valIndex,
                                     mc);
      }
   }

   /**
    * A maxResults above zero caps the list, while zero or a negative value means no limit. The cap
    * is tested before each element is read, so exactly maxResults candidates are returned once it
    * is reached.
    */
   private List<BaseData> getMaxCandidates(Collection<IBaseDataRef> collection,
                                        BaseData example, int maxResults)
         throws APIException
   {
      List<BaseData> candidates = new ArrayList<BaseData>(collection.size());
      int candSize = 0;
      Iterator objs = collection.iterator();
      Class clazz = example.getClass();

      if (objs != null && objs.hasNext())
      {
         // The wrapper yields BaseData objects from the collection's IBaseDataRef entries as they
         // are read.
         objs = new BaseData.BDRefUnwrapperIterator<BaseData>(objs);

         while (objs.hasNext())
         {
            if (maxResults > 0 && candSize >= maxResults)
               return candidates;

            BaseData candidate = (BaseData) objs.next();
            // Domain entries of other classes and those the caller cannot read are skipped and do
            // not count toward the cap.
            if (clazz.isInstance(candidate))
            {
               if (BDAccessControl.readPermission(candidate, null, -1))
               {
                  candidates.add(candidate);
                  candSize++;
               }
            }
         }
      }
      else
         return Collections.emptyList();
      return candidates;
   }

   private List<BaseData> getMatchedCandidates(Collection<IBaseDataRef> collection,
                                               BaseData example,
                                               Object[] values,
                                               Field[] fields,
                                               int size,
                                               IBaseDataMatcher.MatcherContext mc)
         throws APIException
   {
      List<BaseData> candidates = new ArrayList<BaseData>(collection.size());

      int maxResults = mc.getMaxResults();
      int candSize = 0;

      // A fresh visited map is installed on the context for this scan, so nested objectMatch calls
      // share it and results from earlier searches are not reused.
      Map seen = new HashMap(collection.size());
      Iterator objs = collection.iterator();
      Class clazz = example.getClass();

      mc.setVisited(seen);

      if (objs != null && objs.hasNext())
      {
         objs = new BaseData.BDRefUnwrapperIterator<BaseData>(objs);

         while (objs.hasNext())
         {
            if (maxResults > 0 && candSize >= maxResults)
               return candidates;

            BaseData candidate = (BaseData) objs.next();
            if ( clazz.isInstance(candidate))
            {
               if (BDAccessControl.readPermission(candidate, null, -1))
               {
                  // The candidate is marked as matching before its fields are compared, so a cycle
                  // that leads back to it through a nested field does not recurse forever.
                  BDComparedKey bk = new BDComparedKey(example, candidate);
                  boolean matches = true;

                  // prevent an infinite recursion on a cyclic BaseData
                  seen.put(bk, Boolean.TRUE);
                  try
                  {
                     for (int k = 0; k < size && matches; k++)
                     {
                        Object example_o = values[k];
                        Field f = fields[k];
                        Object object_o = Reflection.getField(f, candidate);
                        // A null candidate field passes only when the example value is Boolean
                        // false or a BaseData flagged null; anything else rules the candidate out.
                        if (object_o == null)
                        {
                           if (!((example_o instanceof Boolean) &&
                                 (((Boolean) example_o).booleanValue() == false)) &&
                                 !((example_o instanceof BaseData) &&
                                 ((BaseData) example_o)._getIsNull() == true))
                              matches = false;
                        }
                        else
                           matches = quickFieldMatch(example_o, object_o, mc);
                     }
                  }
                  finally
                  {
                     // This runs even when a field comparison throws; only a false result replaces
                     // the provisional TRUE entry.
                     if (!matches)
                        seen.put(bk, BaseUtil.booleanValue(matches));
                  }

                  if (matches)
                  {
                     candidates.add(candidate);
                     candSize++;
                  }
               }
            }
         }
      }
      else
         return Collections.emptyList();
      return candidates;
   }
}
