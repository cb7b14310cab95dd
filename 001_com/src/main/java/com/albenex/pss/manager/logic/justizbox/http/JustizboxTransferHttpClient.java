/*
 * Sends asynchronous HTTP requests through a Jetty client, collects each response body in memory
 * and reports either a JustizboxResponse or a failure to a ResultHandler. Every public
 * clientRequest overload leads into the package-private one. That method resolves the path against
 * the base URI, builds the request, adds an Authorization header from the optional
 * AuthenticationProvider and schedules an inactivity checker on the executor. On completion the
 * checker is cancelled. A first EOF failure is retried once, and a 401 carrying a Negotiate token
 * goes to handleNegotiation, which stores the token in the NegotiationContext and resends the
 * request for a limited number of rounds.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.justizbox.dto.JustizboxErrorDto;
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

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class JustizboxTransferHttpClient {

    private static final Log LOG = Log.makeLog();
    /**
     * Period of the inactivity checker. A request is aborted once a whole period passes with
     * neither request nor response content moving.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 90;

    private final HttpClient client;
    private final URI baseUri;
    /**
     * Used only by parseError to map error bodies onto JustizboxErrorDto.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * shutdown stops the Jetty client only when this is true. The three-argument constructor
     * passes false for the client from HttpUtil.
     */
    private final boolean stopOnShutdown;
    /**
     * Runs the inactivity checkers and the resubmitted retry and renegotiation attempts.
     */
    private final ScheduledExecutorService executor;
    /**
     * May be null. In that case no Authorization header is sent and no negotiation context is
     * created.
     */
    private final AuthenticationProvider authProvider;

    /**
     * Uses the client from HttpUtil.getHttpClient and leaves it running on shutdown.
     */
    public JustizboxTransferHttpClient(String baseUri, ScheduledExecutorService executor, AuthenticationProvider authProvider) throws IOException {
        this(HttpUtil.getHttpClient(), baseUri, executor, false, authProvider);
    }

    /**
     * A null baseUri is accepted, but then each request path must be a full URI. A malformed
     * baseUri surfaces as IllegalArgumentException, not IOException.
     */
    public JustizboxTransferHttpClient(HttpClient client, String baseUri, ScheduledExecutorService executor, boolean stopOnShutdown, AuthenticationProvider authProvider) throws IOException {
        this.client = client;
        this.executor = executor;
        this.stopOnShutdown = stopOnShutdown;
        this.authProvider = authProvider;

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

    public void clientRequest(HttpMethod method, String path, String content, ResultHandler<JustizboxResponse> result) {
        clientRequest(method, path, content, null, result);
    }

    /**
     * The string is wrapped in a producer, so each attempt, including retries, gets a fresh
     * StringRequestContent. A null content sends no body.
     */
    public void clientRequest(HttpMethod method, String path, String content, HttpFields headers, ResultHandler<JustizboxResponse> result) {
        Producer<Request.Content> producer = null;
        if (content != null) {
            producer = () -> new StringRequestContent("application/json", content);
        }
        clientRequest(method, path, producer, null, headers, result);
    }

    /**
     * Called once per attempt, so a retry or renegotiation round gets new content instead of
     * content that an earlier send already consumed.
     */
    public interface Producer<T> {
        T produce() throws IOException;
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, ResultHandler<JustizboxResponse> result) {
        clientRequest(method, path, producer, null, null, result);
    }

    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, ResultHandler<JustizboxResponse> result) {
        clientRequest(method, path, producer, contentType, null, result);
    }

    /**
     * Defaults: no attempts made yet, a Closeable provider is closed after completion, no aborter,
     * and a new negotiation context.
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers, ResultHandler<JustizboxResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, 0, true, null, null, result);
    }

    /**
     * With shouldClose false, the caller closes a Closeable provider. The aborter receives the
     * live Request so the caller can cancel it.
     */
    public void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType, HttpFields headers,
                              boolean shouldClose, RequestAborter aborter,
                              ResultHandler<JustizboxResponse> result) {
        clientRequest(method, path, producer, contentType, headers, 0, 0, shouldClose, aborter, null, result);
    }

    /**
     * retryCount counts EOF retries and negRetryCount counts renegotiation rounds.
     * negotiationContext is null on a first attempt and carries the context across 401 rounds. The
     * outcome reaches result from the Jetty callback or after a resubmission to the executor.
     */
    void clientRequest(HttpMethod method, String path, Producer<Request.Content> producer, String contentType,
                       HttpFields headers,  int retryCount, int negRetryCount, boolean shouldClose,
                       RequestAborter aborter, NegotiationContext negotiationContext,
                       ResultHandler<JustizboxResponse> result) {
        // Reuses the context of a renegotiation round, otherwise asks the provider for a new one.
        // SpegnoAuthenticationProvider returns null here.
        NegotiationContext context = negotiationContext != null ? negotiationContext : authProvider != null ? authProvider.createNegotiationContext() : null;
        // Collects the response body across content callbacks. It is read as UTF-8 on completion,
        // also for error messages.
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
        // Effectively final copy for use in the checker lambda and the log lines.
        final URI finalUri = uri;

        Request.Content provider;

        try {
            // Any failure while producing content, runtime errors included, is reported as a
            // TerminalException with status 500, and nothing is sent.
            provider = producer == null ? null : producer.produce();
        } catch (Throwable e) {
            LOG.error(e, "Failed to instantiate content provider.");
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        // Zero values turn off Jetty's total and idle timeouts, so a stalled transfer is caught
        // only by the inactivity checker below.
        Request request = client
                .newRequest(uri)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method);

        // add appends, so a caller-supplied Authorization header would sit next to the provider's
        // header, not be replaced by it.
        if (headers != null) {
            request.headers(h -> h.add(headers));
        }

        // Add Authorization header if authentication provider is available
        try {
            if (authProvider != null) {
                // For SSPI this call also advances the security context held in context. A failure
                // here stops the request before anything is sent.
                String negotiateHeader = authProvider.getNegotiateHeader(context);
                request.headers(h -> h.add(HttpHeader.AUTHORIZATION, negotiateHeader));
            }
        } catch (IOException e) {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        // A body carries its own content type, so contentType is added as a header only when there
        // is no body.
        if (provider != null) {
            request.body(provider);
            if (LOG.doTrace()) {
                LOG.trace(method.asString() + " : " + path + " : " + provider);
            }
        } else if (contentType != null) {
            request.headers(h -> h.add(HttpHeader.CONTENT_TYPE, contentType));
        }

        // Publishing the request lets the aborter cancel it. It is cleared again in the completion
        // callback.
        if (aborter != null) {
            aborter.request = request;
        }

        // Periodically check if a response/request is completed or is making ongoing progress. If not, fail the request
        boolean[] progress = new boolean[] {false, false}; // request and response progress
        // Each tick aborts the request unless a content callback set a flag since the previous
        // tick, then clears both flags. A stall is therefore detected between 90 and 180 seconds
        // after the last content, depending on where it falls between ticks. The resulting
        // TimeoutException is reported as a 408 below.
        ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() -> {
            if (!progress[0] && !progress[1]) {
                request.abort(new TimeoutException(finalUri + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        // Elapsed time for the failure and error log lines.
        StopWatch sw = StopWatch.createStarted();

        request.onResponseContent((response, data) -> {
            progress[1] = true;
            // Each chunk is appended to the in-memory buffer. A write failure is rethrown
            // unchecked from the Jetty callback.
            WritableByteChannel channel = Channels.newChannel(stream);
            try {
                channel.write(data);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).onRequestContent((req, data) -> progress[0] = true).send(res -> {
            // Stops the checker before anything else, so it cannot abort a request that has
            // already completed.
            checker.cancel(true);
            if (aborter != null) {
                aborter.clear();
            }
            // The provider is closed only after completion, when the body has been fully sent or
            // abandoned.
            if (shouldClose && provider instanceof Closeable) {
                try {
                    ((Closeable) provider).close();
                } catch (IOException e) {
                    LOG.error(e, "Problem closing content provider.");
                }
            }
            // The context is closed before any retry because the retry passes null and starts with
            // a fresh context.
            if (res.isFailed()) {
                closeNegotiationContext(context);
                // Only the first EOF is retried (retryCount 0 becomes 1). The retry runs on the
                // executor, not inside the Jetty callback, and negRetryCount is kept.
                if (res.getResponseFailure() instanceof EOFException && retryCount == 0) {
                    LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                    executor.submit(() -> clientRequest(method, path, producer, contentType, headers, retryCount + 1, negRetryCount, shouldClose, aborter, null, result));
                } else {
                    LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());
                    // Local timeouts, including the checker's abort, become
                    // RequestTimedOutException 408. Other failures become TerminalException
                    // carrying whatever body arrived.
                    if (res.getResponseFailure() instanceof TimeoutException || res.getResponseFailure() instanceof SocketTimeoutException) {
                        result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
                    } else {
                        result.handle(AsyncResult.failedResult(new TerminalException("clientError : " + stream.toString(StandardCharsets.UTF_8), res.getResponseFailure())));
                    }
                }
                return;
            }
            int statusCode = res.getResponse().getStatus();
            // Only statuses outside 200 to 399 are logged. A 302 is not logged here but still
            // reaches the default branch and is reported as an error.
            if (statusCode < 200 || statusCode >= 400) {
                LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
            }
            switch (statusCode) {
                case 200:
                case 201:
                    closeNegotiationContext(context);
                    // The body is decoded as UTF-8 and returned with an immutable snapshot of the
                    // response headers.
                    result.handle(AsyncResult.succeededResult(new JustizboxResponse(stream.toString(StandardCharsets.UTF_8), res.getResponse().getHeaders().asImmutable())));
                    return;
                case 204:
                    closeNegotiationContext(context);
                    // 204 has no content, so the response body is null.
                    result.handle(AsyncResult.succeededResult(new JustizboxResponse(null, res.getResponse().getHeaders().asImmutable())));
                    return;
                case 401: // negotiate
                    // The context stays open because handleNegotiation reuses it for the next
                    // round.
                    handleNegotiation(method, res.getResponse(), stream, path, producer, contentType, headers, retryCount, negRetryCount, shouldClose, aborter, context, result);
                    break;
                case 408:
                    closeNegotiationContext(context);
                    // A server-sent 408 is reported the same way as a local timeout.
                    result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
                    break;
                default:
                    closeNegotiationContext(context);
                    // Every other status, including 3xx, other 4xx and 5xx, is turned into a
                    // JustizboxException from the body.
                    result.handle(AsyncResult.failedResult(parseError(stream.toString(StandardCharsets.UTF_8), statusCode, res.getResponse().getHeaders().asImmutable())));
            }
        });
    }

    /**
     * Accepts null. Close errors are logged and swallowed, so the result still reaches the
     * handler.
     */
    void closeNegotiationContext(NegotiationContext context) {
        try {
            if (context != null) context.close();
        } catch (IOException e) {
            LOG.error(e, "Error closing negotiation context");
        }
    }

    /**
     * Continues a multi-round negotiation after a 401. It reads the server token from the response
     * header named Authorization, stores it in the context and resends the request on the executor
     * with negRetryCount raised by one.
     */
    void handleNegotiation(HttpMethod method, Response response, ByteArrayOutputStream stream, String path,
                           Producer<Request.Content> producer, String contentType, HttpFields headers, int retryCount, int negRetryCount, boolean shouldClose,
                           RequestAborter aborter, NegotiationContext context, ResultHandler<JustizboxResponse> result) {
        try {
            HttpFields.Immutable responseHeaders = response.getHeaders().asImmutable();
            String authHeader = responseHeaders.get("Authorization");

            // A 401 without a Negotiate token is treated as a plain authentication failure and
            // parsed like any other error, with status 401.
            if (authHeader == null || !authHeader.startsWith("Negotiate ")) {
                LOG.error("Negotiation failed: expected SPNEGO token");

                // Parse the error response from the response body
                result.handle(AsyncResult.failedResult(parseError(stream.toString(StandardCharsets.UTF_8), response.getStatus(), responseHeaders)));
                return;
            }
            // negRetryCount starts at 0 and rises once per round. Rounds 0 to 2 may renegotiate,
            // so the fourth consecutive 401 fails with a TerminalException 401.
            if (negRetryCount > 2) {
                LOG.error("Negotiation failed: too many retries");
                result.handle(AsyncResult.failedResult(new TerminalException("Negotiation failed: too many retries", 401)));
                return;
            }

            // Extract the output token from the Authorization header
            String spnegoToken = authHeader.substring("Negotiate ".length()).trim();
            byte[] inToken = Base64.decodeBase64(spnegoToken);

            // Set the input token for the next negotiation step
            context.setInToken(inToken);

            // Retry the request with the input token
            executor.submit(() -> {
                LOG.info("Re-negotiating request : %s %s", method, path);
                // retryCount is passed unchanged, so one EOF retry is still possible. The same
                // context is passed so the provider can continue the exchange with the stored
                // token.
                clientRequest(method, path, producer, contentType, headers, retryCount, negRetryCount + 1, shouldClose, aborter, context, result);
            });
        } catch (Throwable e) {
            LOG.error(e, "Negotiation failed");
            result.handle(AsyncResult.failedResult(new TerminalException("Negotiation failed: " + e.getMessage(), 401)));
        }
    }

    /**
     * Returns an exception rather than throwing. For an empty body or JSON that Gson rejects, the
     * message holds the raw body and the cause. Example: an empty body with status 503 gives
     * "Unknown error :  (empty response) : status = 503".
     */
    JustizboxException parseError(String response, int statusCode, HttpFields headers) {
        JustizboxException exception;
        try {
            if (!StringUtil.isNotEmpty(response)) {
                throw new IOException("(empty response) : status = " + statusCode);
            }
            exception = new JustizboxException(gson.fromJson(response, JustizboxErrorDto.class), statusCode, headers);
        } catch (Exception e) {
            exception = new JustizboxException(new JustizboxErrorDto("", "Unknown error : " + response + " " + e.getMessage()), statusCode, headers);
        }
        return exception;
    }

    /**
     * Closes the authentication provider first and logs its failures, then stops the Jetty client
     * only if stopOnShutdown is set. Only a failure to stop the client is rethrown.
     */
    public void shutdown() throws IOException {
        if (authProvider != null) {
            try {
                authProvider.close();
            } catch (IOException e) {
                LOG.error(e, "Error closing authentication provider");
            }
        }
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
