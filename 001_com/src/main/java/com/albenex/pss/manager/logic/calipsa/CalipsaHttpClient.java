/*
 * Sends asynchronous HTTP requests through a Jetty HttpClient and reports every outcome to a
 * ResultHandler instead of throwing. The full clientRequest builds the target URI from the base
 * URI or a full URI, builds the request with createRequest, and copies response bytes into an
 * OutputStream, which is a ByteArrayOutputStream when the caller gives none. A repeating watchdog
 * on the executor aborts the request when neither upload nor download made progress during an
 * interval. On completion handleCompletion cancels that watchdog, clears the aborter and may close
 * the body, then doResult turns the status code into a success or a typed failure; the shorter
 * overloads only fill in defaults.
 */
package com.albenex.pss.manager.logic.calipsa;

import com.albenex.pss.manager.logic.calipsa.dto.CalipsaExceptionDto;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

/**
 * Essentially a wrapper around HttpClient.
 */
public class CalipsaHttpClient {
    private final Log LOG = Log.makeLog();

    /**
     * Default watchdog interval when maxIdleTimeSecs is null; it is both the first delay and the
     * period of the check.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;

    private final HttpClient client;
    private final URI baseUri;
    /**
     * Runs one watchdog task per request, which handleCompletion cancels.
     */
    private final ScheduledExecutorService executor;

    /**
     * Gets its client from HttpUtil; a malformed baseUri fails construction with a
     * RuntimeException wrapping the URISyntaxException.
     */
    CalipsaHttpClient(String baseUri, ScheduledExecutorService executor) {
        this.executor = executor;

        try {
            this.client = HttpUtil.getHttpClient();
            if (baseUri != null)
                this.baseUri = new URI(baseUri);
            else
                this.baseUri = null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null baseUri means each path given later must itself parse as a complete URI.
     */
    public CalipsaHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor) {
        this.client = client;
        this.executor = executor;

        try {
            if (baseUri != null)
                this.baseUri = new URI(baseUri);
            else
                this.baseUri = null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * No body is sent; shouldClose is true, but with no producer there is nothing to close.
     */
    public void clientRequest(HttpMethod method, String path, HttpFields headers, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, null, path, null, null, null, headers, null, true, null, null, result);
    }

    public void clientRequest(HttpMethod method, URI uri, HttpFields headers, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, uri, null, null, null, null, headers, null, true, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, path, content, headers, null, result);
    }

    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, Integer maxIdleTimeSecs, ResultHandler<CalipsaHttpResult> result) {
        // The body is wrapped in a producer so the JSON StringRequestContent is built inside the
        // full method, where a failure is reported through the handler; null content sends no
        // body.
        CCVaultHttpClient.Producer<Request.Content> provider = null;
        if (content != null)
            provider = () -> new StringRequestContent("application/json", content, StandardCharsets.UTF_8);

        clientRequest(method, path, provider, headers, maxIdleTimeSecs, result);
    }

    /**
     * The body goes to the caller's stream, so a successful result carries an empty response
     * string unless that stream is a ByteArrayOutputStream.
     */
    public void clientRequest(HttpMethod method, URI uri, OutputStream outputStream, HttpFields headers, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, uri, null, null, null, outputStream, headers, null, false, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, CCVaultHttpClient.Producer<Request.Content> producer, HttpFields headers, Integer maxIdleTimeSecs, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, null, path, producer, null, null, headers, null, false, null, maxIdleTimeSecs, result);
    }

    public void clientRequest(HttpMethod method, String path, CCVaultHttpClient.Producer<Request.Content> producer, HttpFields headers, ResultHandler<CalipsaHttpResult> result) {
        clientRequest(method, null, path, producer, null, null, headers, null, false, null, null, result);
    }

    /*
     * Reports failures through the result handler instead of throwing.
     */
    public void clientRequest(HttpMethod method, URI fullUri, String path, CCVaultHttpClient.Producer<Request.Content> producer, String contentType, OutputStream outputStream, HttpFields headers, Map<String,Object> params, boolean shouldClose, RequestAborter aborter, Integer maxIdleTimeSecs, ResultHandler<CalipsaHttpResult> result) {
        // The default buffer lets handleCompletion and doResult read the body back as a UTF-8
        // string.
        if (outputStream == null)
            outputStream = new ByteArrayOutputStream();

        URI uri = fullUri != null ? fullUri : baseUri;
        try {
            if (uri != null) {
                if (StringUtil.isNotEmpty(path))
                    uri = uri.resolve(path);
            }
            else {
                uri = new URI(path);
            }
        }
        catch (URISyntaxException e) {
            // A bad URI is reported before any request or watchdog exists, so nothing needs
            // cleaning up.
            result.handle(AsyncResult.failedResult(e));
            return;
        }
        final URI finalUri = uri;

        Request.Content provider;
        try {
            // Any error from the producer becomes a TerminalException with code 500.
            provider = producer == null ? null : producer.produce();
        } catch (Throwable th) {
            LOG.error(th, "Failed to instantiate content provider.");
            result.handle(AsyncResult.failedResult(new TerminalException(th.getMessage(), 500)));
            return;
        }
        Request request = createRequest(method, path, contentType, headers, params, uri, provider);

        OutputStream stream = outputStream;

        // Index 0 records request content sent and index 1 response content received since the
        // last check; an array lets the lambdas change them.
        final boolean[] progress = new boolean[]{false, false};
        // With maxIdleTimeSecs 10 the check runs at 10, 20, 30 seconds and so on, and aborts once
        // a whole 10-second window passes without any content callback, including a wait for a
        // response that has no body data yet.
        int progressCheckIntervalSecs = maxIdleTimeSecs != null ? maxIdleTimeSecs : REQUEST_PROGRESS_CHECK_INTERVAL_SECS;

        // Schedule a check to look for stuck requests.
        ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            // The abort ends the request with a failed Result, which reaches handleCompletion
            // through the send callback like any other failure.
            if (!progress[0] && !progress[1])
                request.abort(new TimeoutException(finalUri + " has been stuck for " + progressCheckIntervalSecs + " seconds"));
            // Clearing both flags makes each window judged only on its own activity.
            progress[0] = false;
            progress[1] = false;
        }, "calipsa-http-content-inactivity-checker", true), progressCheckIntervalSecs, progressCheckIntervalSecs, TimeUnit.SECONDS);

        // Timing appears only in the log line for an unsuccessful status.
        final StopWatch sw = StopWatch.createStarted();

        request.onResponseContent((response, data) -> {
            progress[1] = true;
            // Each chunk of response content is written straight into the target stream as it
            // arrives.
            WritableByteChannel channel = Channels.newChannel(stream);
            try {
                channel.write(data);
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }).onRequestContent((req, data) -> {
            // Upload progress also counts, so a long upload with a slow response is not aborted.
            progress[0] = true;
        }).send(res -> handleCompletion(method, headers, shouldClose, aborter, res, checker, provider, finalUri, sw, stream, result));
    }

    /**
     * Runs once, when send completes, whether the exchange succeeded or failed.
     */
    void handleCompletion(HttpMethod method, HttpFields headers, boolean shouldClose, RequestAborter aborter, Result completionResult, ScheduledFuture<?> checker, Request.Content provider, URI finalUri, StopWatch sw, OutputStream stream, ResultHandler<CalipsaHttpResult> result) {
        // Kill the check as soon as response ends.
        checker.cancel(true);
        if (aborter != null)
            aborter.clear();

        // The body is closed only when shouldClose is set and it implements Closeable; a close
        // failure is only logged.
        if (shouldClose && provider != null) {
            if (provider instanceof Closeable) {
                try {
                    ((Closeable) provider).close();
                } catch (Throwable th) {
                    LOG.error(th, "Problem closing content provider.");
                }
            }
        }
        // If Result is failure do not go any further with it.
        if (completionResult.isFailed()) {
            // EOFException and SocketTimeoutException map to CalipsaTimedOutException,
            // ConnectException to CalipsaConnectException, and any other failure to
            // CalipsaException, each keeping the original as cause.
            if (completionResult.getResponseFailure() instanceof EOFException || completionResult.getResponseFailure() instanceof SocketTimeoutException)
                result.handle(AsyncResult.failedResult(new CalipsaTimedOutException(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));
            else if (completionResult.getResponseFailure() instanceof ConnectException)
                result.handle(AsyncResult.failedResult(new CalipsaConnectException(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));
            else
                result.handle(AsyncResult.failedResult(new CalipsaException(completionResult.getResponseFailure().getMessage(), completionResult.getResponseFailure())));

            return;
        }

        final int statusCode = completionResult.getResponse().getStatus();

        // Statuses below 200 or from 400 up are logged with the body and headers; a 302 is not
        // logged here, but doResult still fails it through its default branch.
        if (statusCode < 200 || statusCode >= 400) {
            LOG.info("Request failed : %s : %s : %s : %s : %s", method, finalUri, sw.toString(), statusCode, (stream instanceof ByteArrayOutputStream) ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "", headers);
        }
        doResult(completionResult, stream, statusCode, result);
    }

    /**
     * Only 200, 201, 202, 204 and 206 succeed; for example 205 reaches the default branch and
     * fails with a CalipsaException holding "205" and the reason phrase.
     */
    void doResult(Result completionResult, OutputStream stream, int statusCode, ResultHandler<CalipsaHttpResult> result) {
        switch (statusCode) {
            case HttpStatus.OK_200:
            case HttpStatus.CREATED_201:
            case HttpStatus.ACCEPTED_202:
            case HttpStatus.NO_CONTENT_204:
            case HttpStatus.PARTIAL_CONTENT_206: {
                result.handle(AsyncResult.succeededResult(new CalipsaHttpResult(
                        (stream instanceof ByteArrayOutputStream) ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : "",
                        completionResult.getResponse().getHeaders(), statusCode)));
                break;
            }
            // Invalid arguments.
            case HttpStatus.BAD_REQUEST_400 : {
                // The 400 body is parsed as a JSON error; when the caller supplied its own stream
                // an empty string is parsed instead.
                result.handle(AsyncResult.failedResult(new CalipsaException(CalipsaUtil.exceptionDtoFromJson((stream instanceof ByteArrayOutputStream) ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : ""))));
                break;
            }
            // Credentials invalid or expired.
            case HttpStatus.UNAUTHORIZED_401 :
            case HttpStatus.FORBIDDEN_403 : {
                // The status code is passed on so callers can tell 401 from 403.
                result.handle(AsyncResult.failedResult(new CalipsaAuthException(statusCode)));
                break;
            }
            case HttpStatus.NOT_FOUND_404 : {
                result.handle(AsyncResult.failedResult(new CalipsaNotFoundException("Not found")));
                break;
            }
            // All these imply request timed out somewhere.
            case HttpStatus.REQUEST_TIMEOUT_408:
            case HttpStatus.TOO_MANY_REQUESTS_429:
            case HttpStatus.GATEWAY_TIMEOUT_504:
                // These failures carry no body and no cause.
                result.handle(AsyncResult.failedResult(new CalipsaTimedOutException("Request timed out", null)));
                break;
            // Service unavailable: treated as a timeout carrying the service's error body.
            case 503: {
                // Unlike 408, 429 and 504, a 503 keeps the service's parsed error body.
                result.handle(AsyncResult.failedResult(new CalipsaTimedOutException(CalipsaUtil.exceptionDtoFromJson((stream instanceof ByteArrayOutputStream) ? ((ByteArrayOutputStream) stream).toString(StandardCharsets.UTF_8) : ""))));
                break;
            }
            default :{
                result.handle(AsyncResult.failedResult(new CalipsaException(new CalipsaExceptionDto(String.valueOf(statusCode), completionResult.getResponse().getReason(), null))));
            }
        }
    }



    /*
     * Builds the request with the given headers, content and query parameters.
     */
    Request createRequest(HttpMethod method, String path, String contentType, HttpFields headers, Map<String,Object> params, URI uri, Request.Content provider) {
        // Both Jetty timeouts are set to zero here; stalls are handled by the watchdog in
        // clientRequest.
        Request request = client.newRequest(uri)
                .timeout(0L, TimeUnit.SECONDS)
                .idleTimeout(0L, TimeUnit.SECONDS)
                .method(method);

        // The caller's headers are appended to the request's own headers.
        if (headers != null)
            request.headers(h -> h.add(headers));

        // Content-Type is appended with add, so it is sent twice if the given headers already hold
        // one.
        if (contentType != null)
            request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));

        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace())
                LOG.trace(method.asString() + " : " + path + " : " + provider);
        }

        // Each entry becomes a query parameter, so a null value is sent as the text "null".
        if (params != null)
            params.forEach((key, value) -> request.param(key, String.valueOf(value)));

        return request;
    }

    URI getBaseUri() {
        return baseUri;
    }
}
