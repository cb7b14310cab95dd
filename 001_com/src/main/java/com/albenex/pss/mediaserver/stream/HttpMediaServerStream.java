/*
 * Reads byte ranges of a remote resource over HTTP with Jetty client requests that carry a Range
 * header. multiRead sends one request per range at once, and a chain of ReadResponseHandler
 * objects, linked under the stream's monitor, hands results to the receiver in the order the
 * requests were created. Failed or retryable attempts are re-sent after a backoff and resume from
 * the bytes already received. Redirect targets for multi-reads are kept in a static cache and are
 * then requested without the Authorization header. streamRead passes each chunk on as it arrives
 * and can be stopped by the receiver, and streamSize reads the total size from Content-Range and
 * caches it.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.video.VideoFileIndexCache;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.client.HttpRedirector;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.Callback;

public abstract class HttpMediaServerStream implements MediaServerStream
{
    private final static Log LOG = Log.makeLog();
    private final static long SIZE_REQUEST_TIMEOUT_MS = 10000;
    private final static long MULTI_READ_REQUEST_TIMEOUT_MS = 10000;
    private final static long STREAM_READ_REQUEST_TIMEOUT_MS = 0;
    protected final RequestFactory requestFactory;
    private final ScheduledExecutorService executor;
    protected final String name;
    /**
     * Tail of the chain of multi-read handlers not yet delivered. It is guarded by this stream's
     * monitor and is null once every handler in the chain has responded, so a new handler then
     * starts unblocked.
     */
    private ReadResponseHandler lastHandler;
    /**
     * Maps a request path to its resolved redirect target. The cache is static, so every instance
     * shares it, and entries expire four minutes after they are written.
     */
    private static final Cache<String, String> redirectCache = CacheBuilder
            .newBuilder()
            .expireAfterWrite(4, TimeUnit.MINUTES)
            .build();


    public HttpMediaServerStream(RequestFactory requestFactory, ScheduledExecutorService executor, String name)
    {
        this.requestFactory = requestFactory;
        this.executor = executor;
        this.name = name;
    }

    protected abstract String getRequestPath();

    /**
     * Returning true turns off automatic redirect following for multi-reads. 3xx responses then
     * reach ReadResponseHandler, which resolves them itself and stores the target in
     * redirectCache.
     */
    protected boolean useMultiReadRedirectCache() { return false; }

    /**
     * The default just returns the status code. data is the data buffer for failed 2xx or
     * no-status results, and the capped error body otherwise; either may be null.
     */
    protected String parseError(int status, ByteBuffer data, Result result)
    {
        return "" + status ;
    }

    @Override
    public String toString()
    {
        return requestFactory.getResourceRoot() + name;
    }

    @Override
    public void close()
    {

    }

    /**
     * Lifecycle of a ReadResponseHandler. It is PROCESSING while attempts are in flight, COMPLETE
     * once the final outcome is recorded, RESPONDING while its callback runs, and RESPONDED
     * afterwards.
     */
    enum ResponseState
    {
        PROCESSING,
        COMPLETE,
        RESPONDING,
        RESPONDED
    }

    /**
     * Holds one ranged read and its retry state. nextStartOffset moves forward as payload bytes
     * arrive, so a retry asks only for the bytes still missing.
     */
    abstract class RetriableRequest
    {
        public final String url;
        public long startOffset;
        public Long endOffset;
        public final AtomicLong nextStartOffset = new AtomicLong();
        protected Metrics metrics;
        protected Metrics requestMetrics;
        /**
         * Delay in milliseconds before each retry. Six entries allow at most six retries, and the
         * first is sent without delay.
         */
        public final int backoffs[] = {0, 200, 300, 500, 1000, 1500};
        public int retryCount;

        public RetriableRequest(String url,
                                long startOffset,
                                Long endOffset,
                                Metrics metrics)
        {
            this.url = url;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.nextStartOffset.set(startOffset);
            this.metrics = metrics;
        }

        public abstract void send();

        /**
         * The Range header comes from nextStartOffset, so it reflects any progress made so far.
         * noAuth drops the Authorization header, which is used when sending to a cached redirect
         * target.
         */
        public Request newRequest(long timeout,
                                  boolean noAuth)
        {
            String range = buildRange();
            Request request =
                requestFactory.newRequest(url, HttpMethod.GET, timeout)
                    .headers(headers -> {headers.add(HttpHeader.RANGE, range);});
            if (noAuth) {
                request.headers(headers -> { headers.remove(HttpHeader.AUTHORIZATION); });
            }
            return request;
        }

        /**
         * @return true if a retry attempt is initiated or false if we have reached give-up
         */
        public boolean maybeRetry(String error)
        {
            // count is the value before the increment, so retries 0 to 5 index backoffs and the
            // seventh failure gives up.
            int count = retryCount++;
            if (count < backoffs.length) {
                // With a known end, no retry is made once the offset has reached it. Example: for
                // range 100-199, nextStartOffset becomes 200 after all 100 bytes arrive, so 200 >=
                // 199 gives up.
                if (endOffset != null && nextStartOffset.get() >= endOffset) {
                    LOG.info("Error after data received : %s (%s)", url, error != null ? error : "n/a");
                    return false;
                }
                LOG.info("Retrying request : %s (%s) [%s]", url, error != null ? error : "n/a",
                        startOffset != nextStartOffset.get() ? nextStartOffset.get() : "");
                if (backoffs[count] > 0) {
                    executor.schedule(this::send, backoffs[count], TimeUnit.MILLISECONDS);
                } else {
                    executor.execute(this::send);
                }
                return true;
            }
            LOG.info("Reached retry limit : %s (%s)", url, error != null ? error : "n/a");
            return false;
        }

        /**
         * Example: nextStartOffset 100 and endOffset 199 give "bytes=100-199". A null endOffset
         * gives the open-ended "bytes=100-".
         */
        private String buildRange()
        {
            return String.format("bytes=%s-%s",
                    nextStartOffset.get(),
                    endOffset == null ? "" : endOffset);
        }
    }

    class RetriableMultiReadRequest extends RetriableRequest {
        private final MultiReadReceiver receiver;
        private final int index;
        private final int length;
        public ReadResponseHandler readResponseHandler;
        private final boolean isRedirect;

        public RetriableMultiReadRequest(String url,
                                         int index,
                                         long startOffset,
                                         long endOffset,
                                         int length,
                                         MultiReadReceiver receiver,
                                         boolean isRedirect,
                                         Metrics metrics)
        {
            super(url, startOffset, endOffset, metrics);
            this.receiver = receiver;
            this.index = index;
            this.startOffset = startOffset;
            this.length = length;
            this.isRedirect = isRedirect;
        }

        /**
         * Synchronized so that a scheduled retry and any other send on the same request do not
         * build or swap the handler's request at the same time.
         */
        @Override
        public synchronized void send()
        {
            if (metrics != null && metrics.verbose()) {
                requestMetrics = metrics.createChildMetrics("multi-read");
                requestMetrics.setLabel("index", index);
                requestMetrics.setLabel("start-offset", startOffset);
                requestMetrics.setLabel("length", length);
                requestMetrics.setLabel("redirect", isRedirect);
            }

            Request request = newRequest(MULTI_READ_REQUEST_TIMEOUT_MS, isRedirect);
            // Without automatic following, 3xx responses reach the listener, which resolves them
            // and records the target in the cache.
            if (useMultiReadRedirectCache()) {
                request.followRedirects(false);
            }
            // The first attempt creates the handler and so fixes its place in the delivery chain.
            // Retries reuse it, keeping that place and any bytes already buffered, and init gives
            // each attempt a fresh listener adapter.
            if (readResponseHandler == null) {
                readResponseHandler = new ReadResponseHandler(index, receiver, request, this);
            } else {
                readResponseHandler.init(request);
            }
            request.send(readResponseHandler.listenerAdapter);
        }
    }

    class RetriableStreamReadRequest extends RetriableRequest {
        public final StreamReadReceiver receiver;
        /**
         * Holds the same inclusive end passed to the base class. Here it decides whether a clean
         * finish counts as reaching the end of the stream.
         */
        public final Long endOffset;

        public RetriableStreamReadRequest(String url,
                                         long startOffset,
                                         Long endOffset,
                                         StreamReadReceiver receiver,
                                         Metrics metrics)
        {
            super(url, startOffset, endOffset, metrics);
            this.receiver = receiver;
            this.endOffset = endOffset;
        }

        @Override
        public void send()
        {
            // Unlike multi-read, a child metrics object is created whenever metrics is given; only
            // the labels depend on verbose.
            if (metrics != null) {
                requestMetrics = metrics.createChildMetrics("stream-read");
                if (requestMetrics.verbose()) {
                    requestMetrics.setLabel("start-offset", startOffset);
                    requestMetrics.setLabel("end-offset", endOffset);
                }
            }
            Request request = newRequest(STREAM_READ_REQUEST_TIMEOUT_MS, false);
            request.send(new ResponseCompleteListener(request, endOffset));
        }

        /**
         * Listens to one stream-read attempt. A retry sends a new request with a new listener, so
         * httpStatus and stopped start fresh on each attempt.
         */
        private class ResponseCompleteListener implements Response.Listener
        {
            private final Request req;
            private final Long endOffset;
            int httpStatus;
            boolean stopped;

            public ResponseCompleteListener(Request req,
                                            Long endOffset)
            {
                this.req = req;
                this.endOffset = endOffset;
            }

            @Override
            public void onContent(Response response,
                                  ByteBuffer buffer,
                                  Callback callback)
            {
                // Only 2xx bodies are passed on. Error bodies and anything after a stop are
                // acknowledged and dropped.
                if (httpStatus >= 200 && httpStatus <= 299 && !stopped) {
                    int contentLength = buffer.remaining();
                    // Copies the chunk so the receiver can keep it after Jetty reuses its buffer.
                    ByteBuffer data = ByteBuffer.allocate(contentLength);
                    data.put(buffer);
                    data.flip();
                    nextStartOffset.addAndGet(contentLength);
                    // callback.succeeded is called only after the receiver answers, so Jetty sends
                    // no more content until the receiver is ready. If the receiver asks to stop,
                    // the request is aborted and onComplete then skips retry and error handling.
                    receiver.receiveData(0L, data, stop -> {
                        if (stop) {
                            stopped = true;
                            req.abort(new StreamStopped());
                        }
                        callback.succeeded();
                    });
                } else {
                    callback.succeeded();
                }
            }

            @Override
            public void onBegin(Response response)
            {
                // A status of 0 in onComplete means no response headers arrived, for example after
                // a connection failure.
                httpStatus = response.getStatus();
            }

            @Override
            public void onComplete(Result result)
            {
                String error = null;
                if (requestMetrics != null) {
                    requestMetrics.finish();
                }

                if (!stopped) {
                    // A failure with no status or a 2xx status is retried and resumes at
                    // nextStartOffset. A non-2xx status is retried only when
                    // shouldRetryHttpResponse allows it, otherwise it becomes a "Server error"
                    // message.
                    if (httpStatus == 0 || httpStatus >= 200 && httpStatus <= 299) {
                        if (result.isFailed()) {
                            String message = result.getFailure().getMessage();
                            if (message == null) {
                                message = result.getFailure().getClass().getSimpleName();
                            }
                            if (maybeRetry(message)) {
                                return;
                            }
                            error = message;
                        }
                    } else {
                        if (shouldRetryHttpResponse(httpStatus)) {
                            if (maybeRetry(String.valueOf(httpStatus))) {
                                return;
                            }
                        }
                        error = "Server error: " + httpStatus;
                    }
                }

                // The first flag is true only for an open-ended read that ended with no error and
                // no stop. A bounded read that finishes normally passes false with a null error.
                receiver.finished(endOffset == null && error == null && !stopped, stopped, error);
            }
        }
    }

    /**
     * Example: 503, 429 and 408 are retried, while 404 and 416 are not.
     */
    static boolean shouldRetryHttpResponse(int httpStatus)
    {
        return httpStatus >= 500 && httpStatus <= 599 ||
                httpStatus == 429 ||
                httpStatus == 408;
    }

    /**
     * Cause passed to abort when the receiver asks to stop a stream read.
     */
    static class StreamStopped extends IOException { private static final long serialVersionUID = -527432847910802008L; }

    @Override
    public void streamRead(long startOffset,
                           Long endOffset,
                           StreamReadReceiver receiver,
                           Metrics metrics)
    {
        // Turns the exclusive endOffset into the inclusive end a Range header uses. Example: start
        // 0 and end 1000 request "bytes=0-999".
        RetriableRequest retriableRequest = new RetriableStreamReadRequest(getRequestPath(), startOffset,
            endOffset == null ? null : endOffset - 1, receiver, metrics);
        retriableRequest.send();
    }

    @Override
    public void multiRead(long[] startOffsets,
                          int[] lengths,
                          int numReads,
                          int baseReadIndex,
                          MultiReadReceiver receiver,
                          boolean fast,
                          Metrics metrics)
    {
        String url = getRequestPath();
        // The cache is checked once for the whole batch. When a target is cached, every read goes
        // straight to it with isRedirect true, so Authorization is dropped.
        String redirectedUrl = redirectCache.getIfPresent(url);
        for(int i = 0; i < numReads; i++) {
            // Inclusive end of the range. Example: start 4096 and length 1024 give 5119.
            long end = startOffsets[i] + lengths[i] - 1;
            RetriableRequest retriableRequest =
                    new RetriableMultiReadRequest(redirectedUrl != null ? redirectedUrl : url,
                            baseReadIndex + i,
                            startOffsets[i],
                            end,
                            lengths[i],
                            receiver,
                            redirectedUrl != null,
                            metrics);
            // All reads are sent at once. Delivery order is kept by the handler chain, not by the
            // order in which responses arrive.
            retriableRequest.send();
        }
    }

    @Override
    public Executor getExecutor()
    {
        return executor;
    }

    @Override
    public String getHashKey()
    {
        // Also used as the key for the shared stream-size cache.
        return name;
    }

    /**
     * Gathers one multi-read's payload or error body across every attempt and redirect, then
     * delivers it in chain order. lastHandler spans calls, so ordering also holds between separate
     * multiRead calls on the same stream.
     */
    private class ReadResponseHandler
    {
        private static final int MAX_ERROR_SIZE = 2048;
        private final int index;
        private final MultiReadReceiver receiver;
        private ResponseState  state = ResponseState.PROCESSING;
        private boolean blocked;
        private int httpStatus;
        ReadResponseHandler nextHandler;
        String error;
        ByteBuffer data;
        ByteBuffer errorData;
        private Request request;
        private ResponseListenerAdapter listenerAdapter;
        private final RetriableMultiReadRequest retriableRequest;

        /**
         *
         * @param index read index
         * @param receiver receiver of messages when request is complete
         * @param request the HTTP request being sent to the backend server
         * @param retriableRequest the retriable upstream request to the backend server.
         */
        public ReadResponseHandler(int index,
                                   MultiReadReceiver receiver,
                                   Request request,
                                   RetriableMultiReadRequest retriableRequest)
        {
            this.index = index;
            this.receiver = receiver;
            init(request);
            this.retriableRequest = retriableRequest;
            // A handler created while an earlier one is still pending starts blocked and is linked
            // behind it. Only a predecessor's sendResponses can unblock it.
            synchronized (HttpMediaServerStream.this) {
                if (lastHandler == null) {
                    blocked = false;
                } else {
                    blocked = true;
                    lastHandler.nextHandler = this;
                }
                lastHandler = this;
            }
        }

        /**
         * data, errorData and httpStatus live on the handler, not the adapter, so they carry over
         * from one attempt to the next.
         */
        public void init(Request request)
        {
            this.request = request;
            listenerAdapter = new ResponseListenerAdapter();
        }

        class ResponseListenerAdapter extends Response.Listener.Adapter
        {
            /**
             * Set once this adapter has handed off to a redirect request. After that, any further
             * events on it are ignored.
             */
            boolean closed;

            @Override
            public void onBegin(Response response)
            {
                if (closed) {
                    return;
                }
                httpStatus = response.getStatus();
                // Statuses 301 to 309 are left for onComplete to resolve, and their bodies are
                // ignored.
                if (httpStatus > 300 && httpStatus < 310) {
                    return;
                }
                errorData = null;
                // The data buffer is allocated once, at the first 2xx, with the full requested
                // length. It stays across retries, so resumed bytes are appended after earlier
                // ones. A 416 gets an empty buffer, so it is delivered as a short read rather than
                // an error.
                if (data == null) {
                    if (httpStatus >= 200 && httpStatus <= 299) {
                        data = ByteBuffer.allocate(retriableRequest.length);
                    } else if (httpStatus == 416) {
                        data = ByteBuffer.allocate(0);
                    }
                }
                // Any other status gathers up to MAX_ERROR_SIZE bytes of body for parseError.
                if (!(httpStatus >= 200 && httpStatus <= 299) && httpStatus != 416) {
                    errorData = ByteBuffer.allocate(MAX_ERROR_SIZE);
                }
            }

            @Override
            public boolean onHeader(Response response, HttpField field)
            {
                if (closed) {
                    return false;
                }
                // TODO: check it is the expected response
                if (field.getHeader() == HttpHeader.CONTENT_RANGE) {

                }
                return true;
            }

            @Override
            public void onContent(Response response, ByteBuffer content)
            {
                if (closed) {
                    return;
                }
                if (httpStatus > 300 && httpStatus < 310) {
                    return;
                }
                ByteBuffer target = errorData != null ? errorData : data;
                // Extra content is cut to the space left. Example: an error buffer holding 2000 of
                // its 2048 bytes takes only 48 more, and the rest is dropped.
                if (content.remaining() > target.remaining()) {
                    content.limit(content.position() + target.remaining());
                }
                int contentLength = content.remaining();
                // Only payload bytes move nextStartOffset forward, so a retry resumes right after
                // the bytes stored.
                if (errorData == null) {
                    retriableRequest.nextStartOffset.addAndGet(contentLength);
                }
                target.put(content);
            }

            @Override
            public void onComplete(Result result)
            {
                if (closed) {
                    return;
                }
                if (retriableRequest.requestMetrics != null) {
                    retriableRequest.requestMetrics.finish();
                }
                // Follow redirects manually: cache the target and resend without credentials
                if (httpStatus > 300 && httpStatus < 310) {
                    // Reset so that the redirected response sets the status anew.
                    httpStatus = 0;
                    HttpRedirector redirector = new HttpRedirector(requestFactory.getHttpClient());
                    URI uri = redirector.extractRedirectURI(result.getResponse());
                    try {
                        if (uri != null) {
                            // A relative Location is resolved against the request path.
                            uri = new URI(getRequestPath()).resolve(uri);
                        }
                    } catch (URISyntaxException e) {
                        LOG.error("Error resolving URI : %s / %s", getRequestPath(), uri.toString());
                    }
                    if (uri != null) {
                        redirectCache.put(getRequestPath(), uri.toString());
                        // This adapter is closed and a new one receives the redirected response.
                        // The request is re-sent through the redirector without Authorization, and
                        // the handler stays PROCESSING.
                        closed = true;
                        listenerAdapter = new ResponseListenerAdapter();
                        request.headers(headers -> {headers.remove(HttpHeader.AUTHORIZATION);});
                        request = redirector.redirect(request, result.getResponse(), listenerAdapter);
                        return;
                    } else {
                        LOG.error("Could not determine redirect URI : location = %s",
                                result.getResponse().getHeaders().get("location"));
                        // An unusable redirect is treated as 400, which is not retried, so it ends
                        // as an error.
                        httpStatus = HttpStatus.BAD_REQUEST_400;
                    }
                }

                // Keeps a handler from completing a second time once it has left PROCESSING.
                if (state != ResponseState.PROCESSING) {
                    return;
                }

                if (httpStatus == 0 || httpStatus >= 200 && httpStatus <= 299) {
                    if (result.isFailed()) {
                        String message = result.getFailure().getMessage();
                        if (message == null) {
                            message = result.getFailure().getClass().getSimpleName();
                        }
                        if (retriableRequest.maybeRetry(message)) {
                            return;
                        }
                        error = message + " : " + parseError(httpStatus, data, result);
                        data = null;
                    } else {
                        // Flips the buffer so the receiver reads from position 0 up to the bytes
                        // written. A partial body shows up later as a short read.
                        data.flip();
                    }
                } else if (httpStatus != HttpStatus.RANGE_NOT_SATISFIABLE_416) {
                    if (shouldRetryHttpResponse(httpStatus)) {
                        if (retriableRequest.maybeRetry(String.valueOf(httpStatus))) {
                            return;
                        }
                    }
                    error = "Server error: " + parseError(httpStatus, errorData, result);
                    data = null;
                }

                boolean respond;
                // The outcome is recorded before checking blocked, under the same lock
                // sendResponses uses. Either this thread delivers, or a predecessor that is still
                // delivering sees COMPLETE and delivers this handler for it.
                synchronized(HttpMediaServerStream.this) {
                    state = ResponseState.COMPLETE;
                    respond = !blocked;
                }
                if (respond) {
                    sendResponses(ReadResponseHandler.this);
                }
            }
        }

        void sendResponseNow()
        {
            long offset = retriableRequest.nextStartOffset.get();
            try {
                // A read is short when fewer bytes arrived than were asked for. Example: 600 bytes
                // of a requested 1024 reports isShort true.
                boolean isShort = data != null && data.remaining() < retriableRequest.length;
                if (error != null || isShort) {
                    LOG.info("Issuing response %s %s-%s %s%s",
                            index, offset, offset + retriableRequest.endOffset,
                            isShort ? "(short) " : "",
                            error == null ? "OK" : error);
                }
                // Exceptions thrown by the receiver are caught and logged so the chain can go on
                // to later handlers.
                try {
                    receiver.dataRead(index, data, isShort, error);
                } catch (Throwable t) {
                    LOG.error(t, "Error in multiRead callback at offset %d", offset);
                }
                data = null;
            } catch (Throwable t) {
                LOG.error(t, "Error in multiRead callback at offset %s", offset);
            }
        }
    }

    /**
     * Only the call that moves the handler from COMPLETE to RESPONDING delivers, so each handler
     * responds at most once. Callbacks run outside the lock.
     */
    void sendResponses(ReadResponseHandler handler)
    {
        synchronized (HttpMediaServerStream.this) {
            if (handler.state != ResponseState.COMPLETE) {
                return;
            }
            handler.state = ResponseState.RESPONDING;
        }

        // Walks forward through completed successors. Example: for chain A, B, C where B finished
        // first, A's completion delivers A and then B. C is still pending, so it is unblocked and
        // delivers itself when it completes, which also clears lastHandler.
        for (;;) {
            handler.sendResponseNow();
            synchronized (HttpMediaServerStream.this) {
                handler.state = ResponseState.RESPONDED;
                handler = handler.nextHandler;
                if (handler != null) {
                    handler.blocked = false;
                    if (handler.state != ResponseState.COMPLETE) {
                        break;
                    }
                    handler.state = ResponseState.RESPONDING;
                } else {
                    lastHandler = null;
                    break;
                }
            }
        }
    }

    @Override
    public void streamSize(StreamSizeReceiver receiver,
                           Metrics metrics)
    {
        Long cachedSize = VideoFileIndexCache.getStreamSize(getHashKey());
        // A cached size is returned straight away without any request.
        if (cachedSize != null){
            receiver.getSize(cachedSize);
        } else {
            Metrics sizeMetrics = metrics == null ? null : metrics.createChildMetrics("stream-size");
            Request req = requestFactory.newRequest(getRequestPath(), HttpMethod.GET, SIZE_REQUEST_TIMEOUT_MS)
                    .headers(headers -> headers.add(HttpHeader.RANGE, "bytes=0-1"));

            req.send(result -> {
                Long size = null;
                if (result.isSucceeded()) {
                    String rangeValue = result.getResponse().getHeaders().get(HttpHeader.CONTENT_RANGE);
                    try {
                        if (rangeValue != null) {
                            // The total follows the slash. Example: "bytes 0-1/52428800" gives
                            // 52428800. A missing slash or a non-numeric total throws, is logged,
                            // and leaves size null.
                            String[] parts = rangeValue.split("/");
                            size = Long.parseLong(parts[1]);
                        } else {
                            LOG.error("No content range in response. (%d)",
                                    result.getResponse().getStatus());
                        }
                    } catch (Exception e) {
                        LOG.error(e, "Unexpected content range response: %s (%d)",
                                rangeValue, result.getResponse().getStatus());
                    }
                } else {
                    LOG.error(result.getResponseFailure(), "Error fetching size");
                }
                // Only sizes that were read successfully are cached. The receiver is called
                // exactly once in every case, with null on failure.
                if (size != null) {
                    VideoFileIndexCache.putStreamSize(getHashKey(), size);
                }
                if (sizeMetrics != null) {
                    sizeMetrics.finish();
                }
                receiver.getSize(size);
            });
        }
    }

    void resetCache()
    {
        // The cache is static, so clearing it drops cached redirects for every instance.
        redirectCache.invalidateAll();
    }
}
