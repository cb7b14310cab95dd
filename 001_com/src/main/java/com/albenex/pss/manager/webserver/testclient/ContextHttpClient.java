/*
 * Jetty HTTP client whose cookies, user agent and authentication come from a per-request
 * HttpClientContext instead of the shared client. newRequest attaches the context as a request
 * attribute, adds the cookies stored for the URI, sets the context's user agent header and
 * registers a listener that diverts Set-Cookie headers into the context's CookieManager.
 * copyRequest repeats that setup, so requests Jetty copies from an original keep its context.
 * Authentication goes through ContextualAuthenticationStore, which reads the context back from
 * each request.
 */
package com.albenex.pss.manager.webserver.testclient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.HttpRequest;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.HttpCookieStore;

public class ContextHttpClient extends HttpClient {
	
	/**
	 * Returned by getAuthenticationStore, so Jetty's authentication lookups are routed through the
	 * context attached to each request.
	 */
	final ContextualAuthenticationStore virtualAuthStore = new ContextualAuthenticationStore();

	public ContextHttpClient(HttpClientTransport transport) {
		super(transport);
		// The client-wide cookie store keeps nothing, so no cookies are shared across contexts
		// through the client; each context holds its own.
		setCookieStore(new HttpCookieStore.Empty());
		// No client-wide user agent is sent; a context may supply one in setupRequest.
		setUserAgentField(null);
	}

	@Override public AuthenticationStore getAuthenticationStore() {
		return virtualAuthStore;
	}

	public Request newRequest(URI uri, HttpClientContext httpContext) {
		Request req = super.newRequest(uri); 
		setupRequest(req, httpContext);
		return req;
	}

	@Override protected Request copyRequest(HttpRequest oldRequest, URI newURI) {
		Request req = super.copyRequest(oldRequest, newURI);
		HttpClientContext ctxt = HttpClientContext.getContext(oldRequest);
		setupRequest(req, ctxt);
		return req;
	}


	private void setupRequest(Request req, final HttpClientContext ctxt) {
		// Requests made without a context get none of the cookie, user agent or listener setup
		// below.
		if (ctxt == null) return;

		HttpClientContext.setContext(req, ctxt);
		
		// Set up the cookies for this request
		URI uri = req.getURI();
		if (uri != null) {
			for (HttpCookie cookie : ctxt.cookieStore.get(uri)) {
				req.cookie(cookie);
			}
		}
		
		// Set the user agent
		if (ctxt.userAgentField != null) req.headers((headers) -> headers.put(ctxt.userAgentField));
		
		// Intercept cookies received in response and store them in the
		// context's own cookie manager.
		req.onResponseHeader(new Response.HeaderListener() {
            @Override public boolean onHeader(Response response, HttpField field) {
            	HttpHeader fieldHeader = field.getHeader();
            	if (fieldHeader != null) {
	            	switch (fieldHeader) {
						case SET_COOKIE:
						case SET_COOKIE2: {
	            			storeCookie(ctxt.cookieManager, response.getRequest().getURI(), field);
	            			// Returning false keeps Jetty from processing this header, so only the
	            			// context's CookieManager receives the cookie.
	            			return false; // Block it from the jetty impl
	            		}
	            		default:
	            			break;
	            	}
	            }
            	return true; // Give it to the jetty impl
            }
        });
	}

	private void storeCookie(CookieManager cookieManager, URI uri, HttpField field) {
		try {
			String value = field.getValue();
			if (value != null) {
				// CookieManager.put takes a header map, so the single header is wrapped under its
				// own name; if put fails, the cookie is dropped silently.
				Map<String, List<String>> header = new HashMap<>(1);
				header.put(field.getHeader().asString(), Collections.singletonList(value));
				cookieManager.put(uri, header);
			}
		} catch (IOException ignore) {}
	}
}
