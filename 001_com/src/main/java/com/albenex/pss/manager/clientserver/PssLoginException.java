/*
 * Base for login failures; both constructors pass a ConErr, and optionally a message, straight to
 * ServerConnectionException.
 */
package com.albenex.pss.manager.clientserver;

public class PssLoginException extends ServerConnectionException {

	private static final long serialVersionUID = 2983123936393921479L;

	public PssLoginException(ConErr cause) {
		super(cause);
	}

	public PssLoginException(ConErr cause, String message) {
		super(cause, message);
	}

}
