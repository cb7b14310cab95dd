/*
 * Error raised while scanning an expression or reading a number literal, tagged with the offending
 * source span.
 */
package com.albenex.pss.manager.incident;

public class ExpressionTokenizerException extends ExpressionException {

	private static final long serialVersionUID = -3293398540844137475L;

	public ExpressionTokenizerException(String message, ExpressionSourcePosition position) {
		super(message, position);
	}

}
