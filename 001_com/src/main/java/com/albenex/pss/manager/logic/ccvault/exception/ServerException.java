/*
 * Terminal error carrying a message and whatever HTTP status the caller passes.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class ServerException extends TerminalException {
	private static final long serialVersionUID = -472144776269904958L;

	public ServerException(final String message, final int status) {
		super(message, status);
	}
}
