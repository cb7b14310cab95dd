/*
 * Streams one DASH segment file from a random-access video source to an HTTP client, either whole
 * or for one requested byte range, and can rewrite the init segment on the way out. The public
 * execute checks the request and, when a Range header is present, waits for the asynchronous
 * stream size before choosing the range; the private execute then starts the read with this object
 * as receiver. Data reaching receiveData is written through Jetty's non-blocking output, with
 * blocked, pendingData and pendingCallback holding a single parked buffer until onWritePossible
 * drains it. finished and onWritePossible together decide when the request completes, and every
 * callback synchronizes on this instance.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.DashInitSegmentTransformer;

import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.HttpOutput;
import org.eclipse.jetty.server.InclusiveByteRange;
import org.eclipse.jetty.util.StringUtil;

public class DashPassthruRequest implements WriteListener, StreamReadReceiver
{
    private static final Log LOG = Log.makeLog();

    /**
     * Per-request number from MediaRequest, used here only to tag log lines.
     */
    private final int id = MediaRequest.getNextId();
    private final ContextResultHolder contextResult;
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final RandomAccessVideoSource source;
    private final MediaRequestQueryParams qp;
    private final boolean isVideo;

    private HttpOutput outputStream;
    /**
     * True while output may not be written directly; it starts true before the read so the first
     * buffer waits for the write listener's first onWritePossible.
     */
    private boolean blocked;
    /**
     * The single buffer awaiting write, paired with pendingCallback; its callback is invoked only
     * after the buffer has been written.
     */
    private ByteBuffer pendingData;
    private ReceiveDataCompleteCallback pendingCallback;
    /**
     * Set when the source reports finished or a write fails, so onWritePossible knows to complete
     * once nothing is pending.
     */
    private boolean readComplete;
    private String readError;
    /**
     * Set after a write failure or client error, or when a partial init segment request is
     * rejected; later data is acknowledged and dropped.
     */
    private boolean done;
    /**
     * Non-null only for a request that matches the init segment range exactly; each data buffer
     * passes through it before being written.
     */
    private Function<ByteBuffer, ByteBuffer> dataTransformer;
    /**
     * Content-Range value for the accepted range, sent with status 206 when the first data
     * arrives; null for a whole-file response.
     */
    private String contentRange;

    public DashPassthruRequest(ContextResultHolder contextResult, MediaResource resource, MediaRequestQueryParams qp,
            HttpServletRequest request, HttpServletResponse response, boolean isVideo)
    {
        this.contextResult = contextResult;
        this.source = resource.source;
        this.qp = qp;
        this.request = request;
        this.response = response;
        this.isVideo = isVideo;
    }

    /**
     * Returns early with 404 when no segment file is named or the source has no stream for it.
     * With a Range header, completion comes from the streamSize callback, which may run after this
     * method returns.
     */
    public void execute()
    {
        if (StringUtil.isEmpty(qp.segfile))
        {
            LOG.info("Missing segfile : %s", request.getPathInfo());
            response.setStatus(404);
            contextResult.completeWithNotFoundError(String.format("Missing segfile %s", request.getPathInfo()));
            return;
        }
        MediaServerStream srcStream = source.getDashPassthroughSegmentStream(qp.segfile, isVideo);
        if (srcStream == null)
        {
            LOG.info("No source stream : %s", qp.segfile);
            response.setStatus(404);
            contextResult.completeWithNotFoundError(String.format("source stream not found %s", qp.segfile));
            return;
        }
        response.setHeader(HttpHeader.ACCEPT_RANGES.asString(), "bytes");
        response.setContentType("video/mp4");
        final Enumeration<String> reqRanges = request.getHeaders(HttpHeader.RANGE.asString());
        if (reqRanges != null && reqRanges.hasMoreElements())
        {
            srcStream.streamSize((contentLength) ->
            {
                // A null size means the length is unknown, so the requested range cannot be
                // checked.
                if (contentLength == null)
                {
                    LOG.info("Zero content length : %s", qp.segfile);
                    response.setStatus(404);
                    contextResult.completeWithRequestError(String.format("zero content length %s", qp.segfile));
                }
                else
                {
                    List<InclusiveByteRange> ranges = InclusiveByteRange.satisfiableRanges(reqRanges, contentLength);
                    // Multi-range or unsatisfiable requests get 416 with a Content-Range naming
                    // the full length; only a single range is served.
                    if ((ranges == null) || (ranges.size() != 1))
                    {
                        response.setHeader(HttpHeader.CONTENT_RANGE.asString(),
                                InclusiveByteRange.to416HeaderRangeString(contentLength));
                        response.setStatus(416);
                        contextResult.completeWithRequestError("bad range");
                    }
                    else
                    {
                        // For bytes=100-199 of a 1000-byte segment this yields "bytes
                        // 100-199/1000".
                        contentRange = ranges.get(0).toHeaderRangeString(contentLength);
                        execute(srcStream, ranges.get(0), contentLength);
                    }
                }

            }, contextResult.metrics());
        }
        else
        {
            execute(srcStream, null, null);
        }
    }

    /**
     * range and contentLength are null for a whole-file request. The overlap with the init segment
     * is checked before reading so the transformer is in place before any data arrives.
     */
    private void execute(MediaServerStream srcStream, InclusiveByteRange range, Long contentLength)
    {
        switch (checkTransformedInitSegmentCollision(range))
        {
        case EXACT_HIT:
            dataTransformer = createDashInitSegmentTransformer(qp.dashInitSegmentTransform);
            break;
        case PARTIAL_HIT:
            done = true;
            readComplete = true;
            response.setStatus(416);
            contextResult.completeWithClientIOError(
                    "Cannot process partial init segment request " + range + " (seg=" + qp.dashInitSegmentRange + ")");
            break;
        default:
            break;
        }
        // Set before the read so receiveData parks the first buffer until the newly registered
        // write listener reports readiness.
        blocked = true;
        LOG.info("%s: Requesting dash segment %s %s", id, qp.segfile, range);
        // The end passed to the read is exclusive: bytes=0-99 reads from offset 0 up to 100, and a
        // whole-file request passes offset 0 and a null end.
        srcStream.streamRead(range == null ? 0 : range.getFirst(), range == null ? null : range.getLast() + 1, this,
                contextResult.metrics());
    }

    private Function<ByteBuffer, ByteBuffer> createDashInitSegmentTransformer(SimpleTransformMatrix videoTransform)
    {
        return new DashInitSegmentTransformer(videoTransform);
    }

    private static enum InitSegmentOverlap
    {
        EXACT_HIT, MISS, PARTIAL_HIT
    };

    /**
     * Compares the served range with the init segment's inclusive byte range. With an init range
     * of 0-811, a request for 0-811 is EXACT_HIT, 0-499 or 500-999 is PARTIAL_HIT and 900-1999 is
     * MISS. With no init range everything is MISS, and a whole-file request counts as PARTIAL_HIT.
     */
    private InitSegmentOverlap checkTransformedInitSegmentCollision(InclusiveByteRange range)
    {
        if (qp.dashInitSegmentRange == null)
            return InitSegmentOverlap.MISS;
        if (range == null)
            return InitSegmentOverlap.PARTIAL_HIT;
        if (range.getLast() < qp.dashInitSegmentRange.start)
            return InitSegmentOverlap.MISS;
        if (range.getFirst() > qp.dashInitSegmentRange.end)
            return InitSegmentOverlap.MISS;
        if ((range.getFirst() == qp.dashInitSegmentRange.start) && (range.getLast() == qp.dashInitSegmentRange.end))
            return InitSegmentOverlap.EXACT_HIT;

        return InitSegmentOverlap.PARTIAL_HIT;
    }

    /**
     * Acknowledges with true when the request is already done or a write fails, and with false
     * only after the buffer has been written; while blocked, the buffer and its callback are
     * parked for onWritePossible.
     */
    @Override
    public synchronized void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback)
    {
        contextResult.receiveData();
        try
        {
            if (done)
            {
                // This can occur if output.write fails; see catch clause below
                if (readComplete)
                {
                    // If reading is complete, this indicates a serious unexpected error
                    LOG.info("%s: unexpected data read", id);
                }
                callback.receiveDataComplete(true);
                return;
            }
            // Status and Content-Range are set on the first delivery, before any write commits the
            // response, and the write listener is registered then.
            if (outputStream == null)
            {
                // A range is answered as partial content once its first data is on the way.
                if (contentRange != null)
                {
                    response.setStatus(206);
                    response.setHeader(HttpHeader.CONTENT_RANGE.asString(), contentRange);
                }
                outputStream = (HttpOutput) response.getOutputStream();
                outputStream.setWriteListener(this);
            }
            // Only transform the data when we have it (not when the fill is complete)
            if (data != null && dataTransformer != null)
            {
                data = dataTransformer.apply(data);
            }
            // Writes directly only when not blocked and Jetty reports the output ready; otherwise
            // it sets blocked so onWritePossible resumes the write.
            if (!blocked)
            {
                if (outputStream.isReady())
                {
                    outputStream.write(data);
                    callback.receiveDataComplete(false);
                }
                else
                {
                    blocked = true;
                    pendingData = data;
                    pendingCallback = callback;
                }
            }
            else
            {
                // While blocked, the new buffer takes the single pending slot.
                pendingData = data;
                pendingCallback = callback;
            }
        }
        catch (IOException e)
        {
            LOG.error(e, "%s: Error writing to output", id);
            // Client seems to have gone away; we can't really recover from this.
            // Fail the request.
            done = true;
            readComplete = true;
            contextResult.completeWithClientIOError(e.getMessage());
            callback.receiveDataComplete(true);
        }
    }

    @Override
    public synchronized void finished(boolean eof, boolean stopped, String error)
    {
        readComplete = true;
        readError = error;
        if (error != null)
        {
            LOG.error("%s: Error reading from segment %s: %s", id, qp.segfile, error);
        }
        // If a write is still pending, completion is left to onWritePossible once readComplete is
        // seen after the last buffer drains. With no data delivered there is no write listener, so
        // the request completes here.
        if (outputStream == null)
        {
            if (!done)
                completeWrite();
        }
        else if (!blocked)
        {
            // When idle and writable the request completes now; otherwise blocked is set, and the
            // next onWritePossible completes it because pendingData is empty.
            if (outputStream.isReady())
            {
                completeWrite();
            }
            else
            {
                blocked = true;
                // onWritePossible will be called
            }
        }
    }

    /**
     * A read error reported by the source ends the request as an internal error, even if some data
     * was already written.
     */
    private void completeWrite()
    {
        if (readError != null)
            contextResult.completeWithInternalError(readError);
        else
            contextResult.complete();
    }

    /**
     * Jetty calls this once the listener is registered and again whenever blocked output can
     * continue. It writes the parked buffer first and completes only when nothing is pending and
     * reading is complete; it does nothing once done is set.
     */
    @Override
    public synchronized void onWritePossible() throws IOException
    {
        if (!done && outputStream.isReady())
        {
            blocked = false;
            if (pendingData != null)
            {
                ByteBuffer bb = pendingData;
                ReceiveDataCompleteCallback callback = pendingCallback;
                pendingData = null;
                pendingCallback = null;
                outputStream.write(bb);
                callback.receiveDataComplete(false);
            }
            else if (readComplete)
            {
                completeWrite();
            }
        }
    }

    /**
     * Ends the request at most once on a client-side write failure; closed connections are logged
     * at info level and other errors at error level.
     */
    @Override
    public synchronized void onError(Throwable error)
    {
        if (!done)
        {
            done = true;
            if (error instanceof EOFException || error instanceof ClosedChannelException)
                LOG.info("%s: Passthrough segment %s - client closed connection", id, qp.segfile);
            else
                LOG.error(error, "%s: Passthrough segment %s write error", id, qp.segfile);
            contextResult.completeWithClientIOError(error.getMessage());
        }
    }

}
