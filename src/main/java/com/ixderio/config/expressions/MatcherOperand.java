/*
 * Base class for leaf operands: evaluating one runs its own objectMatch with a null context and
 * yields the candidate itself on a match, or null otherwise.
 */
package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.BaseMatcher;

public abstract class MatcherOperand extends BaseMatcher implements IMatcherOperand {
    public BaseData evaluate(BaseData source, BaseData candidate) throws APIException {
        // Subclasses' objectMatch must accept a null context here.
        if (objectMatch(source,candidate,null)) {
            return candidate;
        }
        return null;
    }

    public boolean isExpression() {
        return false;
    }
}
