/*
 * Hands a Jetty body built by the caller to HttpRequest.send unchanged, so the caller controls how
 * the body is produced.
 */
package com.albenex.pss.util.http;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpMethod;

/**
 * A request whose body is a given Jetty content.
 */
public class HttpContentProviderRequest extends HttpRequest {

    private final Request.Content content;

    public HttpContentProviderRequest(VdsHttpClient client, String uri, HttpMethod method, Request.Content content) {
        super(client, uri, method);
        this.content = content;
    }

    /**
     * Returns the same content object on every call, so each send() attaches it as is.
     */
    @Override
    protected Request.Content getContentProvider() {
        return content;
    }
}
