/*
 * Error raised for malformed expression text at one source position.
 */
package com.albenex.pss.manager.incident;

public class ExpressionSyntaxException extends ExpressionException {
	private static final long serialVersionUID = -8012419236965060224L;

	public ExpressionSyntaxException(String message, ExpressionSourcePosition position) {
		super(message, position);
	}
}
