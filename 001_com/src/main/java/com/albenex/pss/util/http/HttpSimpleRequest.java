/*
 * Sends an optional InputStream as the body through HttpRequest.streamContent, so any rate limiter
 * and read progress set on the request apply to it.
 */
package com.albenex.pss.util.http;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpMethod;

/**
 * A request whose body, if any, is read from an InputStream.
 */
public class HttpSimpleRequest extends HttpRequest {

    private final InputStream data;

    public HttpSimpleRequest(VdsHttpClient client, String uri, HttpMethod method, InputStream data) {
        super(client, uri, method);
        this.data = data;
    }

    /**
     * The superclass wraps the plain Jetty client in a SimpleVdsHttpClient.
     */
    public HttpSimpleRequest(HttpClient client, String uri, HttpMethod method, InputStream data) {
        super(client, uri, method);
        this.data = data;
    }

    @Override
    protected Request.Content getContentProvider() throws IOException {
        // A null stream means no body, and send() then attaches none.
        return data == null ? null : streamContent(data);
    }
}
