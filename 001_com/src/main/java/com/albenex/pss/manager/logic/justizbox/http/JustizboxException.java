/*
 * Carries an error body parsed from the remote service, together with the HTTP status code and the
 * response headers (null when the two-argument constructor is used), as a subtype of the shared
 * HTTP exception.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.justizbox.dto.JustizboxErrorDto;

import org.eclipse.jetty.http.HttpFields;

public class JustizboxException extends HttpException {

	private static final long serialVersionUID = -1306729283554110490L;

	private final JustizboxErrorDto error;

	private final HttpFields headers;

	public JustizboxException(final JustizboxErrorDto error, final int statusCode, final HttpFields headers) {
		super(error.toString(), statusCode);
		this.error = error;
		this.headers = headers;
	}

	public JustizboxException(final JustizboxErrorDto error, final int statusCode) {
		this(error, statusCode, null);
	}

	public JustizboxErrorDto getError() {
		return error;
	}

	@Override
	public String getMessage() {
		// Prefers the error text from the parsed body over the string form that was handed to the
		// superclass.
		if (error != null) {
			return error.getErrorMessage();
		}
		return super.getMessage();
	}

	/**
	 * Suggests a retry for status 429 and any 5xx: for example 503 gives true and 404 gives false.
	 */
	public boolean shouldRetry() {
		return getStatusCode() == 429 || getStatusCode() >= 500;
	}

	public HttpFields getHeaders() {
		return headers;
	}
}
