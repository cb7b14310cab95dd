/*
 * Marks a null literal with its source position; it carries no value, so visitors tell it apart by
 * type alone, and it prints as null.
 */
package com.albenex.pss.manager.incident;

/**
 * The literal null written in an expression.
 */
public class LiteralNullExpression extends Expression {

	public LiteralNullExpression(ExpressionSourcePosition position) {
		super(position);
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "null";
	}

}
