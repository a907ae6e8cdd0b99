/*
 * Adapts IDObject.matches to the matcher operand interface through one shared instance created on
 * first request.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.config.expressions.MatcherOperand;

public class IDObjectMatcher
    extends MatcherOperand
{

    private static IDObjectMatcher itsInstance = null;
    
    protected IDObjectMatcher()
    {
    }
    
    public static IDObjectMatcher getInstance()
    {
        if (itsInstance == null)
            itsInstance = new IDObjectMatcher();
        
        return itsInstance;
    }

    @Override
    public boolean objectMatch(BaseData template, BaseData matchCandidate, IBaseDataMatcher.MatcherContext matcherContext)
        throws APIException
    {
        // The candidate is the receiver and the template the argument, so wildcard segments on
        // either side match anything; both must be IDObjects or the casts fail.
        return (((IDObject)matchCandidate).matches ((IDObject) template));
    }
}
