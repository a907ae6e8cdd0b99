package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * In some cases we just want to retrieve the keyIDs of the things in our cluster.
 * This special query-filter let's the underlying query still run, but if after running it
 * the results are not null, then the results are used to populate the 'selected' keyIDs.
 */
class ExtractKeyIDsBaseDataMatcher extends BaseMatcher
{
    private IBaseDataMatcher itsDelegate;
    private List<String> itsMatchingKeys;
     
    public ExtractKeyIDsBaseDataMatcher(IBaseDataMatcher delegate)
    {
        itsDelegate = delegate;
    }
    
    /**
     * Null until findMatches has seen a non-blank result. A later blank result leaves the previous
     * list in place.
     */
    public List<String> getMatchingKeys()
    {
        return itsMatchingKeys;
    }
    
    /**
     * Always returns null, so the caller's own result set stays empty while the readable matching
     * keys are collected as a side effect. Keys the caller cannot read are left out.
     */
    public List<? extends BaseData> findMatches(BaseData aQueryObj, IBaseDataMatcher.MatcherContext context)
        throws APIException
    {
        List<? extends BaseData> matched = itsDelegate.findMatches(aQueryObj, context);
        if (BaseUtil.isBlank(matched))
        {
            return null;
        }
               
        itsMatchingKeys = new ArrayList<String>(matched.size());
        for (int i = 0, len = matched.size(); i < len; i++ )
        {            
            BaseData matchedData = matched.get(i);            
            
            if (canRead(matchedData))
            { 
                itsMatchingKeys.add(matchedData.getKeyID());
            }
        }
        return null;
    }

    /**
     * Only the bulk findMatches path is supported; matching a single object always throws.
     */
    public boolean objectMatch(BaseData queryObj, BaseData target, IBaseDataMatcher.MatcherContext ctx)
        throws APIException
    {
        throw new RuntimeException("Not supported");
    }
}
