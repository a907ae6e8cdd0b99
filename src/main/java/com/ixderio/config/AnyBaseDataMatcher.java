/*
 * Singleton matcher that accepts an object when it is an instance of the pattern's runtime class,
 * so subclass instances match too. A null pattern matches anything, while a null object or a
 * pattern flagged as null never matches.
 */
package com.ixderio.config;

import com.ixderio.APIException;

public class AnyBaseDataMatcher extends BaseMatcher
{
    private AnyBaseDataMatcher() {}

    public static IBaseDataMatcher itsInstance = new AnyBaseDataMatcher();

    public static IBaseDataMatcher getInstance()
    {
        return itsInstance;
    }

    @Override
	public boolean objectMatch(BaseData pattern, BaseData object, IBaseDataMatcher.MatcherContext context)
        throws APIException
    {
        if (pattern == null)
            return true;
        if (object == null)
            return false;
        if (pattern._getIsNull())
            return false;

        return pattern.getClass().isInstance(object);
    }
}
