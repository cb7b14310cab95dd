/*
 * Holds what a successful portal request returns: the response body as UTF-8 text, the response
 * headers and the status code, all as public mutable fields.
 */
package com.albenex.pss.manager.logic.msiportal.service.http;

import org.eclipse.jetty.http.HttpFields;

public class PortalHttpResult {
	public String response;
	public HttpFields fields;
	public int statusCode;

	public PortalHttpResult(String response, HttpFields fields, int statusCode) {
		super();
		this.response = response;
		this.fields = fields;
		this.statusCode = statusCode;
	}

	@Override
	public String toString() {
		// Multi-line form, one field per line.
		return "PortalHttpResult{" +
		  "\nresponse=" + response +
		  "\nstatusCode=" + statusCode +
		  "\nfields=" + fields +
		  "\n}\n";
	}
}
