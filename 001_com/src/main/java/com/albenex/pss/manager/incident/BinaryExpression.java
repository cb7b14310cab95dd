/*
 * A node of an expression tree that joins two subexpressions with an operator. Its source position
 * is built from both operands, and it can be evaluated in memory only when both sides can.
 */
package com.albenex.pss.manager.incident;

public class BinaryExpression extends Expression {

	private final Token.Operator op;
	private final Expression lh;
	private final Expression rh;

	public BinaryExpression(final Expression lh, final Token.Operator op, final Expression rh) {
		// Reads both operands' positions, so lh and rh must be non-null.
		super(lh.getPosition().combine(rh.getPosition()));
		this.lh = lh;
		this.op = op;
		this.rh = rh;
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	public Expression getLeftExpression() {
		return lh;
	}

	public Token.Operator getOperator() {
		return op;
	}

	public Expression getRightExpression() {
		return rh;
	}

	@Override
	public String toString() {
		// Fully parenthesised: left x, some operator and right 1 print as "(x <operator> 1)", so
		// nested nodes keep their grouping.
		return "(" + lh + " " + op + " " + rh + ")";
	}

	@Override
	public boolean canEvaluateInMemory() {
		return lh.canEvaluateInMemory() && rh.canEvaluateInMemory();
	}

}
