/*
 * Creates Jetty requests for a URI and exposes a scheduler for delayed work.
 */
package com.albenex.pss.util.http;

import java.net.URI;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.thread.Scheduler;

public interface VdsHttpClient {
    Request newRequest(URI uri);
    Scheduler getScheduler();
}
