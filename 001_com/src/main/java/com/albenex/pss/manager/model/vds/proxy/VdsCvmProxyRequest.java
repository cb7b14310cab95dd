/*
 * Proxies one browser HTTP request to a remote site and streams the site's reply back through an
 * asynchronous servlet exchange. MyReadListener reads the request body without blocking into
 * base64 chunks. Those chunks, the request start, the end-of-body flag and the abort flag are held
 * as pending state under mutex until addPendingData drains them into a VdsProxyHttpData record.
 * Replies arrive through responseCheckSeq, setResponseStatus, setResponseHeader,
 * addResponseContent and finishResponseContent. Body data passes through outputProcessor, which is
 * either MyContentWriter itself or an HTML-rewriting wrapper around it, and is then written
 * without blocking. finish closes both sides and then either reports completion to the site proxy
 * or queues an abort.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.util.OnCloseExecutor;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.HttpOutput;
import org.eclipse.jetty.util.Callback;

public class VdsCvmProxyRequest {
    private static final Log LOG = Log.makeLog();

    /**
     * Guards the pending send state, both read and write state machines and siteRequestFinished;
     * callbacks into other objects are queued on an executor rather than made directly where the
     * code notes a deadlock risk.
     */
    private final Object mutex = new Object();
    private final VdsCvmSiteProxy siteProxy;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private AsyncContext async;
    private ServletInputStream input;
    /**
     * Body length from HttpUtil.getBodyLength; the remaining count goes down as chunks are read,
     * and a value of -1 is left untouched, so end of body is then signalled only by onAllDataRead.
     */
    private long requestBodyLength;
    private long requestBodyRemaining;
    private MyReadListener readListener;
    private boolean pendingSendNewRequest;
    /**
     * Base64 strings of body chunks read but not yet drained by addPendingData; null when none are
     * queued, with pendingInputChunkLen holding their total raw byte count.
     */
    private List<String> pendingInputChunks;
    private int pendingInputChunkLen;
    private boolean pendingEof;
    private boolean pendingAbort;
    private MyContentWriter output;
    private ProxyContentProcessor outputProcessor;
    /**
     * When true, conditional request headers are not forwarded, so the site cannot answer with a
     * not-modified reply that would leave nothing to rewrite.
     */
    private boolean forceVolatile;
    private boolean adjustingContent;
    /**
     * Set once the site side is done, either because end of content was received or because an
     * abort was sent; finish uses it to choose between reporting completion and sending an abort.
     */
    private boolean siteRequestFinished;
    boolean outputFinished;
    /**
     * A byte counter, so it wraps from 127 to -128 and sequence matching continues across the
     * wrap.
     */
    private byte expectedResponseSeq;
    final VdsCvmSiteRequestData requestData;

    public VdsCvmProxyRequest(VdsCvmSiteProxy siteProxy, HttpServletRequest request, HttpServletResponse response, VdsCvmSiteRequestData requestData) {
        this.siteProxy = siteProxy;
        this.request = request;
        this.response = response;
        this.requestData = requestData;

        requestBodyLength = HttpUtil.getBodyLength(request);
        requestBodyRemaining = requestBodyLength;

        pendingSendNewRequest = true;
        output = new MyContentWriter();
        outputProcessor = createOutputProcessor();
        // The processor differs from the writer only when HTML rewriting applies, and rewriting
        // also stops the forwarding of cache validators and lengths whose values would not match
        // the rewritten body.
        adjustingContent = output != outputProcessor;
        forceVolatile = adjustingContent;
    }

    public void start() throws IOException {
        LOG.info("Start proxy request ID=%s (%s) %s [%s] %s %s to %s", requestData.getRequestId(), request.getMethod(), request.getRequestURL(), requestBodyRemaining,
                requestData.getPath(),
                adjustingContent ? "rewrite" : "-",
                siteProxy.getSiteIdentifier());

        // A length of -1 counts as a body, so an unknown length still installs the read listener.
        var hasBody = requestBodyRemaining != 0;
        if (hasBody) {
            input = request.getInputStream();
        }

        async = request.startAsync();
        // A timeout of 0 disables the async timeout, so the exchange stays open until finish
        // completes it.
        async.setTimeout(0);

        if (hasBody) {
            readListener = new MyReadListener();
            input.setReadListener(readListener);
        }
        else {
            // With no body, end of body is flagged at once, so the first drained record carries
            // both the request start and eof.
            pendingEof = true;
            siteProxy.sendRequired(this);
        }
    }

    /**
     * Drains every pending flag and chunk into one request record appended to proxyData, and adds
     * nothing when none is pending. Only the first record carries the method, path and headers;
     * later ones carry chunks, eof or abort.
     */
    void addPendingData(VdsProxyHttpData proxyData) {
        var rd = new VdsProxyHttpData.VdsProxyRequestData();

        try (var executor = new OnCloseExecutor()) {
            synchronized (mutex) {
                LOG.trace("Proxy request %s send%s%s%s%s", requestData.getRequestId(), pendingSendNewRequest ? " start" : "", pendingInputChunks != null ? " data" : "",
                        pendingEof ? " eof" : "", pendingAbort ? " abort" : "");

                if (!pendingSendNewRequest && pendingInputChunks == null && !pendingEof && !pendingAbort) return;
                proxyData.requests.add(rd);
                rd.id = requestData.getRequestId();

                if (pendingSendNewRequest) {
                    pendingSendNewRequest = false;

                    rd.method = request.getMethod();
                    rd.path = requestData.getPath();
                    rd.query = request.getQueryString();
                    rd.headers = new ArrayList<>();
                    rd.reqBodyLen = requestBodyLength;
                    for (var headerNames = request.getHeaderNames(); headerNames.hasMoreElements(); ) {
                        var headerName = headerNames.nextElement();

                        // Headers are sorted into dropped, renamed, conditionally forwarded and
                        // forwarded; anything unlisted is logged and dropped. The browser's own
                        // CSRF token and cookies are replaced by the per-site values added below.
                        switch (headerName.toLowerCase()) {
                            case "x-pss-csrf-token", "cookie" -> {
                                //ignored
                            }
                            // The site's token arrives from the browser under a prefixed name and
                            // is sent on under the unprefixed name.
                            case "x-site-pss-csrf-token" -> rd.addHeaders("X-Pss-Csrf-Token", request.getHeaders(headerName));
                            case "if-modified-since", "if-none-match" -> {
                                if (!forceVolatile) rd.addHeaders(headerName, request.getHeaders(headerName));
                            }
                            // Compression and partial ranges would keep the rewriter from seeing
                            // the whole plain body, so they are held back when rewriting.
                            case "accept-encoding", "range" -> {
                                if (!adjustingContent) rd.addHeaders(headerName, request.getHeaders(headerName));
                            }
                            case "date", "connection", "referer", "x-forwarded-for", "upgrade-insecure-requests", "sec-ch-ua", "sec-ch-ua-mobile", "sec-ch-ua-platform", "via",
                                 "x-forwarded-proto", "x-forwarded-host" -> {
                                //ignored
                            }
                            case "cache-control", "pragma", "accept", "accept-language", "host", "origin", "referrer", "sec-fetch-site", "sec-fetch-mode", "sec-fetch-dest", "user-agent", "content-length",
                                 "content-type", "x-ajax-timeout", "x-requested-with", "access-control-request-headers" -> rd.addHeaders(headerName, request.getHeaders(headerName));
                            default -> LOG.info("Request %s: ignoring requestheader %s: %s", requestData.getRequestId(), headerName, request.getHeader(headerName));
                        }
                    }
                    // Any incoming forwarding chain is dropped above and replaced by the client
                    // name from AuditSession.
                    rd.addHeader("X-Forwarded-For", AuditSession.getClientName(request));

                    // The store is only read here (create=false); it is created when a site sets a
                    // cookie in setResponseHeader.
                    var cookieStore = getCookieStore(false);
                    if (cookieStore != null) {
                        var csrfToken = cookieStore.csrfToken;
                        if (csrfToken != null) rd.headers.add(new VdsProxyHttpData.VdsProxyHeaderData("X-Pss-Csrf-Token", csrfToken));

                        StringBuilder builder = null;
                        // Stored cookies are joined as name=value pairs separated by "; ", so a=1
                        // and b=2 become "a=1; b=2"; no Cookie header is added when the store is
                        // empty.
                        for (var cookie : cookieStore.cookies.values()) {
                            if (builder == null) builder = new StringBuilder();
                            if (builder.length() > 0) builder.append("; ");
                            builder.append(cookie.getName()).append("=").append(cookie.getValue());
                        }
                        if (builder != null) rd.headers.add(new VdsProxyHttpData.VdsProxyHeaderData("Cookie", builder.toString()));
                    }
                }
                // The API key and the sessionless flag go with every record, not just the first.
                if (requestData.getCvmApiKey() != null) {
                    rd.cvmApiKey = requestData.getCvmApiKey();
                    rd.isSessionless = requestData.isSessionless();
                }

                if (pendingInputChunks != null) {
                    rd.data = pendingInputChunks;
                    pendingInputChunks = null;
                    pendingInputChunkLen = 0;

                    //Do not call readListener.pendingInputChunkConsumed() within the locked section as can cause deadlock
                    executor.execute(readListener::pendingInputChunkConsumed);
                }

                if (pendingEof) {
                    pendingEof = false;
                    rd.eof = true;
                }

                // Sending the abort ends the site side, so finish now reports completion instead
                // of queueing another abort.
                if (pendingAbort) {
                    pendingAbort = false;
                    rd.abort = true;

                    siteRequestFinished = true; //Abort has been sent to site, so site request has finished
                    finish(executor);
                }
            }
        }
    }

    /**
     * Accepts response parts only in strict order: with expected 3, seq 3 is accepted and expected
     * becomes 4, while seq 5 is rejected and expected stays at 3.
     */
    public boolean responseCheckSeq(byte seq) {
        synchronized (mutex) {
            if (seq != expectedResponseSeq) {
                LOG.info("Proxy request %s check seq failed got %s expected %s", requestData.getRequestId(), seq, expectedResponseSeq);
                return false;
            }

            expectedResponseSeq++;
            return true;
        }
    }

    public void setResponseStatus(int status) {
        LOG.trace("Proxy request %s got status %s", requestData.getRequestId(), status);
        // MyContentWriter ignores the status if one was already set or the output is finished.
        output.setResponseStatus(status);
    }

    /**
     * Copies site response headers onto the browser response selectively; unlisted ones are logged
     * and dropped.
     */
    public void setResponseHeader(String name, String value) {
        LOG.trace("Proxy request %s got header %s: %s", requestData.getRequestId(), name, value);

        switch (name.toLowerCase()) {
            case "date", "transfer-encoding" -> {
                // ignore
            }
            case "content-length" -> {
                // Rewriting changes the body size, so the site's length is only passed on when
                // content is sent unchanged; a value that is not a number throws
                // NumberFormatException to the caller.
                if (!adjustingContent) response.setContentLengthLong(Long.parseLong(value));
            }
            case "content-type" -> response.setContentType(value);
            case "location" -> {
                try {
                    // Redirect targets are mapped through the site proxy; if the URI cannot be
                    // parsed, no Location header is set.
                    response.setHeader(name, siteProxy.getRedirectUri(value));
                }
                catch (URISyntaxException ex) {
                    LOG.info("Failed to rewrite Location: %s", value);
                }
            }
            case "accept-ranges", "content-range" -> {
                if (!adjustingContent) response.setHeader(name, value);
            }
            case "last-modified", "cache-control", "content-encoding", "content-disposition", "x-frame-options", "etag", "pragma", "expires", "access-control-allow-origin",
                 "access-control-allow-headers", "x-xss-protection", "content-security-policy", "x-content-type-options", "www-authenticate" -> {
                response.setHeader(name, value);
            }
            case "set-cookie", "set-cookie2" -> {
                // Site cookies are kept in the per-site cookie store looked up from the request
                // rather than passed to the browser; sessionless requests only update a store that
                // already exists.
                var cookieStore = getCookieStore(!requestData.isSessionless());
                if (cookieStore != null) {
                    for (var cookie : HttpCookie.parse(value))
                        if (StringUtil.areEqual(cookie.getName(), "csrfToken")) cookieStore.csrfToken = cookie.getValue();
                        else if (StringUtil.areEqual(cookie.getName(), "fileDownload")) response.setHeader("Set-Cookie", HttpUtil.createFileDownloadCookie(request, true, request.isSecure()));
                        else cookieStore.cookies.put(cookie.getName(), cookie);
                }
            }
            default -> LOG.info("Ignored HTTP response header %s %s", name, value);
        }
    }

    public void addResponseContent(ByteBuffer content, Callback callback, boolean eof) {
        LOG.trace("Proxy request %s got data %s", requestData.getRequestId(), content.remaining());

        try {
            // Errors from the processor are logged and not rethrown to the caller.
            outputProcessor.sendData(content, callback, eof);
        }
        catch (Throwable t) {
            LOG.error(t, "Error processing proxy content");
        }
    }

    public void finishResponseContent() {
        LOG.trace("Proxy request %s response eoc", requestData.getRequestId());
        // Marked before endOfData, so a finish it triggers reports completion rather than queueing
        // an abort.
        siteRequestFinished = true;

        try {
            outputProcessor.endOfData();
        }
        catch (Throwable t) {
            LOG.error(t, "Error processing end of proxy content");
        }
    }

    private VdsCvmSiteProxyCookieStore getCookieStore(boolean create) {
        return VdsCvmSiteProxyCookieStore.getSiteCookieStore(request, siteProxy.getId(), create);
    }

    /**
     * Tears down both sides and can run more than once, for example after an output error and
     * again when the queued abort is drained. The repeated close of input and output is tolerated,
     * and a repeated async.complete() that throws is ignored.
     */
    void finish(Executor e) {
        LOG.trace("Proxy request %s response finished", requestData.getRequestId());
        IoUtil.close(input);

        // A reply that never got a status is reported as 500; once the output is closed, later
        // statuses are refused.
        if (!output.statusSet) setResponseStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        output.close();
        try {
            async.complete();
        }
        catch (Throwable ignored) {
            //ignore
        }

        synchronized (mutex) {
            // If the site has not finished, an abort is queued and a send requested;
            // addPendingData then marks the site finished and calls finish again, which this time
            // reaches requestComplete.
            if (siteRequestFinished) e.execute(() -> siteProxy.requestComplete(this));
            else {
                pendingAbort = true;
                e.execute(() -> siteProxy.sendRequired(this));
            }
        }
    }

    ProxyContentProcessor createOutputProcessor() {
        // Pages under /app and the listed compiled scripts get the HTML rewriter wrapping output,
        // with the visit's CSRF token when a visit exists; everything else is written through
        // unchanged.
        if (requestData.getPath().startsWith("/app/") ||
                requestData.getPath().equals("/app") ||
                requestData.getPath().startsWith("/app-static/compiled/site-proxy") ||
                requestData.getPath().startsWith("/app-static/compiled/login.min")) {
            return new HtmlProxyContentProcessor(output, siteProxy.getUriPathPrefix(), siteProxy.getUseCvmAppStatic(), siteProxy.getName(),
                    requestData.getVisit() == null ? "" : requestData.getVisit().getCsrfToken());
        }

        return output;
    }

    /**
     * States of the read loop: waiting for the container, paused because too much unsent data is
     * queued, reading, or finished.
     */
    enum ReadState {BLOCKED_NO_INPUT_DATA, BLOCKED_PENDING_CHUNKS_FULL, PROCESSING, DONE}

    class MyReadListener implements ReadListener {
        /**
         * Compared with the byte total of queued chunks, not their count: with full 4096-byte
         * reads the loop pauses after 13 chunks, because 53248 > 50000.
         */
        private static final int MAX_PENDING_CHUNKS = 50000;
        ReadState state = ReadState.BLOCKED_NO_INPUT_DATA;

        @Override
        public void onError(Throwable t) {
            // An input error stops reading and queues an abort to the site.
            synchronized (mutex) {
                state = ReadState.DONE;
                pendingAbort = true;
            }
            siteProxy.sendRequired(VdsCvmProxyRequest.this);
        }

        @Override
        public void onDataAvailable() throws IOException {
            // Keeps reading while input is ready and the queue has room; the blocking-free read
            // itself happens outside the mutex, and PROCESSING marks the loop as active.
            while (true) {
                synchronized (mutex) {
                    if (state == ReadState.DONE) return;
                    if (pendingInputChunkLen > MAX_PENDING_CHUNKS) {
                        //Wait for consumer to process new input chunk before we send more
                        state = ReadState.BLOCKED_PENDING_CHUNKS_FULL;
                        return;
                    }

                    if (!input.isReady()) {
                        state = ReadState.BLOCKED_NO_INPUT_DATA;
                        return;
                    }

                    state = ReadState.PROCESSING;
                }

                var chunk = new byte[4096];
                var bytesRead = input.read(chunk);
                // A read of zero or less ends the loop; calling isReady() again lets the container
                // call onDataAvailable or onAllDataRead when it next can.
                if (bytesRead <= 0) {
                    input.isReady();
                    state = ReadState.BLOCKED_NO_INPUT_DATA;
                    return;
                }
                synchronized (mutex) {
                    if (requestBodyRemaining != -1) {
                        // Counts down the known length, clamped at 0: with 10000 bytes, reads of
                        // 4096, 4096 and 1808 leave 0 and flag eof.
                        requestBodyRemaining = Math.max(0, requestBodyRemaining - bytesRead);
                        if (requestBodyRemaining == 0) pendingEof = true;
                    }

                    if (pendingInputChunks == null) pendingInputChunks = new ArrayList<>();
                    var chunkStr = StringUtil.toBase64(ByteBuffer.wrap(chunk, 0, bytesRead));
                    pendingInputChunks.add(chunkStr);
                    pendingInputChunkLen += bytesRead;
                }

                // A send is requested after each chunk, outside the mutex.
                siteProxy.sendRequired(VdsCvmProxyRequest.this);
            }
        }

        @Override
        public void onAllDataRead() throws IOException {
            synchronized (mutex) {
                state = ReadState.DONE;
                // When the byte count already reached 0, eof was flagged at that point and is not
                // flagged again.
                if (requestBodyRemaining == 0) return;
                pendingEof = true;
            }

            siteProxy.sendRequired(VdsCvmProxyRequest.this);
        }

        /**
         * Runs after addPendingData has taken the queued chunks. It resumes reading only if the
         * loop had paused on a full queue, since in other states the container or the running loop
         * carries on by itself.
         */
        void pendingInputChunkConsumed() {
            synchronized (mutex) {
                if (state != ReadState.BLOCKED_PENDING_CHUNKS_FULL) return;

                //Set back to blocked before calling onDataAvailable()
                state = ReadState.BLOCKED_NO_INPUT_DATA;
            }

            try {
                onDataAvailable();
            }
            catch (IOException e) {
                onError(e);
            }
        }
    }

    /**
     * Writes body data to the servlet output without blocking, holding at most one buffer and its
     * callback while the stream is not ready. blocked means it waits for onWritePossible; flushing
     * means end of data arrived while blocked, so finish runs once the writes drain.
     */
    class MyContentWriter implements WriteListener, ProxyContentProcessor {
        HttpOutput outputStream;
        ByteBuffer pendingOutput;
        Callback pendingOutputCallback;
        boolean statusSet;
        boolean flushing;
        boolean blocked;

        /**
         * Sets the status at most once and never after output is closed, and returns whether it
         * was applied.
         */
        boolean setResponseStatus(int status) {
            if (statusSet || outputFinished) return false;
            response.setStatus(status);
            statusSet = true;
            return true;
        }

        @Override
        public void sendData(ByteBuffer content, Callback callback, boolean endOfData) {
            try (var executor = new OnCloseExecutor()) {
                try {
                    synchronized (mutex) {
                        if (outputFinished || flushing) {
                            executor.execute(() -> callback.failed(new Error("Stream already closed")));
                            return;
                        }

                        // The first call registers this as write listener and starts blocked, so
                        // data is only written once the container has called onWritePossible.
                        if (outputStream == null) {
                            outputStream = (HttpOutput) response.getOutputStream();
                            blocked = true;
                            outputStream.setWriteListener(this);
                        }

                        // Callers must wait for the previous callback before sending again; a
                        // second buffer while one is held throws Error.
                        if (pendingOutput != null) throw new Error("Cannot sendData() until previous data has been sent");
                        if (blocked || !outputStream.isReady()) {
                            blocked = true;
                            pendingOutput = content;
                            pendingOutputCallback = callback;
                        }
                        else {
                            outputStream.write(content);
                            // If the write filled the stream, the callback is held with no buffer,
                            // and onWritePossible completes it once the stream drains.
                            if (outputStream.isReady()) executor.execute(callback::succeeded);
                            else {
                                blocked = true;
                                pendingOutputCallback = callback;
                            }
                        }
                    }

                    // With endOfData set, the stream finishes right after this buffer, or after it
                    // drains if the write is blocked.
                    if (endOfData) endOfData();
                }
                catch (IOException e) {
                    // A write failure fails the callback and finishes the whole request.
                    executor.execute(() -> callback.failed(e));
                    LOG.info("Proxy response IO error (s): %s %s", e.getClass().getName(), e.getMessage());
                    finish(executor);
                }
            }
        }

        @Override
        public void endOfData() {
            if (outputFinished) return;

            try (var executor = new OnCloseExecutor()) {
                synchronized (mutex) {
                    // While writes are still pending, finish is deferred to onWritePossible
                    // through flushing.
                    if (blocked) flushing = true;
                    else finish(executor);
                }
            }
        }

        /**
         * Closes output for good: a held callback is failed with "Premature close", the held
         * buffer is dropped and close errors are ignored.
         */
        void close() {
            try (var executor = new OnCloseExecutor()) {
                synchronized (mutex) {
                    outputFinished = true;
                    blocked = false;

                    pendingOutput = null;
                    var outputCallback = pendingOutputCallback;
                    pendingOutputCallback = null;
                    if (outputCallback != null) executor.execute(() -> outputCallback.failed(new Error("Premature close")));

                    try {
                        if (outputStream != null) {
                            outputStream.close();
                            outputStream = null;
                        }
                    }
                    catch (Throwable ignored) {
                        //ignore
                    }
                }
            }
        }

        @Override
        public void onError(Throwable e) {
            try (var executor = new OnCloseExecutor()) {
                // A client disconnect is logged quietly and any other error with its stack; both
                // finish the request.
                if (e instanceof EofException) LOG.info("Proxy response client closed connection");
                else LOG.error(e, "Proxy response IO error (a): %s %s", e.getClass().getName(), e.getMessage());
                finish(executor);
            }
        }

        @Override
        public void onWritePossible() throws IOException {
            try (var executor = new OnCloseExecutor()) {
                synchronized (mutex) {
                    // Loops while the stream accepts data. A held buffer is written and readiness
                    // is checked again. With nothing held, writing unblocks, a deferred finish
                    // runs, and a held callback succeeds unless finish closed the output, in which
                    // case close already failed it.
                    while (blocked && outputStream.isReady()) {
                        if (pendingOutput == null || outputFinished) {
                            blocked = false;
                            if (flushing) finish(executor);
                            if (!outputFinished) {
                                var outputCallback = pendingOutputCallback;
                                pendingOutputCallback = null;
                                if (outputCallback != null) executor.execute(outputCallback::succeeded);
                            }
                        }
                        else {
                            var output = pendingOutput;
                            pendingOutput = null;
                            try {
                                outputStream.write(output);
                            }
                            catch (IOException e) {
                                LOG.info("Proxy response IO error (aw): %s %s", e.getClass().getName(), e.getMessage());
                                // A failed write finishes the request; close then clears blocked,
                                // which ends the loop.
                                finish(executor);
                            }
                        }
                    }
                }
            }
        }
    }
}
