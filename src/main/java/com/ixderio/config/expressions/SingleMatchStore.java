package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;

import java.util.List;

/**
 * Gatherer that keeps only the most recent accepted match; getMatches is not supported.
 */
public class SingleMatchStore implements IMatchesGatherer {

    private IExpressionFilter itsFilter;
    private BaseData itsCfgMgrBD;

    public SingleMatchStore() {
    }

    public SingleMatchStore(IExpressionFilter f) {
        setFilter(f);
    }

    /**
     * A candidate equal to source is stored without consulting the filter; candidate must not be
     * null.
     */
    public boolean addMatch(BaseData candidate, BaseData source) throws APIException {
        // don't know whether this is from the base caller or part of an
        // 'and' expression we'll first test/apply the filter to all matches:
        if (!candidate.equals(source)) {
            if (itsFilter != null) {
                if (!itsFilter.keep(candidate)) {
                    // not loading this one:
                    return false;
                }
            }
        }
        // store:
        itsCfgMgrBD = candidate;
        // done:
        return true;
    }

    public List getMatches() {
        // cannot describe a list of matches:
        assert(false) : "This gatherer is used to store a single match.";
        return null;
    }

    public BaseData getMatch() {
        return itsCfgMgrBD;
    }

    public void setFilter(IExpressionFilter f) {
        itsFilter = f;
    }
}
