/*
 * Sends HTTP requests through a Jetty client and turns each outcome into an AsyncResult for the
 * caller's ResultHandler. Paths are resolved against an optional base URI, and the response body
 * is collected into a buffer. A 200 or 201 reply becomes an EvidenceComResponse, 204 becomes a
 * null success, and 408 or a timeout becomes a RequestTimedOutException. Any other status becomes
 * an EvidenceComException built by parseError from the JSON body. Every public overload funnels
 * into the package-private clientRequest with a retry count of 0. A task on the shared executor
 * aborts requests that stop making progress, and an EOF failure gets one retry.
 */
package com.albenex.pss.manager.logic.evidencecom.http;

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

/**
 * A client for making requests to JSON APIs that return objects
 * that should map into Java data structures.
 * 
 */
public class EvidenceComHttpClient
{
    private static final Log LOG = Log.makeLog();

    private final HttpClient client;
    private final URI baseUri;
    /**
     * Used only by parseError to map error bodies onto EvidenceComError fields.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * When false, shutdown leaves the Jetty client running; the short constructor passes false, so
     * the client obtained from HttpUtil is never stopped here.
     */
    private final boolean stopOnShutdown;
    private final ScheduledExecutorService executor;

    /**
     * Serves as both the first delay and the period of the inactivity checker, so a request that
     * moves no content chunk in either direction for a full 90-second window is aborted.
     */
    private static final int REQUEST_PROGRESS_CHECK_INTERVAL_SECS = 90;

    public EvidenceComHttpClient(final String baseUri, final ScheduledExecutorService executor) throws IOException
    {
        this(HttpUtil.getHttpClient(), baseUri, executor, false);
    }

    /**
     * Common code pathway constructor.
     *
     * The baseUri should not contain any path elements such as /v2/.
     *
     * Then use paths like "/Device/3/Profile/30011" in the actual request.
     */
    public EvidenceComHttpClient(final HttpClient client, final String baseUri, final ScheduledExecutorService executor, final boolean stopOnShutdown)
            throws IOException
    {
        this.client = client;
        this.executor = executor;
        this.stopOnShutdown = stopOnShutdown;

        try
        {
            if (baseUri != null)
            {
                // Parsed once, so a malformed base fails at construction as an
                // IllegalArgumentException rather than on every request.
                this.baseUri = new URI(baseUri);
            }
            else
            {
                // With no base URI, each request path must itself be a complete URI.
                this.baseUri = null;
            }
        }
        catch (final URISyntaxException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public void clientRequest(final HttpMethod method, final String path, final String content, final ResultHandler<EvidenceComResponse> result)
    {
        clientRequest(method, path, content, null, result);
    }

    public void clientRequest(final HttpMethod method, final String path, final String content, final HttpFields headers,
            final ResultHandler<EvidenceComResponse> result)
    {
        Producer<Request.Content> producer = null;

        if (content != null)
        {
            // A Producer is passed rather than built content so that the EOF retry can create a
            // fresh body; the JSON media type comes from the content object, and contentType is
            // left null.
            producer = () -> new StringRequestContent("application/json", content);
        }

        clientRequest(method, path, producer, null, headers, result);
    }

    public void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> producer,
            final ResultHandler<EvidenceComResponse> result)
    {
        clientRequest(method, path, producer, null, null, result);
    }

    public void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> producer, final String contentType,
            final ResultHandler<EvidenceComResponse> result)
    {
        clientRequest(method, path, producer, contentType, null, result);
    }

    public void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> producer, final String contentType,
            final HttpFields headers,
            final ResultHandler<EvidenceComResponse> result)
    {
        // Defaults to no prior retries, closing the content provider once the exchange ends, and
        // no aborter.
        clientRequest(method, path, producer, contentType, headers, 0, true, null, result);
    }

    public void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> producer, final String contentType,
            final HttpFields headers,
            final boolean shouldClose, final RequestAborter aborter,
            final ResultHandler<EvidenceComResponse> result)
    {
        clientRequest(method, path, producer, contentType, headers, 0, shouldClose, aborter, result);
    }

    /**
     * retryCount only matters for EOF failures: at 0 one retry is allowed, and at any other value
     * the failure is reported.
     */
    void clientRequest(final HttpMethod method, final String path, final Producer<Request.Content> producer, final String contentType,
            final HttpFields headers,
            final int retryCount, final boolean shouldClose, final RequestAborter aborter,
            final ResultHandler<EvidenceComResponse> result)
    {
        // A new buffer for each attempt, so a retried request never mixes in bytes from the failed
        // one.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();

        URI uri;

        try
        {
            if (baseUri != null)
            {
                if (StringUtil.isNotEmpty(path))
                {
                    uri = baseUri.resolve(path);
                }
                else
                {
                    uri = baseUri;
                }
            }
            else
            {
                // A null path with no base throws NullPointerException here, which is caught below
                // so the caller sees a failed result instead of an exception.
                uri = new URI(path);
            }
        }
        catch (final NullPointerException | URISyntaxException e)
        {
            result.handle(AsyncResult.failedResult(e));
            return;
        }

        final URI finalUri = uri;

        final Request.Content provider;
        try
        {
            // Called on every attempt, so the EOF retry gets new content rather than a stream that
            // was already consumed.
            provider = producer == null ? null : producer.produce();
        }
        catch (final Throwable e)
        {
            LOG.error(e, "Failed to instantiate content provider.");
            // Any error from the producer, including IOException, is reported as a
            // TerminalException with status 500 and nothing is sent.
            result.handle(AsyncResult.failedResult(new TerminalException(e.getMessage(), 500)));
            return;
        }

        // Disable timeouts by setting them to zero.
        final Request request = client
                .newRequest(uri)
                .timeout(0, TimeUnit.SECONDS)
                .idleTimeout(0, TimeUnit.SECONDS)
                .method(method);

        if (headers != null)
        {
            // Adds the caller's headers to the request's own; any earlier value under the same
            // name is kept.
            request.headers(h -> h.add(headers));
        }

        if (provider != null)
        {
            request.body(provider);

            if (contentType != null)
            {
                // put replaces any Content-Type value already set from the caller's headers.
                request.headers(h -> h.put(HttpHeader.CONTENT_TYPE, contentType));
            }

            if (LOG.doTrace())
            {
                LOG.trace(method.asString() + " : " + path + " : " + provider);
            }
        }

        if (aborter != null)
        {
            // Exposes the live request so the aborter can cancel it from elsewhere; the completion
            // callback clears it again.
            aborter.request = request;
        }


        // Set to true on request/response progress; the checker aborts if neither was set, then resets both.
        final boolean[] progress = new boolean[] {false, false};

        // Runs first after one interval and then every interval; if neither callback set its flag
        // since the last run, the request is aborted with a TimeoutException. That failure then
        // maps to RequestTimedOutException below. Both flags are reset on each run, so every
        // window needs fresh progress.
        final ScheduledFuture<?> checker = executor.scheduleAtFixedRate(new ThreadUtil.NamedRunnable(() ->
        {
            if (!progress[0] && !progress[1])
            {
                request.abort(new TimeoutException(finalUri + " has been stuck for " + REQUEST_PROGRESS_CHECK_INTERVAL_SECS + " seconds"));
            }

            progress[0] = false;
            progress[1] = false;
        }, "http-content-inactivity-checker", true), REQUEST_PROGRESS_CHECK_INTERVAL_SECS, REQUEST_PROGRESS_CHECK_INTERVAL_SECS, TimeUnit.SECONDS);

        final StopWatch sw = StopWatch.createStarted();

        request
                .onResponseContent((response, data) ->
                {
                    // Any response chunk counts as progress, so a slow but steady download is not
                    // aborted.
                    progress[1] = true;

                    // Copies the chunk into the shared buffer; the checked IOException is rethrown
                    // unchecked because the listener cannot throw it.
                    final WritableByteChannel channel = Channels.newChannel(stream);

                    try
                    {
                        channel.write(data);
                    }
                    catch (final IOException e)
                    {
                        throw new RuntimeException(e);
                    }

                })
                .onRequestContent((req, data) ->
                {
                    progress[0] = true;
                })
                .send(res ->
                {
                    // Cancelled first, on success and failure alike, so the checker cannot abort a
                    // request that has already completed.
                    checker.cancel(true);

                    if (aborter != null)
                    {
                        aborter.clear();
                    }

                    // A close failure is only logged and does not change the result passed to the
                    // handler.
                    if (shouldClose && (provider instanceof Closeable))
                    {
                        try
                        {
                            ((Closeable) provider).close();
                        }
                        catch (final IOException e)
                        {
                            LOG.error(e, "Problem closing content provider.");
                        }
                    }

                    if (res.isFailed())
                    {
                        // Only the first attempt retries on EOF, through a recursive call with
                        // retryCount 1 that gets a new buffer, body and checker; a second EOF
                        // falls through to TerminalException.
                        if ((res.getResponseFailure() instanceof EOFException) && retryCount == 0)
                        {
                            LOG.trace("Request failed with EOF. (Server timed out?) Trying again...");
                            clientRequest(method, path, producer, contentType, headers, retryCount + 1, shouldClose, aborter, result);
                            return;
                        }

                        LOG.info("%s %s failed after %s: %s", method, finalUri, sw.toString(), res.getResponseFailure());

                        // This covers Jetty's TimeoutException, including aborts by the inactivity
                        // checker, as well as socket read timeouts; both are reported as 408.
                        if (res.getResponseFailure() instanceof TimeoutException
                                || res.getResponseFailure() instanceof SocketTimeoutException)
                        {
                            result.handle(AsyncResult.failedResult(new RequestTimedOutException("serverErrorTimeout", 408)));
                        }
                        else
                        {
                            // The message includes whatever partial body arrived before the
                            // failure.
                            result.handle(AsyncResult.failedResult(
                                    new TerminalException("clientError : " + stream.toString(StandardCharsets.UTF_8),
                                            res.getResponseFailure())));
                        }
                        return;
                    }

                    /*
                     * We may have succeeded but we got a non-success status code so this
                     * is really an API error. So raise the EvidenceComError.
                     */
                    final int statusCode = res.getResponse().getStatus();

                    // Only logging happens here; for example a 302 is not logged but still reaches
                    // the default branch and is parsed as an error.
                    if (statusCode < 200 || statusCode >= 400)
                    {
                        LOG.info("%s %s error after %s: %s", method, finalUri, sw.toString(),
                                statusCode);
                    }

                    switch (statusCode)
                    {
                         // Only these two codes count as success with a body; other 2xx codes such
                         // as 202 fall to default and become an EvidenceComException.
                         case 200:
                         case 201:
                             result.handle(AsyncResult.succeededResult(new EvidenceComResponse(
                                     stream.toString(StandardCharsets.UTF_8),
                                     res.getResponse().getHeaders().asImmutable())));
                             break;
                         case 204:
                             // A 204 has no body, so handlers must accept a null response.
                             result.handle(AsyncResult.succeededResult(null));
                             break;
                         case 408:
                             result.handle(AsyncResult.failedResult(
                                     new RequestTimedOutException("serverErrorTimeout", 408)));
                             break;
                         default:
                             result.handle(AsyncResult.failedResult(
                                     parseError(stream.toString(StandardCharsets.UTF_8), statusCode,
                                             res.getResponse().getHeaders().asImmutable())));
                             break;
                     }
                });
    }

    /**
     * Never throws; on an empty body or any parse failure it builds a synthetic error that carries
     * the HTTP status. For example, an empty 503 gives detail "Unknown error :  (empty response)"
     * with status 503.
     */
    EvidenceComException parseError(final String response, final int statusCode, final HttpFields headers)
    {
        try
        {
            if (!StringUtil.isNotEmpty(response))
            {
                throw new IOException("(empty response)");
            }

            final EvidenceComError error = gson.fromJson(response, EvidenceComError.class);

            // The exception's status code is the HTTP status, not any status found inside the
            // parsed body.
            return new EvidenceComException(error, statusCode, headers);
        }
        catch (final Exception e)
        {
            return new EvidenceComException(
                    new EvidenceComError(statusCode, "Unknown error : " + response + " " + e.getMessage()), statusCode, headers);
        }
    }

    public void shutdown() throws IOException
    {
        if (client != null && stopOnShutdown)
        {
            try
            {
                // Stops the client only when this instance was told it owns the client; any
                // failure is logged and rethrown as IOException.
                client.stop();
            }
            catch (final Exception e)
            {
                LOG.error(e, "Error stopping client");
                throw new IOException("Error stopping client", e);
            }
        }
    }

    /**
     * A supplier that may throw IOException, called once per attempt so every send gets its own
     * content.
     */
    public interface Producer<T>
    {
        T produce() throws IOException;
    }

}
