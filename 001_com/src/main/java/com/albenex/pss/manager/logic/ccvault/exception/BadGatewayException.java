/*
 * Bad-gateway error built from a body and status or from a message alone. As a WithBackoff, it
 * tells callers to wait a default of 20 before retrying.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class BadGatewayException extends HttpException implements WithBackoff {
	private static final long serialVersionUID = 1L;

	public BadGatewayException(final String response, final int status) {
		super(response, status);
	}

	public BadGatewayException(final String message) {
		super(message);
	}

	@Override
	public long defaultBackoff() {
		return 20;
	}
}
