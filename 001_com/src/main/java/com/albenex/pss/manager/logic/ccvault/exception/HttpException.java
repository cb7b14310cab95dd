package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A failed call to a remote HTTP service. The status is the HTTP status of the response, or 0 when
 * the failure has no status.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 2610487913360527081L;

	private final int statusCode;

	public HttpException(final String message, final int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpException(final String message) {
		// No status is known, so 0, which is never a real HTTP status.
		this(message, 0);
	}

	public HttpException(final String message, final Throwable cause) {
		super(message, cause);
		// A failure with a cause never has a status; getStatusCode gives 0.
		this.statusCode = 0;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
