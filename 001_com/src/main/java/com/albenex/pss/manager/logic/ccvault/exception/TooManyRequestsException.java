/*
 * Rate-limit error built from a body and status or from a message alone. As a WithBackoff, it
 * gives a default backoff of 60, three times the bad-gateway default of 20.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * Too many requests were issued
 */
public class TooManyRequestsException extends HttpException implements WithBackoff {
	private static final long serialVersionUID = -4228391443771792049L;

	public TooManyRequestsException(final String response, final int status) {
		super(response, status);
	}

	public TooManyRequestsException(final String message) {
		super(message);
	}

	@Override
	public long defaultBackoff() {
		return 60;
	}
}
