/*
 * Pairs a response body string with the Jetty HTTP headers that came with it, stored as given.
 */
package com.albenex.pss.manager.logic.ccvault;

import org.eclipse.jetty.http.HttpFields;

public class VaultResponse {
	public String response;
	public HttpFields headers;

	public VaultResponse(String response, HttpFields headers) {
		this.response = response;
		this.headers = headers;
	}
}
