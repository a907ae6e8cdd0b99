package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;

/**
 * Filters matches as they are collected. If this filter returns false, the matcher must continue looking for
 * additional matches, as appropriate.
 */
public interface IExpressionFilter {
    /**
     * Returns true to accept the candidate; false rejects it without ending the search.
     */
    public boolean keep(BaseData candidate) throws APIException;
}
