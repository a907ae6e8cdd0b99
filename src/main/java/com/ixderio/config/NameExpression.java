/*
 * Evaluates a BaseData object against two lists of NameOperator tests, name operands and path
 * operands, combined by AND or OR chosen at construction. The constructor picks the operator
 * object and hands it both lists, and evaluate delegates to it. With AND, each list passes if any
 * of its operands passes, and both lists must pass; with OR, any single operand in either list is
 * enough. Both treat having no operands at all as a match.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Library class for performing configmgr name selection.
 */
public class NameExpression {

	public static final int AND = 0;
	public static final int OR = 1;

	private IOperator itsOperator;

	public NameExpression(List<? extends NameOperator> nameOperands, List<? extends NameOperator> pathOperands, int operator) {
		setOperator(operator);

		IOperator internalOperator = getOperator();
		internalOperator.setNameOperands(nameOperands);
		internalOperator.setPathOperands(pathOperands);
	}

	public boolean evaluate(BaseData data) throws APIException {
		return getOperator().evaluate(data);
	}

	private void setOperator(int operator) {
		// Only AND selects AndOperator; OR and every other value fall through to OrOperator.
		switch (operator) {
		case AND:
			itsOperator = new AndOperator();
			break;
		default:
			itsOperator = new OrOperator();
			break;
		}
	}

	private IOperator getOperator() {
		return itsOperator;
	}

	class AndOperator implements IOperator {

		/**
		 * The lists are stored as given, so later changes the caller makes to them affect
		 * evaluation.
		 */
		protected List<? extends NameOperator> itsNameOperands;
		protected List<? extends NameOperator> itsPathOperands;

		public void setNameOperands(List<? extends NameOperator> nameOperands) {
			itsNameOperands = nameOperands;
		}

		public void setPathOperands(List<? extends NameOperator> pathOperands) {
			itsPathOperands = pathOperands;
		}

		protected List<? extends NameOperator> getNameOperands() {
			return itsNameOperands;
		}

		protected List<? extends NameOperator> getPathOperands() {
			return itsPathOperands;
		}

		/*
		 * NOTE: Operators are evaluated in strict left-to-right order; the
		 * name operands are evaluated before the path operands.
		 */
		public boolean evaluate(BaseData data) throws APIException {
			List<? extends NameOperator> nameOperands = getNameOperands();
			List<? extends NameOperator> pathOperands = getPathOperands();

			// No operands means automatically true for AND
			if (BaseUtil.isBlank(nameOperands) && BaseUtil.isBlank(pathOperands)) {
				return true;
			}
			
			// The path list is not evaluated once the name list fails. Example: names [a, b] and
			// paths [p] give (a or b) and p.
			if (!evaluateOperands(nameOperands, data)) {
				return false;
			}

			return evaluateOperands(pathOperands, data);
		}

		// An empty operand list succeeds; otherwise stops at the first operand that succeeds
		private boolean evaluateOperands(List<? extends NameOperator> operands, BaseData data) throws APIException {
			boolean success = false;

			Iterator<? extends NameOperator> nameOperators = BaseUtil.iterator(operands);

			success = !nameOperators.hasNext();
			while (nameOperators.hasNext() && !success) {
				success = nameOperators.next().evaluate(data);
			}

			return success;
		}

	}

	/**
	 * Reuses AndOperator's operand storage and replaces only evaluate.
	 */
	class OrOperator extends AndOperator {

		@Override
		public boolean evaluate(BaseData data) throws APIException {
			boolean success = false;

			// Names are copied before paths, so name operands are tried first, and evaluation
			// stops at the first one that returns true.
			List<NameOperator> collated = new ArrayList<NameOperator>();
			BaseUtil.addAll(getNameOperands(), collated);
			BaseUtil.addAll(getPathOperands(), collated);

			// No operands means automatically true for OR
			if (BaseUtil.isBlank(collated)) {
				return true;
			}

			Iterator<NameOperator> nameOperators = collated.iterator();

			while (nameOperators.hasNext() && !success) {
				success = nameOperators.next().evaluate(data);
			}

			return success;
		}
	}

	interface IOperator {

		void setNameOperands(List<? extends NameOperator> nameOperands);

		void setPathOperands(List<? extends NameOperator> pathOperands);

		boolean evaluate(BaseData data) throws APIException;
	}
}
