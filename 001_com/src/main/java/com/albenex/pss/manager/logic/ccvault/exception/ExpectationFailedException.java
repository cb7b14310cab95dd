/*
 * HttpException subtype built either from a response body and status or from a message alone.
 * Unlike several sibling types, it offers no backoff.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class ExpectationFailedException extends HttpException {
	private static final long serialVersionUID = 5700533482279933993L;

	public ExpectationFailedException(final String response, final int status) {
		super(response, status);
	}

	public ExpectationFailedException(final String message) {
		super(message);
	}
}
