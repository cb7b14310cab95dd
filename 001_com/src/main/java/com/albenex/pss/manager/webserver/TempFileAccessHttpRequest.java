/*
 * Streams a media source to an asynchronous HTTP response as video/mp4, answering HEAD requests,
 * full GETs and GETs with exactly one byte range. initRequest asks the stream for its size, sets
 * the status and length headers, then either completes at once or starts a read with execute. The
 * stream pushes chunks into receiveData, which writes them when the non-blocking output is ready
 * and otherwise parks one chunk and its callback until the container calls onWritePossible.
 * finished records the end of the read, and the response is completed once output drains.
 * receiveData, finished, onWritePossible and onError are synchronized on this object because they
 * share the blocked, pending and completion fields.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.HttpOutput;
import org.eclipse.jetty.server.InclusiveByteRange;

public class TempFileAccessHttpRequest implements WriteListener, StreamReadReceiver {

    private static final Log LOG = Log.makeLog();

    /**
     * Identifier used only to tag log messages.
     */
    private final String id;
    private final MediaServerStream srcStream;
    /**
     * Source of the request and response; completing it ends the HTTP exchange.
     */
    private final AsyncContext asyncContext;
    private HttpServletResponse response;
    /**
     * Fetched lazily when the first chunk arrives, and this object is registered as its write
     * listener at that moment; it stays null if no data is ever received.
     */
    private HttpOutput outputStream;
    /**
     * True while the output has reported not ready, so incoming chunks are parked instead of
     * written.
     */
    private boolean blocked;
    /**
     * Chunk whose write was deferred; its callback in pendingCallback is held back until
     * onWritePossible writes the chunk.
     */
    private ByteBuffer pendingData;
    private StreamReadReceiver.ReceiveDataCompleteCallback pendingCallback;
    /**
     * Set by finished so onWritePossible can complete the response once nothing is parked.
     */
    private boolean readComplete;
    private String readError;
    /**
     * Set only by onError; after that, chunks are acknowledged with true and not written.
     */
    private boolean done;

    /**
     * maxTimeout is in milliseconds, as AsyncContext.setTimeout expects; null keeps the
     * container's default async timeout.
     */
    public TempFileAccessHttpRequest(String id, AsyncContext asyncContext, MediaServerStream srcStream, Long maxTimeout) {
        this.id = id;
        this.srcStream = srcStream;
        this.asyncContext = asyncContext;
        if (maxTimeout != null) {
            asyncContext.setTimeout(maxTimeout);
        }
    }

    public void initRequest() {
        HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();

        response = (HttpServletResponse) asyncContext.getResponse();
        response.setHeader(HttpHeader.ACCEPT_RANGES.asString(), "bytes");
        response.setContentType("video/mp4");
        // HEAD sends headers only: a known size becomes Content-Length and flushBuffer commits the
        // headers before completion, while a null size gives 404.
        if (request.getMethod().equals(HttpMethod.HEAD.asString())) {
            srcStream.streamSize(contentLength -> {
                if (contentLength != null) {
                    response.setContentLengthLong(contentLength);
                    try {
                        response.flushBuffer();
                    } catch (IOException e) {
                        LOG.warn("Error flushing response. Headers may or may not have been sent. : %s", e.getMessage());
                    }
                } else {
                    response.setStatus(HttpStatus.NOT_FOUND_404);
                }
                complete();
            }, null);
            return;
        }

        Enumeration<String> reqRanges = request.getHeaders(HttpHeader.RANGE.asString());
        // No Range header, so the whole body is sent with a 200 and the full Content-Length,
        // reading from offset 0 with no end.
        if (reqRanges == null || !reqRanges.hasMoreElements()) {

            // There are no byte ranges
            srcStream.streamSize(contentLength -> {
                if (contentLength != null) {
                    response.setContentLengthLong(contentLength);
                    execute(srcStream, null, null);
                } else {
                    response.setStatus(HttpStatus.NOT_FOUND_404);
                    complete();
                }
            }, null);
            return;
        }

        srcStream.streamSize(contentLength -> {
            if (contentLength == null) {
                LOG.info("Zero content length : ");
                response.setStatus(HttpStatus.NOT_FOUND_404);
                complete();
            } else {
                // Only exactly one satisfiable range is served; for a size of 1000, "bytes=0-99"
                // gives a 206 with Content-Range "bytes 0-99/1000" and a length of 100, while
                // "bytes=0-9,20-29" gives 416.
                List<InclusiveByteRange> ranges = InclusiveByteRange.satisfiableRanges(reqRanges, contentLength);
                if (ranges == null || ranges.size() != 1) {
                    // This tells the client that we don't support this range type.
                    response.setHeader(HttpHeader.CONTENT_RANGE.asString(), InclusiveByteRange.to416HeaderRangeString(contentLength));
                    response.setStatus(HttpStatus.RANGE_NOT_SATISFIABLE_416);
                    complete();
                } else {
                    response.setHeader(HttpHeader.CONTENT_RANGE.asString(), ranges.get(0).toHeaderRangeString(contentLength));
                    response.setContentLengthLong(ranges.get(0).getSize());
                    response.setStatus(HttpStatus.PARTIAL_CONTENT_206);
                    execute(srcStream, ranges.get(0), contentLength);
                }
            }
        }, null);
    }

    private void execute(MediaServerStream srcStream, InclusiveByteRange range, Long contentLength) {
        LOG.info("%s: Requesting media %s", this.id, range);
        // Converts the inclusive last byte into an exclusive end: the range 0-99 reads from offset
        // 0 up to 100.
        srcStream.streamRead(range == null ? 0 : range.getFirst(), range == null ? null : range.getLast() + 1, this, null);
    }

    @Override
    synchronized public void receiveData(long fileOffset, ByteBuffer data, StreamReadReceiver.ReceiveDataCompleteCallback callback) {
        try {
            if (done) {
                if (readComplete) {
                    LOG.info("%s: unexpected data read", id);
                }
                callback.receiveDataComplete(true);
                return;
            }

            // Setting a write listener puts the output into non-blocking mode, so isReady must be
            // checked before each write.
            if (this.outputStream == null) {
                this.outputStream = (HttpOutput) response.getOutputStream();
                this.outputStream.setWriteListener(this);
            }

            // If the output is ready, the chunk is written and acknowledged with false; otherwise
            // the chunk and its callback wait for onWritePossible.
            if (!blocked) {
                if (this.outputStream.isReady()) {
                    this.outputStream.write(data);
                    callback.receiveDataComplete(false);
                } else {
                    blocked = true;
                    pendingData = data;
                    pendingCallback = callback;
                }
            } else {
                // Still waiting on onWritePossible, so this chunk and its callback are parked
                // rather than written.
                pendingData = data;
                pendingCallback = callback;
            }
        } catch (IOException e) {
            // A write failure ends the async response and acknowledges the chunk with true.
            complete();
            callback.receiveDataComplete(true);
        }
    }

    @Override
    synchronized public void finished(boolean eof, boolean stopped, String error) {
        readComplete = true;
        readError = error;
        if (error != null) {
            LOG.error("%s: Error reading from segment : %s", this.id, error);
        }

        // With nothing blocked, completion can happen now; if output is pending, onWritePossible
        // finishes the job when it sees readComplete.
        if (!blocked) {
            // A null output stream means no chunk ever arrived, for example an empty read, so
            // there is nothing to drain.
            if (this.outputStream == null || this.outputStream.isReady()) {
                complete();
            } else {
                // Block until we get onWritePossible.
                blocked = true;
            }
        }
    }

    @Override
    synchronized public void onWritePossible() throws IOException {
        // The container calls this again after isReady next turns true, so returning early loses
        // no data.
        if (done || !this.outputStream.isReady()) {
            return;
        }
        blocked = false;
        // Writes the single parked chunk and releases its callback; with nothing parked and the
        // read finished, the response is completed.
        if (pendingData != null) {
            final ByteBuffer bb = pendingData;
            final StreamReadReceiver.ReceiveDataCompleteCallback callback = pendingCallback;
            pendingData = null;
            pendingCallback = null;
            this.outputStream.write(bb);
            callback.receiveDataComplete(false);
        } else if (readComplete) {
            complete();
        }
    }

    /**
     * Does not set done; it only ends the async context if it is still started, and any failure
     * while completing is logged at trace level and ignored.
     */
    private void complete() {
        if (this.asyncContext != null) {
            if (readError != null) {
                LOG.error("An error has occurred: %s", readError);
            }
            try {
                if (asyncContext.getRequest().isAsyncStarted()) {
                    asyncContext.complete();
                }
            } catch (Throwable e) {
                LOG.trace("Error completing async context: %s", e.getMessage());
            }
        }
    }

    @Override
    synchronized public void onError(Throwable error) {
        // Only the first error is handled; end-of-file and closed-channel errors are logged as
        // client disconnects rather than as write errors.
        if (!done) {
            this.done = true;
            if (error instanceof EOFException || error instanceof ClosedChannelException) {
                LOG.info("%s: Client closed connection", this.id);
            } else {
                LOG.error(error, "%s: Write error", this.id);
            }
            complete();
        }
    }
}
