/*
 * Checked exception the portal HTTP client uses to report a failed connection attempt.
 */
package com.albenex.pss.manager.logic.msiportal.service.http;

class PortalConnectException extends Exception {
	private static final long serialVersionUID = -6937216389670549299L;

	public PortalConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
