/*
 * Checked exception the portal HTTP client returns when the server answers 404.
 */
package com.albenex.pss.manager.logic.msiportal.service.http;

class PortalNotFoundException extends Exception {
	private static final long serialVersionUID = -7590017293127891047L;

	public PortalNotFoundException(String message) {
		super(message);
	}
}
