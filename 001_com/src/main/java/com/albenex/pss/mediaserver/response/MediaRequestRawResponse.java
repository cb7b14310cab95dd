/*
 * Owns one asynchronous servlet response: it sets status and headers, builds the output chain, and
 * writes bytes without blocking, queueing them while the servlet stream is not ready. Text from
 * the PrintWriter and bytes from writeBuffer pass through the optional gzip or RLE gzip stream and
 * end in writeBufferUncompressed. That method either writes straight to the servlet stream or
 * appends to blockedData, and onWritePossible drains the queue in order, firing
 * DataWrittenListeners queued between buffers. State goes from HEADERS through FLUSHING to
 * COMPLETE, and completion closes the stream and completes the async context once. writeMutex
 * guards state, blocked and the queue, which both writers and the container's callbacks touch.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.ContextResultHolder;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.TimeoutException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class MediaRequestRawResponse implements ByteBufferOutputStream, WriteListener {
    private static final boolean ENABLE_GZIP = true;

    private enum State { HEADERS, WRITING_BODY, FLUSHING, COMPLETE }
    public enum GzipType {
        NONE,
        BASE64, // gzip with base64 optimized settings (Huffman-only compression)
        RLE_PADDING // gzip with run length encoding of padding
    }

    private static final Log LOG = Log.makeLog();
    final int id; // only used for logging

    private final ContextResultHolder contextResult;
    private final String downloadFilename;
    private final String etag;
    private final boolean headOnly;
    private final boolean gzipAllowed;
    private final OutputProgressGraph progress;

    private State state = State.HEADERS;
    private PrintWriter responseWriter;
    private GZIPOutputStream zipStream;
    private GZIPRleOnlyOutputStream rleZipStream;
    private ServletOutputStream outputStream;
    /**
     * True while writes must be queued. It is set before the write listener is registered and
     * whenever isReady reports false, and cleared only when onWritePossible empties the queue or
     * on completion.
     */
    private boolean blocked;
    private boolean writeError;
    /**
     * A listener sits after the buffers that were queued before it was added, so it runs only once
     * they are written.
     */
    private final Queue<Object> blockedData = new ArrayDeque<>(); // ByteBuffer or DataWrittenListener
    private final Object writeMutex = new Object();

    public MediaRequestRawResponse(int id, ContextResultHolder contextResult, String downloadFilename, String etag, boolean headOnly, boolean gzipAllowed, OutputProgressGraph progress) {
        this.id = id;
        this.contextResult = contextResult;
        this.downloadFilename = downloadFilename;
        this.etag = etag;
        this.headOnly = headOnly;
        this.gzipAllowed = gzipAllowed;
        this.progress = progress;
    }

    public boolean isComplete() {
        // FLUSHING counts as complete because no further data is accepted then; only the close is
        // pending.
        return state == State.COMPLETE || state == State.FLUSHING;
    }

    public void assertComplete() {
        if (state != State.COMPLETE && state != State.FLUSHING) {
            LOG.warn("%s: expected complete, but is %s", id, state);
            // Forces completion so the async context is not left open.
            completeContinuation();
        }
    }

    public boolean isGzipAllowed() {
        return gzipAllowed;
    }

    public PrintWriter getResponseWriter() {
        return responseWriter;
    }

    public void setHeader(int httpStatusCode, String contentType, String charset, GzipType gzipType, String contentRange, Long contentLength, boolean acceptRanges) {
        try {
            assert state == State.HEADERS;
            HttpServletResponse response = (HttpServletResponse) contextResult.getAsyncContext().getResponse();
            // Gzip needs all three: the constant, a type other than NONE or null, and the caller
            // allowing it.
            boolean useGzip = ENABLE_GZIP && gzipType != null && gzipType != GzipType.NONE && gzipAllowed;
            response.setStatus(httpStatusCode);
            if (useGzip) {
                response.setHeader("Content-Encoding", "gzip");
            }
            // response.setContentType(...) is only called with non-null values
            if (downloadFilename != null && httpStatusCode >= 200 && httpStatusCode <= 299) {
                response.addHeader("Content-Disposition", FileUtil.filenameAsCDAttachment(downloadFilename));
                response.setContentType("application/octet-stream");
            } else if (contentType != null) {
                response.setContentType(contentType);
                response.setHeader("X-Content-Type-Options", "nosniff");
            }
            // Cache headers are set only on 200. With an ETag the response may be reused for 120
            // seconds; without one it must be revalidated.
            if (httpStatusCode == 200) {
                if (etag != null) {
                    response.addHeader("ETag", etag);
                    response.addHeader("Cache-Control", "private, max-age=120");
                } else {
                    response.addHeader("Cache-Control", "private, no-cache");
                }
            }
            if (acceptRanges) {
                response.addHeader("Accept-Ranges", "bytes");
            }
            if (contentRange != null) {
                response.addHeader("Content-Range", contentRange);
            }
            if (contentLength != null) {
                response.setContentLengthLong(contentLength);
            }
            if (charset != null) {
                response.setCharacterEncoding(charset);
            }

            outputStream = response.getOutputStream();
            blocked = true; // ensures callbacks are enqueued until triggered by onWritePossible()
            outputStream.setWriteListener(this);
            // RLE gzip is chosen only when no charset is set, so no text writer exists on top of
            // it. Otherwise gzip and/or a text writer sit on an EnqueuingOutputStream. With
            // neither gzip nor a charset there is no writer, and writeBuffer goes straight to
            // writeBufferUncompressed.
            if (useGzip && gzipType == GzipType.RLE_PADDING && charset == null) {
                rleZipStream = new GZIPRleOnlyOutputStream(this::writeBufferUncompressed);
            }
            else if (useGzip || charset != null) {
                OutputStream os = new EnqueuingOutputStream();
                if (useGzip) { // use fast gzip
                    // Fast deflate with a 2048-byte buffer; the false argument means flush() does
                    // not force out pending compressed data.
                    zipStream = new GZIPOutputStream(os, 2048, false) {
                        {
                            def.setLevel(Deflater.BEST_SPEED);
                            if (gzipType == GzipType.BASE64) { // optimize for base64 encoded text
                                // Huffman-only coding skips the search for repeated strings, which
                                // suits base64 text.
                                def.setStrategy(Deflater.HUFFMAN_ONLY);
                            }
                        }
                    };
                    os = zipStream;
                }
                if (charset != null) {
                    responseWriter = new PrintWriter(new OutputStreamWriter(os, charset));
                }
            }
            if (headOnly) {
                // HEAD requests get no body, so the response is finished right after the headers.
                flushThenCompleteContinuation();
            }
        } catch (IOException e) {
            writeError(e, false, "Failed to write HTTP headers");
        }
    }

    public boolean requestCancelled() {
        // Returns true only when this call aborted a response that was still open.
        if (state != State.COMPLETE && state != State.FLUSHING) {
            abort();
            return true;
        }
        return false;
    }

    @Override
    public void writeBuffer(ByteBuffer buff) {
        if (buff == null || buff.remaining() == 0) {
            return;
        }
        if (progress != null) {
            progress.generatedPreZip(buff.remaining()); // get an estimate of the uncompressed bytes to show on graph
        }
        if (zipStream != null) {
            try {
                // buff.array() will fail if dealing with direct bytebuffers (hasArray will be false) so write via byte
                //   array if needed
                if (buff.hasArray()) {
                    zipStream.write(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining());
                }
                else {
                    byte[] data = new byte[buff.remaining()];
                    buff.get(data);
                    zipStream.write(data);
                }
            } catch (IOException e) {
                writeError(e, false, "Failed to write to response ZIP");
            }
        } else if (rleZipStream != null) {
            try {
                rleZipStream.write(buff);
            } catch (IOException e) {
                writeError(e, false, "Failed to write to response ZIP (rle)");
            }
        } else {
            writeBufferUncompressed(buff);
        }
    }

    /**
     * Note: this uses the underlying rle zip stream, as a plain {@link MediaRequestRawResponse#writeBuffer(ByteBuffer)} call
     *   would mask the repeated bytes as data
     */
    public void writeRepeatedByte(byte b, int numRepeats) {
        if (numRepeats <= 0) {
            return;
        }
        if (rleZipStream != null) {
            try {
                rleZipStream.writeRepeated(b, numRepeats);
            } catch (IOException e) {
                writeError(e, false, "Failed to write rle to response ZIP");
            }
        } else {
            // Without RLE the bytes are expanded into chunks of at most 16 KiB. For example,
            // 40,000 repeats are written as 16,384, 16,384 and 7,232 bytes.
            int bufferSize = Math.min(16*1024, numRepeats);
            byte[] buffer = new byte[bufferSize]; // NOTE: could share static copies of a set amount of repeated byte arrays ...
            Arrays.fill(buffer, b);
            int chunkSize;
            for ( ; numRepeats > 0; numRepeats -= chunkSize) {
                chunkSize = Math.min(bufferSize, numRepeats);
                // Every chunk wraps the same filled array, which is never changed afterwards, so
                // chunks left in the queue still hold only b.
                writeBuffer(ByteBuffer.wrap(buffer, 0, chunkSize));
            }
        }
    }

    public void writeBufferUncompressed(ByteBuffer buff) {
        try {
            synchronized (writeMutex) {
                // Writes made after flushing has started or after completion are dropped silently.
                if (state == State.FLUSHING || state == State.COMPLETE) {
                    return;
                }
                // Once blocked, every write is queued even if the stream becomes ready again, so
                // bytes cannot overtake earlier queued ones; only onWritePossible unblocks.
                if (!blocked && !outputStream.isReady()) {
                    blocked = true;
                }
                if (blocked) {
                    if (progress != null) {
                        progress.generated(buff.remaining()); // add queued bytes to graph
                    }
                    blockedData.add(buff);
                } else {
                    if (progress != null) {
                        progress.generatedAndTransmitted(buff.remaining()); // add written bytes to graph
                    }
                    writeBufferToServletOutputStream(buff);
                    // After isReady returns false the container calls onWritePossible later, and
                    // that callback drains the queue.
                    if (!outputStream.isReady()) {
                        blocked = true;
                    }
                }
            }
        } catch (IOException e) {
            writeError(e, false, "Failed to write to response");
        }
    }

    private void writeBufferToServletOutputStream(ByteBuffer bb) throws IOException {
        // Array-backed buffers are written without a copy; other buffers are copied out first.
        if (bb.hasArray()) {
            outputStream.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
        }
        else {
            byte[] data = IoUtil.toByteArray(bb);
            outputStream.write(data, 0, data.length);
        }
    }

    public void addDataWrittenListener(DataWrittenListener listener) {
        synchronized (writeMutex) {
            // After a write error, new listeners are dropped and never called.
            if (writeError) {
                return;
            }
            if (blocked) {
                blockedData.add(listener);
                return;
            }
        }
        // When nothing is queued, earlier data has already gone to the servlet stream, so the
        // listener runs at once, outside the mutex.
        listener.dataWritten();
    }

    @Override
    public void onWritePossible() {
        // Handles one queued item per pass and stops as soon as the stream is not ready, leaving
        // the rest for the next callback.
        while (true) {
            DataWrittenListener writtenListener = null;
            synchronized (writeMutex) {
                // Returning without clearing blocked keeps later writes queued.
                if (!blocked || !outputStream.isReady()) {
                    return;
                }
                if (blockedData.size() > 0) {
                    Object nextObj = blockedData.peek();
                    if (nextObj instanceof DataWrittenListener) {
                        // The listener is only taken here and is run after the mutex is released,
                        // so its callback can write more data.
                        writtenListener = (DataWrittenListener) blockedData.poll();
                    } else {
                        try {
                            ByteBuffer data = (ByteBuffer) blockedData.poll();
                            if (progress != null) {
                                progress.transmitted(data.remaining()); // add transmitted bytes to graph
                            }
                            writeBufferToServletOutputStream(data);
                        } catch (IOException e) {
                            writeError(e, false, "Error writing async response");
                        }
                    }
                } else {
                    // With the queue empty, direct writes resume, and a pending FLUSHING completes
                    // now that all data has been handed to the stream.
                    blocked = false;
                    if (state == State.FLUSHING) {
                        completeContinuation();
                    }
                }
            }
            if (writtenListener != null) {
                writtenListener.dataWritten();
            }
        }
    }

    @Override
    public void onError(Throwable error) {
        writeError(error, false, "Error waiting for async response write");
    }

    public void writeError(Throwable error, boolean expectedError, String message) {
        // Client disconnects and timeouts are logged at info level, and other errors only when not
        // expected. In every case the flag makes completion report a client IO error.
        if (error instanceof EOFException || error instanceof ClosedChannelException) {
            LOG.info("%d Client closed connection", id);
        }
        else if (error instanceof TimeoutException) {
            LOG.info("%d %s : %s", id, message, error.getMessage());
        }
        else if (!expectedError) {
            LOG.error(error, "%d %s", id, message);
        }
        writeError = true;
        completeContinuation();
    }

    public void abort() {
        synchronized (writeMutex) {
            if (state == State.COMPLETE) {
                return;
            }
            // Drops queued data, tears down the connection and marks FLUSHING. Completion happens
            // now unless output is blocked; in that case onWritePossible finishes it when it finds
            // the emptied queue.
            blockedData.clear();
            if (outputStream != null) {
                MediaJettyUtil.nukeConnectionAssociatedWithServletRequestOutputStream(outputStream);
            }
            state = State.FLUSHING;
            if (!blocked) {
                completeContinuation();
            }
        }
    }

    /** Sets state to FLUSHING, and completes continuation as soon as no output is blocked. */
    public void flushThenCompleteContinuation() {
        if (progress != null) {
            progress.finishedGeneration();
        }
        try {
            // The gzip trailer must be written before the state changes, because
            // writeBufferUncompressed drops data once FLUSHING is set.
            if (zipStream != null) {
                zipStream.finish();
            }
            if (rleZipStream != null) {
                rleZipStream.close();
            }
        } catch (IOException e) {
            // ignore
        }
        synchronized (writeMutex) {
            state = State.FLUSHING;
            // If output is still blocked, onWritePossible completes once the queue empties.
            if (!blocked) {
                completeContinuation();
            }
        }
    }

    private void completeContinuation() {
        // Only the first call gets past the COMPLETE check, though the queue is cleared on every
        // call.
        synchronized (writeMutex) {
            blockedData.clear();
            if (state == State.COMPLETE) {
                return;
            }
            blocked = false;
            state = State.COMPLETE;
        }
        if (LOG.doTrace()) LOG.trace("%d Completing continuation", id);
        try {
            // The context is completed in finally, so a failing close still ends the request.
            try {
                if (outputStream != null) {
                    outputStream.close(); // NOTE: flushes the outputstream
                }
            }
            finally {
                if (writeError) {
                    contextResult.completeWithClientIOError("write error");
                } else {
                    contextResult.complete();
                }
            }
        } catch (EOFException e) {
            LOG.info("%d Connection closed by client", id);
        } catch (Throwable e) {
            LOG.error(e, "%d Error completing continuation", id);
        }
    }

    /**
     * Copies every write before wrapping it, because writeBufferUncompressed may queue the buffer
     * while the caller, gzip or the text encoder, reuses its array.
     */
    class EnqueuingOutputStream extends OutputStream {
        @Override
        public void write(int b) throws IOException {
            ByteBuffer buff = ByteBuffer.wrap(new byte[] {(byte) b});
            writeBufferUncompressed(buff);
        }

        @Override
        public void write(byte[] b) throws IOException {
            ByteBuffer buff = ByteBuffer.wrap(Arrays.copyOf(b, b.length));
            writeBufferUncompressed(buff);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteBuffer buff = ByteBuffer.wrap(Arrays.copyOfRange(b, off, off + len));
            writeBufferUncompressed(buff);
        }
    }

    public OutputProgressGraph getGraph() {
        return this.progress;
    }
}
