package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.config.expressions.MatcherOperand;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ChildrenIDObjectMatcher extends MatcherOperand {

    /**
     * Array of sites to match
     */
    private IDObject[] itsSites;

    public ChildrenIDObjectMatcher(Collection<IDObject> aObjList) {
        // aObjList must not be null, because toArray is called on it.
        itsSites = new IDObject[BaseUtil.size(aObjList)];
        aObjList.toArray(itsSites);
        
    }
    
    /**
     * Return a List of all sites.
     * @return all the sites given to this matcher.
     */ 
    public List<IDObject> getAllSites() {
        // A fixed-size view backed by the array: set writes through, and add or remove throw.
        return Arrays.asList(itsSites);
    }

    /**
     * Verify that the site exists in the list of sites defined locally
     * 
     * @see com.ixderio.config.expressions.MatcherOperand#objectMatch(com.ixderio.config.BaseData, com.ixderio.config.BaseData, com.ixderio.config.IBaseDataMatcher.MatcherContext)
     */
    @Override
    public boolean objectMatch(BaseData aLHS, BaseData aRHS, IBaseDataMatcher.MatcherContext aContext) throws APIException {
        // Only aRHS is used, and it must be an IDObject. It matches if any site matches, so an
        // empty site list never matches.
        IDObject aObj = (IDObject) aRHS;
        // look if it exists in the array
        for (int i=0;i < itsSites.length;i++) {
            if (aObj.matches(itsSites[i])) {
                return true;
            }
         }
        
        return false;
    }

    
}
