/*
 * Sends HTTP requests to the vault through a Jetty client and turns each outcome into a
 * VaultResponse or a typed exception passed to a ResultHandler. Every public overload funnels into
 * one package-private method, which resolves the endpoint against an optional base URI and adds a
 * bearer token, extra headers and a content type. It buffers the response body and runs a
 * scheduled watchdog that aborts the request if no content moves in either direction. The send
 * callback retries end-of-stream failures, follows 302 redirects by hand with the token kept only
 * for the same origin, and maps the remaining status codes to exceptions.
 */
package com.albenex.pss.manager.logic.ccvault;

import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.BadGatewayException;
import com.albenex.pss.manager.logic.ccvault.exception.BadRequestException;
import com.albenex.pss.manager.logic.ccvault.exception.ExpectationFailedException;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.ServerException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.ccvault.exception.TooManyRequestsException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class CCVaultHttpClient {

    private static final Log LOG = Log.makeLog();
    /**
     * Serves as both the initial delay and the period of the watchdog, so a stall is noticed
     * within one or two intervals.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

    private final HttpClient client;
    /**
     * When this is null, every endpoint must be a full URI on its own.
     */
    private final URI baseUri;
    private final ScheduledExecutorService executor;
    /**
     * Used only to serialise the JSON error log entries.
     */
    private final Gson gson = MetadataGsonBuilder.getCCVaultGson();

    /**
     * Takes the shared client from HttpUtil; a malformed base URI is rethrown unchecked, so
     * construction fails rather than each request.
     */
    CCVaultHttpClient(String baseUri, ScheduledExecutorService executor) {
        this.executor = executor;
        try {
            client = HttpUtil.getHttpClient();
            if (baseUri != null) {
                this.baseUri = new URI(baseUri);
            } else {
                this.baseUri = null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public CCVaultHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) {
        this.client = client;
        this.executor = executor;
        try {
            if (baseUri != null) {
                this.baseUri = new URI(baseUri);
            } else {
                this.baseUri = null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void clientRequest(HttpMethod method, String endpoint, String body, OAuthAccessToken token, ResultHandler<VaultResponse> result) {
        clientRequest(method, endpoint, body, null, token, result);
    }

    /**
     * The producer builds fresh JSON content on each call, so a retry or redirect resends the body
     * instead of reusing spent content.
     */
    public void clientRequest(HttpMethod method, String endpoint, String body, HttpFields headers, OAuthAccessToken token, ResultHandler<VaultResponse> result) {
        Producer<Request.Content> producer = null;
        if (body != null) {
            producer = () -> new StringRequestContent("application/json", body, StandardCharsets.UTF_8);
        }
        clientRequest(method, endpoint, producer, null, headers, token, result);
    }

    public void clientRequest(HttpMethod method, String endpoint, Producer<Request.Content> cp, OAuthAccessToken token, ResultHandler<VaultResponse> result) {
        clientRequest(method, endpoint, cp, null, null, token, result);
    }

    public void clientRequest(HttpMethod method, String endpoint, Producer<Request.Content> contentProvider, String contentType, OAuthAccessToken token, ResultHandler<VaultResponse> result) {
        clientRequest(method, endpoint, contentProvider, contentType, null, token, result);
    }

    /**
     * This path closes the content after sending and uses no aborter.
     */
    public void clientRequest(HttpMethod method, String endpoint, Producer<Request.Content> cp, String contentType, HttpFields headers, OAuthAccessToken token, ResultHandler<VaultResponse> result) {
        clientRequest(method, endpoint, cp, contentType, headers, token, 0, true, null, result);
    }

    public void clientRequest(HttpMethod method, String endpoint, Producer<Request.Content> cp, String contentType, HttpFields headers, OAuthAccessToken token, boolean closeProvider, RequestAborter aborter, ResultHandler<VaultResponse> result) {
        clientRequest(method, endpoint, cp, contentType, headers, token, 0, closeProvider, aborter, result);
    }

    /**
     * tries counts only end-of-stream retries; it starts at 0 and is reset to 0 on each redirect.
     */
    void clientRequest(HttpMethod method, String endpoint, Producer<Request.Content> cp, String contentType, HttpFields headers, OAuthAccessToken token, int tries, boolean closeProvider, RequestAborter aborter, ResultHandler<VaultResponse> result) {
        // Each attempt, retry or redirect gets its own buffer, so bodies from earlier attempts
        // never mix in.
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        URI target = baseUri;
        try {
            if (baseUri != null) {
                if (StringUtil.isNotEmpty(endpoint)) {
                    target = target.resolve(endpoint);
                }
            } else {
                target = new URI(endpoint);
            }
        } catch (URISyntaxException e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        final URI finalUri = target;
        final Request.Content provider;
        try {
            // The producer is called once per attempt; if it throws, no request is sent and the
            // handler gets a TerminalException with status 500.
            provider = cp == null ? null : cp.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        // Zero turns off Jetty's total and idle timeouts, so the watchdog below is the only stall
        // detection. Redirects are switched off so that the 302 branch decides whether the token
        // travels.
        Request request = client.newRequest(target)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method)
                .followRedirects(false);
        if (token != null) {
            request.headers(h -> h.add(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken()));
        }
        if (headers != null) {
            request.headers(h -> h.add(headers));
        }
        if (contentType != null) {
            request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));
        }
        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace()) {
                LOG.trace(method.asString() + " : " + endpoint + " : " + provider.toString());
            }
        }
        if (aborter != null) {
            // Handing the request over lets another party cancel it; the aborter is cleared again
            // when the exchange completes.
            aborter.request = request;
        }

        // Index 0 is set when request content is sent and index 1 when response content arrives;
        // the watchdog resets both on each tick.
        boolean[] progress = new boolean[] {false, false};
        //kind of a hacked together way of cancelling a request. That is, if onRequestContent or onResponseContent
        //hasn't been hit within REQUEST_PROGRESS_CHECK_INTERVAL_SECS's then cancel the request, because something is wrong.
        ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            // The request is aborted only if neither flag was set since the previous tick. A
            // request silent from the start is aborted at 30 seconds, and one that stalls midway
            // is aborted 30 to 60 seconds after its last activity.
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(finalUri + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "ccv-http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        StopWatch sw = StopWatch.createStarted();
        request.onResponseContent((r, b) -> {
            progress[1] = true;
            try {
                // Each response chunk is appended to the buffer, which is decoded as UTF-8 only
                // once the exchange is complete.
                Channels.newChannel(response).write(b);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        })
        .onRequestContent((r, b) -> {
            progress[0] = true;
        })
        .send(res -> {
            // The watchdog is cancelled first, so it cannot abort a request that has already
            // finished.
            checker.cancel(true);
            if (aborter != null) {
                aborter.clear();
            }
            // The content is closed only when the caller asked for it and it is Closeable; a retry
            // calls the producer again rather than reusing the closed content.
            if (closeProvider && provider != null && provider instanceof Closeable) {
                try {
                    ((Closeable)provider).close();
                } catch (Throwable e) {
                    LOG.error(e, "Problem closing content provider.");
                }
            }
            if (res.isFailed()) {
                // Tries 0, 1 and 2 retry, so there are at most four attempts before the EOF is
                // reported.
                if (res.getResponseFailure() instanceof EOFException && (tries < 3)) {
                    //an EOF may mean the server closed the connection; retry a few times
                    LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                    clientRequest(method, endpoint, cp, contentType, headers, token, tries + 1, closeProvider, aborter, result);
                } else {
                    LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());
                    // Every other transport failure, including a watchdog abort, is reported as a
                    // timeout with status 408 whatever its real cause.
                    result.handle(AsyncResult.failedResult(new RequestTimedOutException("ccVaultServerErrorTimeout", 408)));
                }
                return;
            }

            int statusCode = res.getResponse().getStatus();
            // Statuses outside 200 to 399 are logged as a JSON entry that carries the request
            // headers passed in, not the response headers.
            if (statusCode < 200 || statusCode >= 400) {
                LOG.info("Request failed : %s", errorLogEntry(method, finalUri, sw.toString(), statusCode, response.toString(StandardCharsets.UTF_8), headers));
            }
            switch (statusCode) {
            case 200: {
                result.handle(AsyncResult.succeededResult(new VaultResponse(response.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders())));
                break;
            }
            case 204: {
                // No Content yields a VaultResponse with a null body, while 200 and 201 carry the
                // decoded text.
                result.handle(AsyncResult.succeededResult(new VaultResponse(null, res.getResponse().getHeaders())));
                break;
            }
            case 201: {
                result.handle(AsyncResult.succeededResult(new VaultResponse(response.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders())));
                break;
            }
            case 302: {
                String location = res.getResponse().getHeaders().get(HttpHeader.LOCATION);
                // A location starting with napps is not followed; its response is returned as a
                // success.
                if (location.startsWith("napps")) {
                    result.handle(AsyncResult.succeededResult(new VaultResponse(response.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders())));
                } else {
                    // The bearer token goes to the redirect target only when it has the same
                    // scheme, host and port; otherwise the request follows the redirect with no
                    // token.
                    OAuthAccessToken redirectToken = isSameOrigin(finalUri, location) ? token : null;
                    clientRequest(method, location, cp, contentType, headers, redirectToken, 0, closeProvider, aborter, result);
                }
                break;
            }
            case 400: {
                if (LOG.doTrace()) {
                    // The body of a bad request appears only at trace level; the handler gets a
                    // BadRequestException without it.
                    LOG.trace("RESPONSE : %s", response.toString(StandardCharsets.UTF_8));
                }
                result.handle(AsyncResult.failedResult(new BadRequestException("ccVaultServerErrorBadRequest")));
                break;
            }
            case 401:
            case 403:
                result.handle(AsyncResult.failedResult(new AuthException("ccVaultServerErrorAuth", statusCode)));
                break;
            case 408:
                result.handle(AsyncResult.failedResult(new RequestTimedOutException("ccVaultServerErrorTimeout", statusCode)));
                break;
            case 417:
                result.handle(AsyncResult.failedResult(new ExpectationFailedException("ccVaultServerError", statusCode)));
                break;
            case 429:
                result.handle(AsyncResult.failedResult(new TooManyRequestsException("ccVaultServerError", statusCode)));
                break;
            case 502:
                result.handle(AsyncResult.failedResult(new BadGatewayException("ccVaultServerError", statusCode)));
                break;
            default: {
                // Unlisted codes of 400 or above become ServerException, for example 500 or 503.
                // Codes below 400 that are not handled above, such as 202, 301 or 304, become
                // TerminalException.
                if (res.getResponse().getStatus() >= 400) {
                    result.handle(AsyncResult.failedResult(new ServerException("ccVaultServerError", statusCode)));
                } else {
                    result.handle(AsyncResult.failedResult(new TerminalException("ccVaultServerError", statusCode)));
                }
            }
            }
        });
    }

    /**
     * A flat record that Gson turns into the error log line.
     */
    private static class LogEntry {

        public String uri, method;
        public int statusCode;
        public String elapsedTime, responseBody;
        public Map<String, String> headers;

        public LogEntry(HttpMethod method, URI uri, String elapsedTime, int statusCode, String responseBody, HttpFields headers) {
            this.uri = uri.toString();
            this.method = method.toString();
            this.statusCode = statusCode;
            this.elapsedTime = elapsedTime;
            this.responseBody = responseBody;
            this.headers = new HashMap<>();
            if (headers != null) {
                // The headers are put into a HashMap, so repeated header names keep only the last
                // value.
                headers.forEach((field) -> {
                    this.headers.put(field.getName(), field.getValue());
                });
            }
        }
    }

    /**
     * Builds request content on demand, so each attempt can get a new body; it may throw
     * IOException.
     */
    public static interface Producer<T> {

        T produce() throws IOException;
    }

    private boolean isSameOrigin(URI origin, String location) {
        try {
            URI next = baseUri != null ? baseUri.resolve(location) : new URI(location);
            return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(next.getScheme())
                    && origin.getHost() != null && origin.getHost().equalsIgnoreCase(next.getHost())
                    && effectivePort(origin) == effectivePort(next);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A missing port defaults to 443 for https and 80 for http; any other scheme gives -1, so two
     * such URIs without ports compare equal.
     */
    private static int effectivePort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    private String errorLogEntry(HttpMethod method, URI finalUri, String elapsedTime, int statusCode, String responseBody, HttpFields headers) {
        return gson.toJson(new LogEntry(method, finalUri, elapsedTime, statusCode, responseBody, headers));
    }
}
