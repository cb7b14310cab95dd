package com.albenex.pss.manager.logic.msiportal.service.http;

/**
 * Failure passed on when the portal refuses the credentials (401 or 403).
 */
class PortalAuthException extends Exception {
	private static final long serialVersionUID = 3418590265710329870L;

	public PortalAuthException(int statusCode) {
		// The status code is kept only in the message, for example "Not authorised (403)".
		super("Not authorised (" + statusCode + ")");
	}
}
