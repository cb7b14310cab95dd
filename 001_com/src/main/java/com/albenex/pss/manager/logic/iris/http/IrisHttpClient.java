/*
 * Sends asynchronous HTTP requests through Jetty and turns each outcome into an AsyncResult handed
 * to a ResultHandler. The public clientRequest overloads fill in defaults (no body, no multipart
 * type, no extra headers, shouldClose true, no aborter) and all of them funnel into the
 * package-private overload that carries a try count. That method resolves the path against the
 * base URI, builds the body, adds a bearer token, buffers the response bytes and runs a repeating
 * inactivity check on the shared executor. When the exchange completes it cancels the checker,
 * retries once on EOF, and maps the failure or status code to a body string or a typed exception.
 */
package com.albenex.pss.manager.logic.iris.http;

import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.exception.RequestTimedOutException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.logic.iris.dto.IrisResponse;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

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

public class IrisHttpClient
{
    private static final Log LOG = Log.makeLog();
    /**
     * Serves as both the initial delay and the period of the inactivity checker, so a stalled
     * exchange is aborted 30 to 60 seconds after its last moved byte: bytes at 0.1 s set a flag
     * that the 30 s check clears, and the 60 s check aborts; bytes at 29.9 s also lead to an abort
     * at 60 s, about 30 s later.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 30;
    private final HttpClient client;
    private final URI baseUri;
    /**
     * Used here only to turn error bodies into IrisResponse objects.
     */
    private final Gson gson;
    /**
     * Runs the inactivity checker for every request, so it must accept scheduled tasks for as long
     * as requests are sent.
     */
    private final ScheduledExecutorService executor;

    /**
     * Takes the client from HttpUtil; any failure there or in parsing host becomes
     * IllegalArgumentException. A null host means every path passed later must itself be an
     * absolute URI.
     */
    IrisHttpClient(String host, ScheduledExecutorService executor)
    {
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
        this.executor = executor;

        try
        {
            this.client = HttpUtil.getHttpClient();
            if (host != null)
            {
                this.baseUri = new URI(host);
            }
            else
            {
                this.baseUri = null;
            }
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Uses a caller-supplied client; only a malformed baseUrl is wrapped as
     * IllegalArgumentException.
     */
    public IrisHttpClient(HttpClient client, String baseUrl, ScheduledExecutorService executor)
    {
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
        this.client = client;
        this.executor = executor;

        try
        {
            if (baseUrl != null)
            {
                this.baseUri = new URI(baseUrl);
            }
            else
            {
                this.baseUri = null;
            }
        }
        catch (final URISyntaxException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds request content on demand; it is invoked once per attempt, so the EOF retry sends
     * fresh content instead of reusing a body that was already streamed or closed.
     */
    public interface Producer<T>
    {
        T produce() throws IOException;
    }

    public void clientRequest(final HttpMethod method, final String uri, final String content, final String sessionToken, final ResultHandler<String> resultHandler)
    {
        this.clientRequest(method, uri, content, null, sessionToken, resultHandler);
    }

    /**
     * Wraps a non-null string as an application/json body through a producer, so each attempt
     * creates its own StringRequestContent; null content sends no body.
     */
    public void clientRequest(final HttpMethod method, final String uri, final String content, final HttpFields additionalHeaders, final String sessionToken, final ResultHandler<String> resultHandler)
    {
        Producer<Request.Content> contentProducer = null;
        if (content != null)
        {
            contentProducer = () -> new StringRequestContent("application/json", content);
        }
        this.clientRequest(method, uri, contentProducer, null, additionalHeaders, sessionToken, resultHandler);
    }

    public void clientRequest(final HttpMethod method, final String uri, final Producer<Request.Content> contentProducer, final String sessionToken, final ResultHandler<String> resultHandler)
    {
        this.clientRequest(method, uri, contentProducer, null, null, sessionToken, resultHandler);
    }

    public void clientRequest(final HttpMethod method, final String uri, final Producer<Request.Content> contentProducer, final String multipartContentType, final String sessionToken, final ResultHandler<String> resultHandler)
    {
        this.clientRequest(method, uri, contentProducer, multipartContentType, null, sessionToken, resultHandler);
    }

    /**
     * Starts at try 0 with shouldClose true and no aborter, the defaults behind all shorter
     * overloads.
     */
    public void clientRequest(final HttpMethod method, final String uri, final Producer<Request.Content> contentProducer, final String multipartContentType, final HttpFields additionalHeaders, final String sessionToken, final ResultHandler<String> resultHandler)
    {
        this.clientRequest(method, uri, contentProducer, multipartContentType, additionalHeaders, sessionToken, 0, true, null, resultHandler);
    }

    public void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> contentProducer, final String multipartContentType, final HttpFields additionalHeaders, final String sessionToken, final boolean shouldClose, final RequestAborter aborter, final ResultHandler<String> resultHandler)
    {
        this.clientRequest(method, path, contentProducer, multipartContentType, additionalHeaders, sessionToken, 0, shouldClose, aborter, resultHandler);
    }

    /**
     * tryCount is 0 on the first attempt and 1 on the single EOF retry; results reach the handler
     * either from an early failure here or from the completion listener below.
     */
    void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> contentProducer, final String multipartContentType, final HttpFields additionalHeaders, final String sessionToken, final int tryCount, final boolean shouldClose, final RequestAborter aborter, final ResultHandler<String> resultHandler)
    {
        // Collects response bytes from every content callback; it is created per attempt, so a
        // retry starts with an empty buffer.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        URI uri = baseUri;

        try
        {
            if (uri != null)
            {
                if (StringUtil.isNotEmpty(path))
                {
                    uri = uri.resolve(path);
                }
            }
            else
            {
                // Without a base URI the path must be a full URI; a null path throws
                // NullPointerException, which is caught below.
                uri = new URI(path);
            }
        }
        catch (final NullPointerException | URISyntaxException e)
        {
            // Bad addresses are reported through the handler instead of being thrown, and nothing
            // is sent.
            resultHandler.handle(AsyncResult.failedResult(e));
            return;
        }
        // Effectively final copy needed by the lambdas below.
        final URI finalUri = uri;

        Request.Content contentProvider;
        try
        {
            // Any producer failure, checked or not, becomes a TerminalException with status 500
            // and the request is never sent.
            contentProvider = contentProducer == null ? null : contentProducer.produce();
        }
        catch (Throwable e)
        {
            LOG.error(e, "Failed to instantiate content provider.");
            resultHandler.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        // The overall deadline is turned off; stalls are caught by the inactivity checker instead,
        // so a long transfer that keeps moving bytes is not cut off.
        final Request request = this.client.newRequest(uri).timeout(0, TimeUnit.SECONDS).idleTimeout(0, TimeUnit.SECONDS).method(method);
        if (sessionToken != null)
        {
            request.headers(h -> h.add(HttpHeader.AUTHORIZATION, "Bearer " + sessionToken));
        }
        if (additionalHeaders != null)
        {
            // Extra headers are added alongside the Authorization header rather than replacing it.
            request.headers(h -> h.add(additionalHeaders));
        }
        if (contentProvider != null)
        {
            request.body(contentProvider);

            if (LOG.doTrace())
            {
                LOG.trace(method.asString() + " : " + path + " : " + contentProvider);
            }
        }
        if (aborter != null)
        {
            // Gives the caller a handle to abort the in-flight request; the completion listener
            // clears it again.
            aborter.request = request;
        }
        // Aborts the request if neither request nor response content moved during a whole check interval
        boolean[] progress = new boolean[] { false, false };
        // First runs one interval after sending; each run clears both flags, so the next run
        // judges only the interval that follows.
        ScheduledFuture<?> checker = this.executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() ->
        {
            if (!progress[0] && !progress[1])
            {
                // The TimeoutException reaches the completion listener as a response failure and
                // is reported as RequestTimedOutException with status 408.
                request.abort(new TimeoutException(finalUri + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }
            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS,
            REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);
        // Measures elapsed time for the failure and error log lines.
        StopWatch sw = StopWatch.createStarted();
        request.onResponseContent((res, data) ->
        {
            // Each downloaded chunk marks progress and is appended to the buffer in arrival order;
            // a write failure is rethrown unchecked.
            progress[1] = true;
            WritableByteChannel channel = Channels.newChannel(outputStream);
            try
            {
                channel.write(data);
            }
            catch (IOException ex)
            {
                throw new RuntimeException(ex);
            }
        }).onRequestContent((req, data) ->
        {
            // Upload chunks count as progress too, so a slow request body does not trip the
            // checker before any response arrives.
            progress[0] = true;
        }).send(res ->
        {
            // Cancelled first so the checker cannot abort a finished exchange or keep running
            // after it.
            checker.cancel(true);

            if (aborter != null)
            {
                aborter.clear();
            }
            // Content is closed only when shouldClose is set and it implements Closeable; a close
            // failure is logged and does not change the result.
            if (shouldClose && contentProvider instanceof Closeable)
            {
                try
                {
                    ((Closeable)contentProvider).close();
                }
                catch (IOException ex)
                {
                    LOG.error(ex, "Problem closing content provider.");
                }
            }

            if (res.isFailed())
            {
                // A single retry when the connection was closed by the server
                if ((res.getResponseFailure() instanceof EOFException) && tryCount == 0)
                {
                    LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                    // The retry runs with tryCount 1, so a second EOF falls through to the failure
                    // branch and becomes a TerminalException; the producer is called again for new
                    // content, since the old one may have been closed above.
                    clientRequest(method, path, contentProducer, multipartContentType, additionalHeaders, sessionToken, tryCount + 1, shouldClose, aborter, resultHandler);
                }
                else
                {
                    LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());
                    // Both the checker's abort and socket timeouts map to RequestTimedOutException
                    // with status 408, the same result as a 408 from the server.
                    if ((res.getResponseFailure() instanceof TimeoutException) || (res.getResponseFailure() instanceof SocketTimeoutException))
                    {
                        resultHandler.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                    }
                    else
                    {
                        // Any other transport failure becomes a TerminalException carrying the
                        // original cause.
                        resultHandler.handle(AsyncResult.failedResult(new TerminalException("clientError", res.getResponseFailure())));
                    }
                }
            }
            else
            {
                final int statusCode = res.getResponse().getStatus();
                // Only statuses outside 200 to 399 are logged, yet the switch below accepts just
                // 200, 201 and 204 as success: a 302 is not logged but still fails as an
                // IrisException.
                if (statusCode < 200 || statusCode >= 400)
                {
                    LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(), statusCode);
                }

                switch (statusCode)
                {
                    case HttpStatus.OK_200:
                    case HttpStatus.CREATED_201:
                    {
                        // The buffered body is decoded as UTF-8 whatever charset the response
                        // declares.
                        String result = outputStream.toString(StandardCharsets.UTF_8);
                        resultHandler.handle(AsyncResult.succeededResult(result));
                        break;
                    }
                    case HttpStatus.NO_CONTENT_204:
                    {
                        // A 204 succeeds with a null string, so handlers must accept null.
                        resultHandler.handle(AsyncResult.succeededResult(null));
                        break;
                    }
                    case HttpStatus.UNAUTHORIZED_401:
                    case HttpStatus.FORBIDDEN_403:
                    {
                        // An empty or non-JSON body yields a null response, for which
                        // IrisException reports its fixed message.
                        final IrisResponse response = parseErrorBody(outputStream.toString(StandardCharsets.UTF_8));
                        resultHandler.handle(AsyncResult.failedResult(new IrisAuthException(response, statusCode)));
                        break;
                    }
                    case HttpStatus.REQUEST_TIMEOUT_408:
                    {
                        resultHandler.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", HttpStatus.REQUEST_TIMEOUT_408)));
                        break;
                    }
                    default:
                    {
                        // Every other status, such as 404 or 500, fails with IrisException
                        // carrying the parsed body, which may be null.
                        final IrisResponse response = parseErrorBody(outputStream.toString(StandardCharsets.UTF_8));
                        resultHandler.handle(AsyncResult.failedResult(new IrisException(response, statusCode)));
                        break;
                    }
                }
            }
        });
    }

    /**
     * Returns null when the body is not valid JSON; malformed syntax is covered because Gson's
     * JsonSyntaxException extends JsonParseException.
     */
    private IrisResponse parseErrorBody(String body)
    {
        try
        {
            return gson.fromJson(body, IrisResponse.class);
        }
        catch (final JsonParseException e)
        {
            LOG.info("Error body is not valid JSON: %s", e.getMessage());
            return null;
        }
    }
}
