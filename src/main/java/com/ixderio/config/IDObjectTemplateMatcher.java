package com.ixderio.config;

import com.ixderio.APIException;

/**
 *
 * This class matches the specified template IDObject with the desired 
 * match candidate by using IDObject.matches(). 
 *
 */
public class IDObjectTemplateMatcher
    extends BaseMatcher
{

    private static IDObjectTemplateMatcher itsInstance = null;
    
    protected IDObjectTemplateMatcher()
    {
    }
    
    public static IBaseDataMatcher getInstance()
    {
        if (itsInstance == null)
            itsInstance = new IDObjectTemplateMatcher();
        
        return itsInstance;
    }

    @Override
    public boolean objectMatch(BaseData template, BaseData matchCandidate, IBaseDataMatcher.MatcherContext matcherContext)
        throws APIException
    {
        // Opposite roles to IDObjectMatcher: the template's path is the candidate and
        // matchCandidate is the pattern.
        return (((IDObject)template).matches ((IDObject) matchCandidate));
    }
}
