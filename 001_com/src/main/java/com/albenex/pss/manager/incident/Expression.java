package com.albenex.pss.manager.incident;

/**
 * Base of the expression tree; each node keeps its source position for error reporting.
 */
public abstract class Expression {

	private ExpressionSourcePosition position;

	protected Expression(final ExpressionSourcePosition position) {
		this.position = position;
	}

	public ExpressionSourcePosition getPosition() {
		return position;
	}

	public abstract void accept(ExpressionVisitor visitor);

	/**
	 * Whether the expression can be evaluated on an in-memory object.
	 *
	 * @return true if in-memory evaluation is possible
	 */
	public boolean canEvaluateInMemory() {
		// Leaf nodes allow in-memory evaluation unless they override this.
		return true;
	}

}
