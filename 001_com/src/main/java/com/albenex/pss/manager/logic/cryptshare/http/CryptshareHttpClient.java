/*
 * Sends asynchronous HTTP requests with Jetty and hands each outcome to a ResultHandler as a
 * success or a failure. Every public overload funnels into one package-private method. That method
 * resolves the path against the base URI, builds the body from a Producer and buffers the response
 * in memory. A task on the shared executor aborts a request that moves no data during a 30-second
 * window, in place of Jetty's disabled timeouts. On completion it maps EOF, timeout and status
 * codes to results, retries an EOF failure once, and parses error bodies with Gson.
 */
package com.albenex.pss.manager.logic.cryptshare.http;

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

public class CryptshareHttpClient {
    private static final Log LOG = Log.makeLog();
    /**
     * Length in seconds of each inactivity window; a request with no traffic in either direction
     * over a whole window is aborted.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;
    private final HttpClient client;
    private final URI baseUri;
    private final Gson gson;
    private final ScheduledExecutorService executor;

    public CryptshareHttpClient(String baseUri, ScheduledExecutorService executor) throws IOException {
        this(HttpUtil.getHttpClient(), baseUri, executor);
    }

    /**
     * A null baseUri is allowed, and each request path is then parsed as the full URI. A malformed
     * baseUri is rethrown as IllegalArgumentException.
     */
    public CryptshareHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) throws IOException {
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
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

    public void clientRequest(HttpMethod method, String path, String content, ResultHandler<CryptshareResponse> result) {
        clientRequest(method, path, content, null, result);
    }

    /**
     * Wraps a string body in a Producer so each attempt, including the EOF retry, builds fresh
     * JSON content; null content sends no body.
     */
    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, ResultHandler<CryptshareResponse> result) {
        Producer<Request.Content> producer = null;
        if (content != null) {
            producer = () -> new StringRequestContent("application/json", content);
        }

        clientRequest(method, path, producer, null, headers, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, ResultHandler<CryptshareResponse> result) {
        clientRequest(method, path, producer, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, ResultHandler<CryptshareResponse> result) {
        clientRequest(method, path, producer, contentType, null, result);
    }

    /**
     * Fills the defaults: first attempt, close the body after completion, and no aborter.
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers, ResultHandler<CryptshareResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, true, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers, boolean shouldClose, RequestAborter aborter, ResultHandler<CryptshareResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, shouldClose, aborter, result);
    }

    /**
     * Reports failures in setup inline through result, and all other outcomes from Jetty's
     * completion callback; a retryCount above zero turns off the EOF retry.
     */
    void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers, int retryCount, boolean shouldClose, RequestAborter aborter, ResultHandler<CryptshareResponse> result) {
        // Created anew for each attempt, so a retried request never mixes in bytes from the failed
        // one.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        URI uri = baseUri;
        try {
            if (uri != null) {
                if (StringUtil.isNotEmpty(path)) {
                    uri = uri.resolve(path);
                }
            } else {
                uri = new URI(path);
            }
        } catch (NullPointerException | URISyntaxException e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        Request.Content provider;
        // A Producer failure becomes a TerminalException with status 500 before any request is
        // built or the checker is scheduled.
        try {
            provider = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR_500)));
            return;
        }

        final URI finalUri = uri;
        // Zero turns off Jetty's total and idle timeouts, so stalls are caught only by the
        // inactivity checker below.
        Request request = client.newRequest(uri)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method);
        if (headers != null) {
            request.headers(h -> h.add(headers));
        }
        // Runs after the extra headers and uses put, so an explicit contentType replaces any
        // Content-Type given in headers.
        if (contentType != null) {
            request.headers(h -> h.put(HttpHeader.CONTENT_TYPE, contentType));
        }

        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace()) {
                LOG.trace(method.asString() + " : " + path + " : " + provider);
            }
        }

        if (aborter != null) {
            aborter.request = request;
        }

        // Index 0 marks request bytes sent and index 1 marks response bytes received since the
        // last check; an array lets the lambdas update them.
        boolean[] progress = new boolean[]{ false, false };

        // Each run aborts the request if neither flag was set, then clears both. Bytes last moved
        // at 31 s pass the 60 s check, and the 90 s check aborts, which yields
        // RequestTimedOutException.
        ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(finalUri + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        // Polls to underlying implementation to find out if any data has been transmitted
        // over the preceding 30 sec. If it hasn't, we assume there is a connectivity issue and abort the request.

        StopWatch sw = StopWatch.createStarted();
        // Appends each response chunk to the in-memory buffer, so the whole body is held until
        // completion.
        request.onResponseContent((response, data) -> {
            progress[1] = true;

            WritableByteChannel channel = Channels.newChannel(stream);
            try {
                channel.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).onRequestContent((req, data) -> progress[0] = true).send(res -> {

            // Cancels the checker, which would otherwise keep firing every 30 seconds after the
            // request ends.
            checker.cancel(true);

            if (aborter != null) {
                aborter.clear();
            }

            // Closes the body only when it is Closeable and shouldClose is set, and a close error
            // is only logged. This runs before the EOF retry, which asks the producer for a new
            // body.
            if (shouldClose && provider instanceof Closeable) {
                try {
                    ((Closeable)provider).close();
                } catch (IOException e) {
                    LOG.error(e, "Problem closing content provider.");
                }
            }

            if (res.isFailed()) {
                // An EOFException on the first attempt is retried once with retryCount 1; a second
                // EOF falls through to the TerminalException branch.
                if (res.getResponseFailure() instanceof EOFException && retryCount == 0) {
                    LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                    clientRequest(method, path, producer, contentType, headers, retryCount + 1, shouldClose, aborter, result);
                    return;
                }

                LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());
                // Timeouts, including the checker's abort, become RequestTimedOutException with
                // 408, and other transport failures become TerminalException carrying the cause.
                if (res.getResponseFailure() instanceof TimeoutException || res.getResponseFailure() instanceof SocketTimeoutException) {
                    result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                } else {
                    result.handle(AsyncResult.failedResult(new TerminalException("clientError", res.getResponseFailure())));
                }

            } else {
                int statusCode = res.getResponse().getStatus();
                // Logs only statuses outside 200 to 399, though 3xx and other unlisted codes still
                // reach the error default below.
                if (statusCode < 200 || statusCode >= 400) {
                    LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
                }

                // 200 and 201 yield the UTF-8 body and immutable headers, 204 succeeds with a null
                // value that callers must accept, and 408 becomes RequestTimedOutException. Every
                // other status is parsed as an error body.
                switch (statusCode) {
                    case HttpStatus.OK_200:
                        // FALLTHRU
                    case HttpStatus.CREATED_201:
                        result.handle(AsyncResult.succeededResult(new CryptshareResponse(stream.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders().asImmutable())));
                        break;

                    case HttpStatus.NO_CONTENT_204:
                        result.handle(AsyncResult.succeededResult(null));
                        break;

                    case HttpStatus.BAD_REQUEST_400:  // FALLTHRU
                    case HttpStatus.UNAUTHORIZED_401: // FALLTHRU
                    case HttpStatus.FORBIDDEN_403:    // FALLTHRU
                    case HttpStatus.NOT_FOUND_404:    // FALLTHRU
                    case HttpStatus.NOT_IMPLEMENTED_501: // FALLTHRU
                    case HttpStatus.TOO_MANY_REQUESTS_429:   // FALLTHRU
                        result.handle(AsyncResult.failedResult(parseError(stream.toString(StandardCharsets.UTF_8), statusCode)));
                        break;

                    case HttpStatus.REQUEST_TIMEOUT_408:
                        result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                        break;
                    default:
                        result.handle(AsyncResult.failedResult(parseError(stream.toString(StandardCharsets.UTF_8), statusCode)));
                        break;
                }
            }
        });
    }

    /**
     * Malformed JSON falls back to code 0 and Unknown error. So does an empty body, for which Gson
     * returns null and the constructor then throws.
     */
    CryptshareException parseError(String response, int statusCode) {
        try {
            return new CryptshareException(gson.fromJson(response, CryptshareError.class), statusCode);
        } catch (Exception e) {
            return new CryptshareException(new CryptshareError(0, "Unknown error"), statusCode);
        }
    }


    /**
     * Supplies a request body on demand and is invoked once per attempt, so the EOF retry gets a
     * new body.
     */
    public interface Producer<T> {
        T produce() throws IOException;
    }
}
