package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;

import java.util.List;

/**
 * Adds matches to a list. This can also be considered a configuration manager match event handler.
 */
public interface IMatchesGatherer {
    /**
     * A false return is treated by MatcherOperator as if the operand had not matched.
     */
    public boolean addMatch(BaseData candidate, BaseData source) throws APIException;
    public List getMatches();
    public void setFilter(IExpressionFilter f);
}
