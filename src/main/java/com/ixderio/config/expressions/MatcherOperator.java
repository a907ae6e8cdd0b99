/*
 * Evaluates operands in order and asks a subclass's stop test after each one whether to quit; this
 * is how OR and AND are built. Each non-null result is offered to the gatherer, and a refusal
 * turns it into a miss. The outcome is whether the last evaluated result is non-null.
 */
package com.ixderio.config.expressions;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.config.BaseData;

import java.util.Iterator;
import java.util.List;

public abstract class MatcherOperator implements IMatcherOperator {

    protected abstract boolean stop(BaseData o);

    public boolean process(
        List<IMatcherOperand> operands, BaseData source, BaseData candidate, IMatchesGatherer gatherer)
        throws APIException {
        
        int n = BaseUtil.size(operands);
        // An empty or null operand list counts as a match.
        if (n == 0) {
            // note: don't need to populate the gatherer, since the expression matches.
            assert(gatherer == null || (gatherer instanceof SingleMatchStore));
            return true;
        }

        Iterator iter = BaseUtil.iterator(operands);
        BaseData result = null;
        while (iter.hasNext()) {
            result = ((IMatcherOperand)iter.next()).evaluate(source, candidate);
            if (result != null && gatherer != null) {
                if (!gatherer.addMatch(result,candidate)) {
                    // A refused match is treated as a miss, both by the stop test and by the final
                    // outcome.
                    result = null;
                }
            }
            if (stop(result)) {
                break;
            }
        }
        // AND with operands A hit and B miss stops at B, so the result is null and the answer is
        // false. OR with A miss and B hit stops at B, so the answer is true. If every OR operand
        // misses, the last result is null and the answer is false.
        return (result != null);
    }

    private static final class OrOperator extends MatcherOperator {
        /**
         * OR stops at the first non-null result that the gatherer kept.
         */
        protected boolean stop(BaseData o) {
            return (o != null);
        }
    }
    public static final IMatcherOperator OR = new OrOperator();

    private static final class AndOperator extends MatcherOperator {
        /**
         * AND stops at the first miss.
         */
        protected boolean stop(BaseData o) {
            return (o == null);
        }
    }
    public static final IMatcherOperator AND = new AndOperator();
}
