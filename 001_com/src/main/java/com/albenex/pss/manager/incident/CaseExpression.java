/*
 * A case expression made of an ordered list of when/then pairs and an optional else. It can be
 * evaluated in memory only when every when, every then and the else, if present, can be.
 * getValueClauses gathers the expressions that can supply the result.
 */
package com.albenex.pss.manager.incident;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Expression {

	/**
	 * Both parts must be non-null, because canEvaluateInMemory and the outer toString call methods
	 * on them.
	 */
	public static class Case {
		private Expression when;
		private Expression then;

		public Case(final Expression when, final Expression then) {
			this.when = when;
			this.then = then;
		}

		public Expression getWhen() {
			return when;
		}

		public Expression getThen() {
			return then;
		}

		public boolean canEvaluateInMemory() {
			return when.canEvaluateInMemory() && then.canEvaluateInMemory();
		}

	}

	private List<Case> cases;
	private Expression elseExpression;

	public CaseExpression(final List<Case> cases, final Expression elseExpression,
			final ExpressionSourcePosition position) {
		super(position);
		this.cases = cases;
		this.elseExpression = elseExpression;
	}

	public List<Case> getCases() {
		return cases;
	}

	/**
	 * Returns the then values in case order, with the else added last only when present;
	 * conditions are left out. Two cases plus an else give three expressions.
	 */
	public List<Expression> getValueClauses() {
		final var result = new ArrayList<Expression>();
		for (final var c : cases) {
			result.add(c.getThen());
		}
		if (elseExpression != null) {
			result.add(elseExpression);
		}
		return result;
	}

	public Expression getElse() {
		return elseExpression;
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Produces, for example, "case when a then b else c end"; the else part is omitted when it
		// is null.
		final var sb = new StringBuilder("case");
		for (final var c : cases) {
			sb.append(" when ");
			sb.append(c.when.toString());
			sb.append(" then ");
			sb.append(c.then.toString());
		}
		if (elseExpression != null) {
			sb.append(" else ");
			sb.append(elseExpression.toString());
		}
		sb.append(" end");
		return sb.toString();
	}

	@Override
	public boolean canEvaluateInMemory() {
		// The cases list must be non-null. An empty list passes allMatch, leaving the result to
		// the else expression.
		return cases.stream().allMatch(Case::canEvaluateInMemory)
				&& (elseExpression == null || elseExpression.canEvaluateInMemory());
	}

}
