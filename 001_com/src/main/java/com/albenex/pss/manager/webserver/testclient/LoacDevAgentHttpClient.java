/*
 * Implements DevAgentHttpClient on top of a Jetty-based ContextHttpClient, and every request it
 * creates shares one HttpClientContext holding the user agent, auth store and cookie store.
 * createRequest wraps a Jetty request that already has its timeout set. One of putFile, postJson
 * or getJson then sets the method and body and sends the request asynchronously with a buffering
 * listener. On completion a JSON body is kept for getResponseText, and the caller's listener gets
 * the status and any failure. Proxy setup and binary download throw NotImplementedException.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.InputStreamWithLength;
import com.albenex.devAgent.impl.Util;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.http.HttpUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;
import org.eclipse.jetty.client.util.BytesRequestContent;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class LoacDevAgentHttpClient implements DevAgentHttpClient {

    /**
     * Zero-length body that postJson sends when it is given a null string.
     */
    private static final byte[] EMPTY = new byte[0];

    private static final com.albenex.pss.util.Log LOG = Log.makeLog();

    private final ContextHttpClient httpClient;
    /**
     * Shared by every request from this client, so credentials set by one request's setDigestAuth,
     * and any cookies received, apply to all later requests.
     */
    private final HttpClientContext context = new HttpClientContext();
    private final boolean verbose;
    private final ScheduledExecutorService executor;

    public LoacDevAgentHttpClient(ContextHttpClient client, ScheduledExecutorService executor, String agentId, boolean verbose) {
        this.verbose = verbose;
        this.httpClient = client;
        // The header value is "loac/" followed by the agent id; for example, agent id "a1" gives
        // "loac/a1".
        context.userAgentField = new HttpField(HttpHeader.USER_AGENT, "loac/" + agentId);
        this.executor = executor;
    }

    @Override
    public void setupProxy(String proxyHost, int proxyPort) {
        throw new NotImplementedException();
    }

    @Override
    public DevAgentHttpClient.HttpRequest createRequest(URI uri, int timeoutMs, HttpRequestListener listener) {
        return new SimpleHttpRequest(uri, timeoutMs, listener);
    }

    private class SimpleHttpRequest implements HttpRequest {

        private final URI uri;
        private final HttpRequestListener listener;
        /**
         * Each SimpleHttpRequest wraps exactly one Jetty request, which is built in the
         * constructor and sent by whichever of putFile, postJson or getJson is called.
         */
        private final org.eclipse.jetty.client.api.Request request;
        /**
         * Written only by the buffering listener on completion. It stays null when the response is
         * not JSON or when decoding it throws.
         */
        private String jsonResponse;
        /**
         * Taken at construction, so the elapsed time in the verbose log covers setup as well as
         * the network round trip.
         */
        private final long start = System.currentTimeMillis();

        public SimpleHttpRequest(URI uri, int timeoutMs, HttpRequestListener listener) {
            this.uri = uri;
            this.request = httpClient.newRequest(uri, context);
            this.listener = listener;
            // Default overall timeout; putFile replaces it with a much longer one.
            request.timeout(timeoutMs, TimeUnit.MILLISECONDS);
        }

        private BufferingResponseListener makeBufferingListener() {
            return new BufferingResponseListener() {
                @Override
                public void onComplete(Result result) {
                    String contentType = result.getResponse().getHeaders().get(HttpHeader.CONTENT_TYPE);
                    // This is a substring match, so "application/json;charset=utf-8" also counts
                    // as JSON.
                    if (contentType != null && contentType.contains("json")) {
                        try {
                            jsonResponse = getContentAsString();
                        } catch (Throwable t) {
                            System.out.println("Failed to decode JSON response: " + t.getMessage());
                        }
                    }
                    if (verbose) {
                        LOG.info(
                            result.getRequest().getMethod() + " "
                            + result.getRequest().getURI() + ": "
                            + (result.isSucceeded() ? "OK" : "error") + " "
                            + (result.getFailure() != null ? result.getFailure() : (result.getResponse() != null ? result.getResponse().getStatus() : "")) + " "
                            + (System.currentTimeMillis() - start) + "ms");
                        if (jsonResponse != null) {
                            LOG.trace("  " + jsonResponse);
                        }
                    }
                    // The status is -1 when no response was received at all; the failure is passed
                    // through and is null on success.
                    listener.complete(SimpleHttpRequest.this, result.getResponse() == null ? -1 : result.getResponse().getStatus(), result.getFailure());
                }
            };
        }

        @Override
        public void setDigestAuth(String user, String password) {
            // Removes earlier credentials and cached auth results before registering digest auth
            // for the "API Login" realm at this URI. It also drops every cookie in the shared
            // store.
            context.authStore.clearAuthentications();
            context.authStore.clearAuthenticationResults();
            context.authStore.addAuthentication(new DigestAuthentication(uri, "API Login", user, password));
            context.cookieStore.removeAll();
        }

        @Override
        public void putFile(DevAgentDevice device, DevAgentFile file, long offset) {
            // Only a LoacDevAgentFile can supply a body from an offset. Any other file completes
            // at once with status -1 and NotImplementedException, and nothing is sent.
            if (file instanceof LoacDevAgentFile) {
                request.method(HttpMethod.PUT);
                request.body(((LoacDevAgentFile) file).getContent(offset));
                // 6 * 3600 s is six hours, replacing the constructor's timeout so large uploads
                // are not cut off; stalls are handled by the inactivity timeout set up next.
                request.timeout(6 * 3600, TimeUnit.SECONDS);
                HttpUtil.setupContentInactivityTimeout(executor, request, "devAgentPUT", true, false);
                request.send(makeBufferingListener());
            } else {
                listener.complete(this, -1, new NotImplementedException());
            }
        }

        @Override
        public void postJson(String json) {
            if (verbose) {
                LOG.info("POST " + uri + "...");
                if (!Util.isEmpty(json)) {
                    LOG.trace("  " + json);
                }
            }
            request.method(HttpMethod.POST);
            // Asks for JSON so the listener's content-type check can capture the reply text.
            request.accept("application/json");
            // A null json string produces an empty UTF-8 body rather than failing.
            request.body(
                new BytesRequestContent("application/json;charset=utf8",
                        json == null ? EMPTY : json.getBytes(StandardCharsets.UTF_8))
            );
            request.send(makeBufferingListener());
        }

        @Override
        public void getJson() {
            if (verbose) {
                LOG.info("GET " + uri + "...");
            }
            request.method(HttpMethod.GET);
            request.accept("application/json");
            request.send(makeBufferingListener());
        }

        @Override
        public InputStreamWithLength getBinary() {
            throw new NotImplementedException();
        }

        @Override
        public void abort() {
            // The request fails with this Error, which reaches the caller's listener as the
            // failure through the buffering listener's onComplete.
            request.abort(new Error("request aborted"));
        }

        @Override
        public String getResponseText() {
            // Null until the request completes, and also null afterwards when the reply was not
            // JSON.
            return jsonResponse;
        }
    }

    /**
     * Supplies upload content for putFile, starting from the offset it is given.
     */
    public interface LoacDevAgentFile {
        Request.Content getContent(long offset);
    }
}
