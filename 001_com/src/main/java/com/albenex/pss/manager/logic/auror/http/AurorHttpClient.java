package com.albenex.pss.manager.logic.auror.http;

import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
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
import org.eclipse.jetty.http.HttpStatus;

public class AurorHttpClient {
    private static final Log LOG = Log.makeLog();
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;
    private final HttpClient client;
    private final URI baseUri;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ScheduledExecutorService executor;

    /**
     * Uses the shared HTTP client from the utility class.
     */
    public AurorHttpClient(String baseUri, ScheduledExecutorService executor) throws IOException {
        this(HttpUtil.getHttpClient(), baseUri, executor);
    }

    /**
     * A null base URI means every path must be an absolute URI; a malformed base is rethrown as
     * IllegalArgumentException.
     */
    public AurorHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) throws IOException {
        this.client = client;
        this.executor = executor;
        try {
            if (baseUri != null) {
                this.baseUri = new URI(baseUri);
            } else {
                this.baseUri = null;
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Generic client request
     *
     * @param method POST / GET / etc.
     * @param path   URL path
     * @param body   request body
     * @param result callback handler
     */
    public void clientRequest(HttpMethod method, String path, String body, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, body, null, result);
    }

    /**
     * Generic client request
     *
     * @param method  POST / GET / etc.
     * @param path    URL path
     * @param body    request body
     * @param headers headers
     * @param result  callback handler
     */
    public void clientRequest(HttpMethod method, String path, String body, HttpFields headers, ResultHandler<AurorResponse> result) {
        // A JSON string body is wrapped in a producer so it can be rebuilt for a retry.
        Producer<Request.Content> producer = null;
        if (body != null) {
            producer = () -> new StringRequestContent("application/json", body);
        }

        clientRequest(method, path, producer, null, headers, result);
    }

    /**
     * Calls server with request content provider
     *
     * @param method   POST / GET / etc.
     * @param path     URL path
     * @param producer request body content producer
     * @param result   callback handler
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, producer, null, null, result);
    }

    /**
     * Calls server with request content provider
     *
     * @param method   POST / GET / etc.
     * @param path     URL path
     * @param producer request body content producer
     * @param result   callback handler
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, producer, contentType, null, result);
    }

    /**
     * Calls server with request content provider
     *
     * @param method   POST / GET / etc.
     * @param path     URL path
     * @param producer request body content producer
     * @param headers  headers
     * @param result   callback handler
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers, ResultHandler<AurorResponse> result) {
        // Public requests start with a retry count of 0 and close their content afterwards.
        clientRequest(method, path, producer, contentType, headers, 0, true, null, result);
    }

    /**
     * Calls server with request content provider
     *
     * @param method      POST / GET / etc.
     * @param path        URL path
     * @param producer    request body content producer
     * @param shouldClose closes content provider when true, false otherwise. This is to allow multiple use of a
     *                    provider.
     * @param aborter     access to request
     * @param result      callback handler
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer,
                              String contentType, HttpFields headers, boolean shouldClose,
                              RequestAborter aborter, ResultHandler<AurorResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, shouldClose, aborter, result);
    }

    /**
     * Calls server with request content provider
     *
     * @param method      POST / GET / etc.
     * @param path        URL path
     * @param producer    request body content producer
     * @param headers     headers
     * @param shouldClose closes content provider when true, false otherwise. This is to allow multiple use of a
     *                    provider.
     * @param aborter     access to request
     * @param result      callback handler
     * @param retryCount  number of times we've tried to send this request.
     */
    void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer,
                       String contentType, HttpFields headers,
                       int retryCount, boolean shouldClose, RequestAborter aborter,
                       ResultHandler<AurorResponse> result) {
        // Sends one request and reports a single result through the handler. An EOF failure is
        // retried once; 200 and 201 succeed with the body; 204 succeeds with null; everything else
        // fails.
        URI uri;
        // The response body is buffered whole in memory and decoded as UTF-8 when the reply
        // completes.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        uri = baseUri;
        try {
            // A relative path is resolved against the base; an empty path uses the base itself.
            if (uri != null) {
                if (StringUtil.isNotEmpty(path)) {
                    uri = uri.resolve(path);
                }
            } else {
                // A null path with no base throws NullPointerException, which is reported as a
                // failure.
                uri = new URI(path);
            }
        } catch (NullPointerException | URISyntaxException e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        final URI finalUri = uri;

        Request.Content provider;
        try {
            // The producer runs once per attempt, so a retry sends fresh content.
            provider = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            // A failure to build the content is reported as a terminal error with status 500.
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        // Jetty's overall and idle timeouts are disabled; the inactivity checker below handles
        // stuck requests.
        Request request = client.newRequest(uri)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method);

        if (headers != null) {
            request.headers(h -> h.add(headers));
        }

        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace())
                LOG.trace(method.asString() + " : " + path + " : " + provider);
        } else if (contentType != null) {
            request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));
        }

        // Exposes the live request so the caller can abort it; it is cleared on completion.
        if (aborter != null) aborter.request = request;

        // A request is deemed alive as long as content has been sent or received within each check interval;
        // otherwise it is aborted as stuck.
        boolean[] progress = new boolean[]{false, false};
        // Every 30 seconds, aborts the request if no content moved either way since the last
        // check, then clears both flags. A request that is only waiting on the server for 30
        // seconds is aborted as well.
        ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(finalUri + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        final StopWatch sw = StopWatch.createStarted();
        // Each response chunk marks progress and is appended to the buffer.
        request.onResponseContent((response, data) -> {
            progress[1] = true;
            WritableByteChannel channel = Channels.newChannel(stream);
            try {
                channel.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).onRequestContent((req, data) -> progress[0] = true).send(res -> {
            // Stops the inactivity checker before anything else so it cannot abort a finished
            // request.
            checker.cancel(true);

            if (aborter != null) aborter.clear();

            // Closing is skipped when shouldClose is false so the caller can reuse the content.
            if (shouldClose && provider instanceof Closeable) {
                try {
                    ((Closeable) provider).close();
                } catch (IOException e) {
                    LOG.error(e, "Problem closing content provider.");
                }
            }

            if (res.isFailed()) {
                // retry once on EOF
                if (res.getResponseFailure() instanceof EOFException && retryCount == 0) {
                    LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                    // The retry count goes up to 1, so a second EOF is not retried.
                    clientRequest(method, path, producer, contentType, headers, retryCount + 1, shouldClose, aborter, result);
                    return;
                }

                LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());
                // Timeouts, including inactivity aborts, are reported as 408 so callers treat them
                // like a server timeout.
                if (res.getResponseFailure() instanceof TimeoutException || res.getResponseFailure() instanceof SocketTimeoutException) {
                    result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
                } else {
                    result.handle(AsyncResult.failedResult(new TerminalException("clientError", res.getResponseFailure())));
                }
                return;
            }

            int statusCode = res.getResponse().getStatus();
            // Only statuses outside 200–399 are logged here; 3xx still falls through to the error
            // branch below.
            if (statusCode < 200 || statusCode >= 400) {
                LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
            }

            switch (statusCode) {
                case HttpStatus.OK_200:
                case HttpStatus.CREATED_201:
                    result.handle(AsyncResult.succeededResult(new AurorResponse(stream.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders().asImmutable())));
                    break;
                case HttpStatus.NO_CONTENT_204:
                    result.handle(AsyncResult.succeededResult(null));
                    break;
                case HttpStatus.REQUEST_TIMEOUT_408:
                    result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
                    break;
                default:
                    result.handle(AsyncResult.failedResult(parseError(stream.toString(StandardCharsets.UTF_8), statusCode)));
                    break;
            }
        });
    }

    /**
     * The whole response text becomes the error message; no JSON parsing is done.
     */
    AurorException parseError(String response, int statusCode) {
        try {
            // attempt to determine error message
            AurorError error = new AurorError(response);
            return new AurorException(error, statusCode);
        } catch (Exception e) {
            // do nothing
        }

        return new AurorException(new AurorError("Unspecified error : " + response), statusCode);
    }

    /**
     * Supplies request content and may throw IOException; it is called again for each attempt.
     */
    public interface Producer<T> {
        T produce() throws IOException;
    }
}
