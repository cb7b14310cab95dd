/*
 * Checked exception for portal requests that end with 408, 429, 503 or 504, or whose response
 * fails through EOF or a socket timeout.
 */
package com.albenex.pss.manager.logic.msiportal.service.http;

class PortalTimedOutException extends Exception {
	private static final long serialVersionUID = -6937216389670549299L;

	public PortalTimedOutException(String message) {
		super(message);
	}

	public PortalTimedOutException(String message, Throwable cause) {
		super(message, cause);
	}
}
