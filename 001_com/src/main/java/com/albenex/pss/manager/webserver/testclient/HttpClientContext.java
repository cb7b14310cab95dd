/*
 * Per-request state for ContextHttpClient: its own authentication store, cookie manager and
 * optional user agent header. The context is stored as a request attribute under a fixed key, so
 * it travels with the request and can be read back in response listeners and authentication
 * proxies.
 */
package com.albenex.pss.manager.webserver.testclient;

import java.net.CookieManager;
import java.net.CookieStore;

import org.eclipse.jetty.client.HttpAuthenticationStore;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpField;

public class HttpClientContext {
	private static final String KEY = "vctxtkey";
	
	public AuthenticationStore authStore;
	public CookieManager cookieManager;
	public CookieStore cookieStore;
	public HttpField userAgentField;

	public HttpClientContext() {
		this.authStore = new HttpAuthenticationStore();
		this.cookieManager = new CookieManager();
		this.cookieStore = cookieManager.getCookieStore();
	}

	public static HttpClientContext getContext(Request req) {
		// Returns null when no context was ever set on the request.
		return (HttpClientContext) req.getAttributes().get(KEY);
	}
	public static void setContext(Request req, HttpClientContext context) {
		req.attribute(KEY, context);
	}
}
