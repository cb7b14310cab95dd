/*
 * Sends asynchronous HTTP requests through a Jetty client against an optional base URI, collects
 * the response body in memory, and reports a response wrapper or a typed failure to a callback.
 * The public overloads all lead to one package-private method, filling in retry count 0, closing
 * enabled and no aborter where these are omitted. While a request runs, a task on the supplied
 * scheduled executor watches two progress flags and aborts the request if neither changed during a
 * 90-second interval. An EOF failure on the first attempt is retried once, and other transport
 * failures and non-success statuses become exceptions the caller can inspect.
 */
package com.albenex.pss.manager.logic.elskasewarevalidator.http;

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
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class ElsKasewareValidatorHttpClient {

    private static final Log LOG = Log.makeLog();
    /**
     * Length of each stall-check period; a request with no body traffic in either direction for a
     * whole period is aborted.
     */
    private final static int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 90;
    private final HttpClient client;
    private final URI baseUri;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Whether shutdown stops the Jetty client; the two-argument constructor passes false, so that
     * client is left running.
     */
    private final boolean stopOnShutdown;
    private final ScheduledExecutorService executor;

    /**
     * Supplies the request body lazily, so each attempt, including the EOF retry, gets a newly
     * produced body.
     */
    public interface Producer<T> {
        T produce() throws IOException;
    }

    public ElsKasewareValidatorHttpClient(String baseUri, ScheduledExecutorService executor) throws IOException {
        this(HttpUtil.getHttpClient(), baseUri, executor, false);
    }

    /**
     * A null base URI is allowed, in which case each path must be a full URI; a malformed base
     * throws IllegalArgumentException.
     */
    public ElsKasewareValidatorHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor, boolean stopOnShutdown) throws IOException {
        this.client = client;
        this.executor = executor;
        this.stopOnShutdown = stopOnShutdown;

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

    public void clientRequest(HttpMethod method, String path, String content, ResultHandler<ElsKasewareValidatorResponse> result) {
        clientRequest(method, path, content, null, result);
    }

    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers,
                              ResultHandler<ElsKasewareValidatorResponse> result) {
        Producer<Request.Content> producer = null;
        // Null content sends no body; otherwise the JSON text is wrapped anew on each produce
        // call.
        if (content != null) {
            producer = () -> new StringRequestContent("application/json", content);

        }
        clientRequest(method, path, producer, null, headers, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, ResultHandler<ElsKasewareValidatorResponse> result) {
        clientRequest(method, path, producer, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path,
                              Producer<Request.Content> producer, String contentType,
                              ResultHandler<ElsKasewareValidatorResponse> result) {
        clientRequest(method, path, producer, contentType, null, result);
    }

    public void clientRequest(HttpMethod method, String path,
                              Producer<Request.Content> producer, String contentType, HttpFields headers,
                              ResultHandler<ElsKasewareValidatorResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, true, null, result);
    }

    public void clientRequest(HttpMethod method, String path,
            Producer<Request.Content> producer, String contentType, HttpFields headers, boolean shouldClose,
            RequestAborter aborter,
            ResultHandler<ElsKasewareValidatorResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, shouldClose, aborter, result);
    }

    /**
     * retryCount counts EOF retries: it is 0 from every public overload and 1 on the single retry.
     */
    void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType,
                       HttpFields headers, int retryCount, boolean shouldClose,
                       RequestAborter aborter,
                       ResultHandler<ElsKasewareValidatorResponse> result) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        URI uri = baseUri;
        // An absolute path such as "/api/case/validate" replaces the base URI's whole path while
        // keeping its scheme and host, and an empty path leaves the base unchanged. With no base,
        // a null path makes the URI constructor throw NullPointerException, which is reported as a
        // failure.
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
        URI finalUri = uri;

        Request.Content provider;
        try {
            // A body that cannot be produced fails the call with a TerminalException of status 500
            // before anything is sent.
            provider = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        // Timeouts are set to zero here; stalls are caught by the progress checker below instead.
        var request = client
                .newRequest(uri)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method);

        if (headers != null) {
            request.headers(h -> h.add(headers));
        }

        if (provider != null) {
            request.body(provider);

            if (LOG.doTrace()) {
                LOG.trace(method.asString() + " : " + path + " : " + provider);
            }
        }

        // The aborter gets the live request so a caller can cancel it; it is cleared once the
        // response completes.
        if (aborter != null) {
            aborter.request = request;
        }

        // Slot 0 marks request body sent and slot 1 marks response body received; an array lets
        // the lambdas change them.
        boolean[] progress = new boolean[]{false, false};
        // Runs first after 90 seconds and then every 90 seconds, clearing both flags each time.
        // With no traffic at all, the first check aborts the request. If the last traffic comes
        // just before a check, the abort follows about 90 seconds later; if it comes just after
        // one, almost 180 seconds later.
        var checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(finalUri + " has been stuck for " +
                        REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS,
                REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        StopWatch sw = StopWatch.createStarted();

        request
                .onResponseContent((response, data) -> {
                    progress[1] = true;
                    var channel = Channels.newChannel(stream);
                    try {
                        channel.write(data);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                })
                .onRequestContent(((req, data) -> progress[0] = true))
                .send(res -> {
                    // Always cancel ASAP
                    checker.cancel(true);

                    if (aborter != null) {
                        aborter.clear();
                    }

                    // Only Closeable bodies are closed, and only when shouldClose is set.
                    if (shouldClose && (provider instanceof Closeable)) {
                        try {
                            ((Closeable) provider).close();
                        } catch (IOException e) {
                            LOG.error(e, "Problem closing content provider.");
                        }
                    }

                    if (res.isFailed()) {

                        // If eof, then retry if not already tried...
                        if (res.getResponseFailure() instanceof EOFException && retryCount == 0) {
                            // Only the first attempt (retryCount 0) is repeated on EOF. The retry
                            // reuses the producer, aborter and handler, and this attempt returns
                            // without calling the handler, so the handler still gets one outcome.
                            LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                            clientRequest(method, path, producer, contentType, headers, retryCount + 1, shouldClose, aborter, result);
                            return;
                        }

                        LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());

                        // Timeouts, including the stall checker's abort, and refused connections
                        // become an ElsKasewareValidatorException with status 408, which the
                        // validator may retry. Any other transport failure becomes a
                        // TerminalException holding whatever body was received.
                        if (res.getResponseFailure() instanceof TimeoutException
                                || res.getResponseFailure() instanceof SocketTimeoutException
                                || res.getResponseFailure() instanceof ConnectException) {

                            result.handle(AsyncResult.failedResult(parseError("serverErrorTimeout", 408, res.getResponse().getHeaders().asImmutable())));

                        } else {
                            result.handle(AsyncResult.failedResult(
                                    new TerminalException("clientError : " + stream.toString(StandardCharsets.UTF_8), res.getResponseFailure())));
                        }
                        return;
                    }

                    final int statusCode = res.getResponse().getStatus();

                    // Statuses below 200 or of 400 and above are logged; a 3xx is not logged but
                    // still fails below.
                    if (statusCode < 200 || statusCode >= 400) {
                        LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
                    }

                    // Only 200 and 201 yield a response with body and headers, while 204 yields a
                    // null result.
                    switch (statusCode) {
                        case HttpStatus.OK_200:
                        case HttpStatus.CREATED_201:
                            result.handle(AsyncResult.succeededResult(new ElsKasewareValidatorResponse(stream.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders().asImmutable())));
                            break;

                        case HttpStatus.NO_CONTENT_204:
                            result.handle(AsyncResult.succeededResult(null));
                            break;

                        // A 408 status becomes a RequestTimedOutException rather than an
                        // ElsKasewareValidatorException, and carries no headers.
                        case HttpStatus.REQUEST_TIMEOUT_408:
                            result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
                            break;

                        // Every other status, including other 2xx codes and redirects, fails with
                        // an exception built from the body, status and headers; this is how a 429
                        // keeps its Retry-After header.
                        default:
                            result.handle(AsyncResult.failedResult(
                                    parseError(stream.toString(StandardCharsets.UTF_8), statusCode, res.getResponse().getHeaders().asImmutable())));
                            break;
                    }
                });
    }

    /**
     * Wraps the body text as the error detail, so a 503 with body "down" gives detail "Unexpected
     * error : down", while an empty body gives "(empty response)".
     */
    ElsKasewareValidatorException parseError(String response, int statusCode, HttpFields headers) {
        try {
            if (StringUtil.isNotEmpty(response)) {
                return new ElsKasewareValidatorException(new ElsKasewareValidatorError(statusCode, "Unexpected error : " + response), statusCode, headers);
            } else {
                return new ElsKasewareValidatorException(new ElsKasewareValidatorError(statusCode, "(empty response)"), statusCode, headers);
            }
        } catch (Exception e) {
            return new ElsKasewareValidatorException(new ElsKasewareValidatorError(statusCode, "Unknown error : " + response + " " + e.getMessage()), statusCode, headers);
        }
    }

    /**
     * Stops the Jetty client only when stopOnShutdown is set; a failure to stop is logged and
     * rethrown as IOException.
     */
    public void shutdown() throws IOException {
        if (client != null && stopOnShutdown) {
            try {
                client.stop();
            } catch (Exception e) {
                LOG.error(e, "Error stopping client");
                throw new IOException("Error stopping client", e);
            }
        }
    }

}
