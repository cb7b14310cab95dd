/*
 * Builds Jetty HTTP requests from a stream path. Subclasses decide how a path becomes a full URI,
 * what the resource root is and which extra headers to send. newRequest is the one place where the
 * sanitise step, URI, method, headers, authorizer hook and optional timeout are combined.
 */
package com.albenex.pss.mediaserver.stream;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpMethod;

public abstract class RequestFactory {
	private final HttpClient httpClient;
	private final Authorizer authorizer;

	public RequestFactory(HttpClient httpClient, Authorizer authorizer) {
		this.httpClient = httpClient;
		this.authorizer = authorizer;
	}

	/** 
	 * Path to the resource to access excluding the query portion
	 */
	public abstract String getResourceRoot();
	
	public abstract String makeUri(String pathAndQuery);
	
	/**
	 * Override to return any custom headers to set on all new requests.
	 */
	public Map<String, String> getHeaders() {
		// Null means no extra headers, and newRequest checks for it.
		return null;
	}
	
	public String sanitisePath(String path) {
		return path;
	}

	public Request newRequest(String pathAndQuery, HttpMethod method) {
		return newRequest(pathAndQuery, method, 0);
	}

	/**
	 * The path is sanitised before makeUri sees it. Headers are added only when the map is
	 * non-null and non-empty. The authorizer runs when the request begins, not here. A timeout of
	 * zero or less sets no timeout.
	 */
	public Request newRequest(String pathAndQuery, HttpMethod method, long timeoutMs) {
		pathAndQuery = sanitisePath(pathAndQuery);
		var req = httpClient.newRequest(makeUri(pathAndQuery)).method(method);
		var headers = getHeaders();
		if (headers != null && !headers.isEmpty())
			req.headers(h -> headers.forEach(h::add));
		if (authorizer != null) {
			req.onRequestBegin(authorizer::authorize);
		}
		if (timeoutMs > 0)
			req.timeout(timeoutMs, TimeUnit.MILLISECONDS);
		return req;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	protected Authorizer getAuthorizer() {
		return authorizer;
	}
}
