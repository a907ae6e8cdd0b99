/*
 * An operand in a matcher expression: it reports whether it is itself an expression, and it
 * evaluates against a source and a candidate.
 */
package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;

public interface IMatcherOperand {
    public boolean isExpression();
    public BaseData evaluate(BaseData source, BaseData candidate) throws APIException;
}
