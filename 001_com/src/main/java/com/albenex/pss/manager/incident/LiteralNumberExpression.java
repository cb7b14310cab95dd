/*
 * Holds a whole-number literal as a long with its source position; accept dispatches to the
 * visitor's overload for this type, and toString prints the digits, e.g. -42.
 */
package com.albenex.pss.manager.incident;

/**
 * A whole number written in an expression.
 */
public class LiteralNumberExpression extends Expression {

	private final long value;

	public LiteralNumberExpression(long value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
