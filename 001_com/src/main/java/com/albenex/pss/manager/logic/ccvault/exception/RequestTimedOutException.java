/*
 * Timeout error that implements WithBackoff with a default backoff of 0. Callers that follow this
 * value retry the request without waiting.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class RequestTimedOutException extends HttpException implements WithBackoff {
	private static final long serialVersionUID = -8459428065250026823L;

	public RequestTimedOutException(final String response, final int status) {
		super(response, status);
	}

	public RequestTimedOutException(final String message) {
		super(message);
	}

	@Override
	public long defaultBackoff() {
		return 0;
	}
}
