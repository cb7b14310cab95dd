/*
 * Holds a true or false literal with its source position; accept hands it to the visitor's
 * overload for this type, and toString prints the bare value.
 */
package com.albenex.pss.manager.incident;

/**
 * A true or false written in an expression.
 */
public class LiteralBoolExpression extends Expression {

	private final boolean value;

	public LiteralBoolExpression(boolean value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}

	public boolean getValue() {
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
