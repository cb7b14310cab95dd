/*
 * Declares one visit overload per expression node class. Each node's accept calls visit(this), so
 * the compiler picks the overload matching that node's class.
 */
package com.albenex.pss.manager.incident;

public interface ExpressionVisitor {
	void visit(BinaryExpression e);
	void visit(UnaryExpression e);
	void visit(IdentifierExpression e);
	void visit(BuiltInFunctionExpression e);
	void visit(DateAddExpression e);
	void visit(CaseExpression e);
	void visit(LiteralStringExpression e);
	void visit(LiteralDateExpression e);
	void visit(LiteralTimestampExpression e);
	void visit(LiteralNumberExpression e);
	void visit(LiteralBoolExpression e);
	void visit(LiteralNullExpression e);
}
