/*
 * Passes request creation and the scheduler straight through to the wrapped Jetty HttpClient,
 * adding no limits or changes of its own.
 */
package com.albenex.pss.util.http;

import java.net.URI;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.thread.Scheduler;

public class SimpleVdsHttpClient implements VdsHttpClient {

    private final HttpClient client;

    public SimpleVdsHttpClient(HttpClient client) {
        this.client = client;
    }

    @Override
    public Request newRequest(URI uri) {
        return client.newRequest(uri);
    }

    @Override
    public Scheduler getScheduler() {
        return client.getScheduler();
    }
}
