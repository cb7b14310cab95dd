/*
 * Extends Jetty's HttpClient so each request carries its own HttpClientContext, with its own
 * cookies and credentials. A request made through newRequest with a context gets that context
 * stored as a request attribute and gets the context's cookies for its URI. It also gets a header
 * listener that sends Set-Cookie fields into the context's CookieManager. The client's own cookie
 * store is empty, and its authentication store is a ContextualAuthenticationStore, which finds
 * credentials through the context of the request being handled.
 */
package com.albenex.devAgentComms.impl.http;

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
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ContextHttpClient extends HttpClient {
    final ContextualAuthenticationStore virtualAuthStore = new ContextualAuthenticationStore();

    public ContextHttpClient(HttpClientTransport transport, SslContextFactory sslContextFactory) {
        super(transport, sslContextFactory);
        // An empty store keeps nothing, so a request gets cookies only from its context in
        // setupRequest.
        setCookieStore(new HttpCookieStore.Empty());
    }

    @Override
    public AuthenticationStore getAuthenticationStore() {
        return virtualAuthStore;
    }

    public Request newRequest(URI uri, HttpClientContext httpContext) {
        Request req = super.newRequest(uri);
        setupRequest(req, httpContext);
        return req;
    }

    @Override
    protected Request copyRequest(HttpRequest oldRequest, URI newURI) {
        Request req = super.copyRequest(oldRequest, newURI);
        // Jetty builds follow-up requests, such as redirects, through copyRequest; reading the
        // context from the old request keeps the new one on the same cookies and credentials.
        HttpClientContext ctxt = HttpClientContext.getContext(oldRequest);
        setupRequest(req, ctxt);
        return req;
    }

    private void setupRequest(Request req, HttpClientContext ctxt) {
        if (ctxt == null) return;
        HttpClientContext.setContext(req, ctxt);
        URI uri = req.getURI();
        if (uri != null) {
            for (HttpCookie cookie : ctxt.cookieStore.get(uri)) {
                req.cookie(cookie);
            }
        }
        req.onResponseHeader(new Response.HeaderListener() {
            @Override
            public boolean onHeader(Response response, HttpField field) {
                HttpHeader fieldHeader = field.getHeader();
                if (fieldHeader != null) {
                    switch (fieldHeader) {
                        case SET_COOKIE:
                        case SET_COOKIE2: {
                            storeCookie(ctxt.cookieManager, response.getRequest().getURI(), field);
                            return false; // intercept so that the core http-client's cookiestore never sees the cookie
                        }
                    }
                }
                return true;
            }
        });
    }

    private void storeCookie(CookieManager cookieManager, URI uri, HttpField field) {
        try {
            String value = field.getValue();
            if (value != null) {
                Map<String, List<String>> header = new HashMap<String, List<String>>(1);
                // The map key is the header's own name, Set-Cookie or Set-Cookie2, which
                // CookieManager.put uses to find the cookies to parse for this URI.
                header.put(field.getHeader().asString(), Collections.singletonList(value));
                cookieManager.put(uri, header);
            }
        } catch (IOException e) { }
    }
}
