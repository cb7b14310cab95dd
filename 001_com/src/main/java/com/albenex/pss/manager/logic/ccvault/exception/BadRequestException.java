/*
 * Terminal error for a rejected request, always built with the given message and status 400.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class BadRequestException extends TerminalException {
	private static final long serialVersionUID = -4344145800966760597L;

	public BadRequestException(final String message) {
		super(message, 400);

	}
}
