/*
 * Applies NOT or a sign operator to one subexpression. Whether it can be evaluated in memory comes
 * from that operand, and toString brackets the operand, as in not (x) or -(x).
 */
package com.albenex.pss.manager.incident;

public class UnaryExpression extends Expression {
	
	private final Token.Operator op;
	private final Expression expr;

	public UnaryExpression(Token.Operator op, Expression expr, ExpressionSourcePosition position) {
		super(position);
		// Only enforced with assertions enabled; NOT, PLUS and MINUS pass.
		assert op.isNot() || op.isArithmetic();
		this.op = op;
		this.expr = expr;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}
	
	public Token.Operator getOperator() {
		return op;
	}
	
	public Expression getExpression() {
		return expr;
	}
	
	@Override
	public String toString() {
		return op + (op == Token.Operator.NOT ? " " : "") + "(" + expr + ")";
	}

	@Override
	public boolean canEvaluateInMemory() {
		return expr.canEvaluateInMemory();
	}

}
