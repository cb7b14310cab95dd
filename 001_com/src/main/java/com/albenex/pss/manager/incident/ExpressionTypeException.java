/*
 * Type-checking error placed at the source span of the offending expression; the variant that
 * takes a cause reuses the cause's message.
 */
package com.albenex.pss.manager.incident;

public class ExpressionTypeException extends ExpressionException {

	private static final long serialVersionUID = -2731589850226359890L;

	ExpressionTypeException(Throwable cause, Expression e) {
		super(cause.getMessage(), cause, e.getPosition());
	}

	ExpressionTypeException(String message, Expression e) {
		super(message, e.getPosition());
	}

}
