/*
 * Holds one context's authentication store and cookies, and attaches itself to a Jetty request as
 * an attribute so the client classes can find it again.
 */
package com.albenex.devAgentComms.impl.http;

import java.net.CookieManager;
import java.net.CookieStore;

import org.eclipse.jetty.client.HttpAuthenticationStore;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.Request;

public class HttpClientContext {
    private static final String KEY = "vctxtkey";
    public AuthenticationStore authStore;
    public CookieManager cookieManager;
    public CookieStore cookieStore;

    public HttpClientContext() {
        this.authStore = new HttpAuthenticationStore();
        this.cookieManager = new CookieManager();
        // cookieStore is the manager's own store, so cookies put through cookieManager are the
        // ones read back through cookieStore.
        this.cookieStore = cookieManager.getCookieStore();
    }

    static public HttpClientContext getContext(Request req) {
        return (HttpClientContext)req.getAttributes().get(KEY);
    }
    static public void setContext(Request req, HttpClientContext context) {
        req.attribute(KEY, context);
    }
}
