/*
 * Combines a list of operands into one match decision for a source and a candidate, and offers
 * each result to a gatherer.
 */
package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;

import java.util.List;

public interface IMatcherOperator {
    public boolean process(
        List<IMatcherOperand> operands, BaseData source, BaseData candidate, IMatchesGatherer gatherer
    ) throws APIException;
}
