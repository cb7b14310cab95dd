package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A failure that retrying the same request cannot mend, so callers stop instead of trying again.
 */
public class TerminalException extends HttpException {
	private static final long serialVersionUID = -6022715040358251383L;

	/**
	 * Extends HttpException, so its catches take these too; catch this type first to stop
	 * retrying.
	 */
	public TerminalException(final String message, final int status) {
		super(message, status);
	}

	public TerminalException(final String message) {
		super(message);
	}

	public TerminalException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
