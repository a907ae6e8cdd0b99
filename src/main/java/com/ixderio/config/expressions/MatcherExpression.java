/*
 * Joins an operator and its operands into a matcher that can also act as an operand, so
 * expressions can nest inside other expressions. As a matcher, objectMatch gives the operands and
 * the shared gatherer to the operator, then checks the candidate against the filter. As an
 * operand, evaluate uses a fresh SingleMatchStore so that one value comes back. Setting the filter
 * also pushes it into the gatherer, so the gatherer filters added matches the same way.
 */
package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.BaseMatcher;
import com.ixderio.config.IBaseDataMatcher;

import java.util.ArrayList;
import java.util.List;

public class MatcherExpression extends BaseMatcher implements IMatcherOperand {
    private final IMatcherOperator itsOperator;
    private IMatchesGatherer itsGatherer;
    private IExpressionFilter itsFilter;
    private List<IMatcherOperand> itsOperands;


    public MatcherExpression(IMatcherOperator o, List<IMatcherOperand> operands, IMatchesGatherer g, 
            IExpressionFilter f) {
        assert(o != null);
        itsOperator = o;
        // Copies the list so later addOperand calls leave the caller's list alone. operands must
        // not be null, because the ArrayList copy constructor throws on null.
        itsOperands = new ArrayList<IMatcherOperand>(operands);
        // The gatherer is set before the filter, so the setFilter call that follows is what pushes
        // the filter into it.
        setGatherer(g);
        setFilter(f);
    }


    public void addOperand(IMatcherOperand op) {
        if (itsOperands == null) {
            itsOperands = new ArrayList<IMatcherOperand>();
        }
        itsOperands.add(op);
    }


    public void setGatherer(IMatchesGatherer g) {
        itsGatherer = g;
        if (itsGatherer != null) {
            // Only a non-null filter is pushed here, whereas setFilter pushes null too and so
            // clears the gatherer's filter.
            if (itsFilter != null) {
                itsGatherer.setFilter(itsFilter);
            }
        }
    }


    public void setFilter(IExpressionFilter f) {
        itsFilter = f;
        if (itsGatherer != null) {
            itsGatherer.setFilter(f);
        }
    }


    public boolean objectMatch(BaseData source, BaseData candidate, IBaseDataMatcher.MatcherContext x) throws APIException {
        boolean matches = itsOperator.process(itsOperands,source,candidate,itsGatherer);
        // The filter is checked only after the operator reports a match, and it can turn that
        // match into false.
        if (matches && itsFilter != null) {
            matches = itsFilter.keep(candidate);
        }
        return matches;
    }


    public boolean isExpression() {
        return true;
    }

    /**
     * Evaluates this match operand. Builds a gatherer that collects one value only.
     */
    public BaseData evaluate(BaseData source, BaseData candidate) throws APIException {
        // A new store for each call. Its addMatch runs the filter on each operand result that
        // differs from the candidate, and it keeps the last result it accepts.
        SingleMatchStore match = new SingleMatchStore(itsFilter);
        if (itsOperator.process(itsOperands,source,candidate,match)) {
            // With no operands the operator matches without storing anything, so the candidate
            // stands as the match, as a leaf operand returns it.
            BaseData result = itsOperands.isEmpty() ? candidate : match.getMatch();
            // The filter runs again on the final result, so a result equal to the candidate, which
            // the store let through unfiltered, is still checked.
            if (itsFilter == null || itsFilter.keep(result)) {
                return result;
            }
        }
        return null;
    }
}
