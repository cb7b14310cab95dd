/*
 * Authentication failure that carries either a response body with its HTTP status or just a
 * message, both handed to HttpException.
 */
package com.albenex.pss.manager.logic.ccvault.exception;

public class AuthException extends HttpException {
	private static final long serialVersionUID = -305814439012934639L;

	public AuthException(final String response, final int status) {
		super(response, status);
	}

	public AuthException(final String message) {
		super(message);
	}
}
