/*
 * Wraps an output stream, forwarding each write to it and then reporting the running byte count
 * and a fixed total size to a listener. The total is supplied by the caller and never checked
 * against the bytes actually written.
 */
package com.albenex.pss.manager.logic.calipsa.download;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends OutputStream {

    private final OutputStream stream;
    private final ProgressListener listener;
    private final long totalSize;
    private long bytesWritten;

    ProgressOutputStream(OutputStream stream, ProgressListener listener, long totalSize) {
        this.stream = stream;
        this.listener = listener;
        this.totalSize = totalSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void write(byte[] b) throws IOException {
        stream.write(b);
        // Counted only after the wrapped write returns, so a throwing write adds nothing and skips
        // the listener.
        bytesWritten += b.length;
        listener.onProgressChanged(bytesWritten, totalSize);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
        // The count grows by len only when len is at most the array length; for example, writing
        // 4096 bytes from an 8192-byte buffer adds 4096. The listener is called either way.
        if (len <= b.length) {
            bytesWritten += len;
        }
        listener.onProgressChanged(bytesWritten, totalSize);
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(b);
        // A single-byte write adds one to the count.
        bytesWritten++;
        listener.onProgressChanged(bytesWritten, totalSize);
    }
}
