package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIFieldValidateException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base for configuration objects identified by a path of string segments. Subclasses must override
 * Path() and RealName(), because both throw here.
 */
public class IDObject extends BaseData
{
    public static class VectorOf
        extends TypedVector.Unsorted<IDObject>
    {
        public VectorOf()
        {
        }

        public VectorOf(int initialCapacity)
        {
            super(initialCapacity);
        }

        public VectorOf(Collection<? extends IDObject> c)
        {
            super(c);
        }

        public IDObject typedGet(int loc)
        {
            return get(loc);
        }
    }

    public static final Class<?>[] DEPENDENCIES = new Class<?>[] { IDObjectHolder.class };

    public static final IDObject MATCH_ANY;
    public static final IDObjectTarget MATCH_ANY_TARGET;
    public static final String MATCH_ANY_SEGMENT;

    /**
     * Builds MATCH_ANY as a holder whose path is the single segment "*". MATCH_ANY_TARGET is built
     * from the same one-element path.
     */
    static
    {
        VectorOfString itsPath = new VectorOfString(1);
        IDObjectHolder holder = null;
        
        // Assigned before the add below, because a static final field must be set before it is
        // read.
        MATCH_ANY_SEGMENT = "*";

        itsPath.add(MATCH_ANY_SEGMENT);
        
        try
        {
            holder = new IDObjectHolder();
            holder.setPath(itsPath);
            holder.setKeyID("IDObjectHolder_MATCH_ANY");
        }
        catch (APIException e)
        {
            // The exception is logged, not rethrown, so class initialization still completes.
            // MATCH_ANY is then null.
            Log.log(ApplicationMessages.EXCEPTION, e);
        }
        
        MATCH_ANY = holder;
        MATCH_ANY_TARGET = new IDObjectTarget(itsPath);
    }

    /**
     * Cached copy of the path. Only fetchPath fills it, and only inside the runtime config
     * manager.
     */
    private transient List<String> itsRuntimePath;

    /**
     * Filled on first fetchRuntimeTarget call. Nothing here resets it, so a later path change does
     * not show in the cached target.
     */
    private transient IDObjectTarget itsRuntimeTarget;
    
    public IDObject()
    {
    }

    /**
     * Returns the target for this object, building and caching it on first use.
     */
    public IDObjectTarget fetchRuntimeTarget()
        throws APIException
    {
        // Only valid in the runtime config manager or outside any config manager.
        assert inRuntimeConfigMgr() || !inConfigMgr();

        // Read once into a local without locking. Concurrent first calls may each build a target;
        // the last write is kept.
        IDObjectTarget target = itsRuntimeTarget;

        if (target != null)
        {
            return target;
        }

        target = buildRuntimeTarget();
        itsRuntimeTarget = target;

        return target;
    }

    /**
     * The default copies Path() with no revision. Subclasses may override it.
     */
    public IDObjectTarget buildRuntimeTarget()
        throws APIException
    {
        return new IDObjectTarget(this);
    }
    
    /**
     * Null, "*" and "" are all wildcards; "a" is not.
     */
    public static boolean isAnyMatch(String segmentValue)
    {
        if (segmentValue == null) // A null vector element is treated as a wildcard.
        {
            return true;
        }
        
        if (MATCH_ANY_SEGMENT.equals(segmentValue))
        {
            return true;
        }
        
        return (segmentValue.length() == 0);
    }

    /**
     * True for null, MATCH_ANY, a null-flagged object, or a non-blank path whose segments are all
     * wildcards. For example ["*", null] is true, ["a","*"] is false, and an empty path is false.
     */
    public static boolean isAnyMatch(IDObject id)
        throws APIException
    {
        // A null object is treated as a wildcard.
        if (id == null)
        {
            return true;
        }

        if (MATCH_ANY.equals(id))
        {
            return true;
        }
        
        if (id._getIsNull())
        {
            // Interpret a null object wildcard as a path containing only null elements.
            return true;
        }
        
        List<String> path = id.fetchPath();
        // A blank path is not a wildcard.
        if (Util.isBlank(path))
        {
            return false;
        }

        for (int i = 0, size = path.size(); i < size; i++)
        {
            String pathElement = path.get(i);
            if (!isAnyMatch(pathElement))
            {
                return false;
            }
        }
        // Looks like a wildcard.
        return true;
    }

    /**
     * Never throws the failure. It appends one APIFieldValidateException to exceptions when id is
     * null or its path fails the check.
     */
    public static void validateNoWilcards(List<APIException> exceptions, Object source,
        String memberName, IDObject id)
        throws APIException
    {
        if ((id == null) || !validateNoWilcards(id))
        {
            Object showId; 
            if (id == null)
            {
                showId = "<<null>>";
            }
            else
            {
                showId = id.Path();
            }
            
            APIFieldValidateException failure = new APIFieldValidateException(source,
                memberName, CfgmgrMessages.IDOBJECT_CANNOT_BE_MATCH_ANY, showId);
            
            exceptions.add(failure);
        }
    }

    /**
     * True when the path is non-empty and every wildcard comes after the last literal. id must not
     * be null. ["a","b","*"] gives first wildcard 2 > last literal 1, so true. ["a","*","c"] gives
     * 1 > 2, so false.
     */
    public static boolean validateNoWilcards(IDObject id)
        throws APIException
    {
        VectorOfString path = id.Path();
        int size = BaseUtil.size(path);

        /*
         * Consider an empty vector ("root") as a wildcard.
         */
        if (size == 0)
        {
            return false;
        }
            
        /*
         * Reject paths where a wildcard appears before a literal value.
         */
        int firstWildCard = Integer.MAX_VALUE;
        // Starting at 0 makes a wildcard at index 0 give 0 > 0, which is false. So ["*"] and
        // ["*","a"] are both rejected.
        int lastLiteral = 0;
    
        for (int i = 0; i < size; i++)
        {
            String element = path.get(i);
    
            if (!isAnyMatch(element))
            {
                lastLiteral = i;
            }
            else if (firstWildCard == Integer.MAX_VALUE)
            {
                firstWildCard = i;
            }
        }
        
        // A path with no wildcard leaves firstWildCard at MAX_VALUE and always passes.
        return firstWildCard > lastLiteral;
    }

    /**
     * Create an IDObjectHolder carrying only the path of this object.
     */
    public IDObjectHolder truncate()
        throws APIException
    {
        IDObjectHolder holder = new IDObjectHolder();

        acervate();

        holder.setPath(Path());

        return holder;
    }

    /* Sets the keyID to the string form of the path and returns it.
    */    
    public String setKeyFromPath()
        throws APIException
    {
        // Overwrites any existing key ID.
        itsKeyID = Path().toString();
        
        return itsKeyID;
    }

    /**
     * Use this if you're only looking to read the path, not make any changes to it.
     * In the runtime config manager, a copy of the path is cached.
     * 
     * @return The exact path. Treat as read-only.
     */
    private List<String> fetchPath()
        throws APIException
    {
        // This is frequently called, fast track.
        if (!inRuntimeConfigMgr())
            return Path();
            
        // Inside the runtime config manager the path is copied once and never refreshed here.
        // Later changes to Path() are not seen by matching.
        List<String> ownedPath = itsRuntimePath;
        
        if (ownedPath == null)
        {
            ownedPath = new ArrayList<String>(Path());
            itsRuntimePath = ownedPath;
        }
    
        return ownedPath;
    }

    /**
     * The vector containing all ancestor IDs and itsID. Must be overridden by subclasses.
     */
    public VectorOfString Path()
        throws APIException
    {
        throw new UnsupportedOperationException("IDObject::Path() should always be overridden by subclasses!");
    }

    /**
     * Returns only the itsID value without ancestors.
     *
     * @return The name, or null if there is no meaningful name for this object.
     */
    public String RealName()
        throws APIException
    {
        throw new UnsupportedOperationException("IDObject::RealName() should always be overridden by subclasses!");
    }

    /**
     * Plain segment equality, with no wildcard handling, so "*" matches only "*".
     */
    public boolean isExactPathMatch(List<String> path)
        throws APIException
    {
        return BaseUtil.equals(path, Path());
    }

    /** 
     * Determine if this ID matches the given site, taking into
     * account that wildcard segments match any value. 
     */       
    public final boolean matches(IDObject site)
        throws APIException
    {
        return matches(site, false);
    }

    /**
     * This object's path is the candidate, and site is the pattern it is matched against.
     */
    public final boolean matches(IDObject site, boolean partial)
        throws APIException
    {
        List<String> myPath = fetchPath();
        
        return matches(myPath, site, partial);
    }

    /**
     * The matcher is run only for its side effect of copying the found object's path into myPath;
     * findMatches always returns null. If the key is not found, myPath stays empty. A partial
     * match then returns true (nothing is compared) and a full match returns false.
     */
    public static final boolean matches(final String mySiteKeyID, IDObject destination, boolean partial)
        throws APIException
    {
        final List<String> myPath = new ArrayList<String>();
        
        BaseMatcher matcher = new BaseMatcher()
        {
            @Override
            public List<? extends BaseData> findMatches(BaseData template, IBaseDataMatcher.MatcherContext context)
                throws APIException
            {
                IDObject id = (IDObject) getBaseData(mySiteKeyID);
                
                if (id == null)
                    return null;
                
                myPath.addAll(id.Path());
                
                return null;
            }
        };
        
        Shared.designConfigMgr().executeMatcher(matcher, null);
        
        return matches(myPath, destination, partial);
    }

    /**
     * Wildcards match on either side. With mySite ["a","b","c"] and destination ["a","*"], the
     * result is true. With mySite ["a"] and destination ["a","b"], a full match is false and a
     * partial match is true.
     */
    static boolean matches(List<String> mySite, IDObject destination, boolean partial)
        throws APIException
    {
      /*
       * Now, check if this ID matches the ID of the destination.
       */
      if ((destination == null) || destination._getIsNull())
      {
          return false;
      }

      List<String> destSiteVec = destination.fetchPath();

      // Null target pattern doesn't match anything.
      if (Util.isBlank(destSiteVec))
      {
          return false;
      }
      
      if (mySite == null)
      {
          return false;
      }

      int maxLen;
      
      if (partial)
      {
          /*
           * Compare only the leading elements both paths have in common.
           */          
          maxLen = Math.min(mySite.size(), destSiteVec.size());
      }
      else
      {
          /*
           * We can only match if mySite is at least as long as the destination path.
           */
          if (mySite.size() < destSiteVec.size())
              return false;
          
          /*
           * Compare the leading elements of mySite against the whole destination path.
           */
          maxLen = destSiteVec.size();
      }
                
      for (int i = 0; i < maxLen; i++)
      {
          String element = mySite.get(i);
          String targetElement = destSiteVec.get(i);

          // A null element counts as a wildcard, so the equals call below never runs on null.
          if (isAnyMatch(element))
              continue;

          if (isAnyMatch(targetElement))
              continue;
          
          if (!element.equals(targetElement))
              return false;
      }

      return true;
    }

    /**
     * @param target A target to check.
     * @param toCheck
     * @return true if isAnyMatch(toCheck); false if target is null; otherwise whether the
     *         non-wildcard segments of toCheck match target.
     * @throws APIException
     */
    public static boolean targetMatches(IDObjectTarget target, IDObject toCheck)
        throws APIException
    {
        // This check runs before the null-target check, so a wildcard pattern matches even a null
        // target.
        if (isAnyMatch(toCheck))
        {
            return true;
        }
    
        if (target == null)
        {
            return false;
        }
    
        List<String> checkPath = toCheck.fetchPath();
        String[] targetPath = target.pathAsArray();
    
        int sizeCheck = BaseUtil.size(checkPath);
    
        int sizeTarget = BaseUtil.size(targetPath);
    
        // Ignore trailing wildcard segments.
        int longestPos = sizeCheck;
        // Trailing wildcards are dropped. ["a","*","*"] checks only "a", so it matches target
        // ["a","b"].
        while ((longestPos > 0) && isAnyMatch(checkPath.get(longestPos - 1)))
            longestPos--;
    
        // ["a","b","c"] against target ["a","b"] gives 3 > 2, which is false.
        if (longestPos > sizeTarget)
        {
            // toCheck is more specific, so it won't match target
            return false;
        }
    
        for (int pos = 0; pos < longestPos; pos++)
        {
            String checkSeg = checkPath.get(pos);
            String targetSeg = targetPath[pos];
            
            if (isAnyMatch(checkSeg))
                continue;
            
            if (checkSeg.equals(targetSeg))
                continue;
                
            return false;
        }
    
        return true;
    }

    public static boolean targetMatchesOneOf(IDObjectTarget target, List<IDObject> patternVec)
        throws APIException
    {
        // Unlike targetMatches, a null target is false here even for wildcard patterns. An empty
        // pattern list is also false.
        if (target == null)
        {
            // A null target is treated as not matching anything.
            return false;
        }
    
        /*
         * Check to see if the target matches any ID pattern in patternVec.
         */
        int length = BaseUtil.size(patternVec);
        
        for (int i = 0; i < length; i++)
        {
            IDObject id = patternVec.get(i);
    
            if (targetMatches(target, id))
                return true;
        }
    
        return false;
    }

    /**
     * Compares paths only, not key ID or class. Two nulls are equal.
     */
    public static boolean _equals(IDObject obj1, IDObject obj2)
        throws APIException
    {
        if (obj1 == null)
        {
            return (obj2 == null);
            
        }
        if (obj2 == null)
        {
            return false;
        }
    
        VectorOfString path1 = obj1.Path();
        VectorOfString path2 = obj2.Path();
    
        int length = BaseUtil.size(path1);
    
        if (length != BaseUtil.size(path2))
            return false;
    
        for (int i = 0; i < length; i++)
        {
            Object o1 = path1.get(i);
            Object o2 = path2.get(i);
    
            if (!BaseUtil.equals(o1, o2))
            {
                return false;
            }
        }
        return true;
    }
}
