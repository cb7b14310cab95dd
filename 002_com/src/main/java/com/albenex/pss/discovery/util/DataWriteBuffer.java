/*
 * Collects bytes in an in-memory stream, then hands them either to the output stream given at
 * construction or into a caller's array. Both save methods empty the buffer, so each save delivers
 * only what was written since the last one.
 */
package com.albenex.pss.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DataWriteBuffer {

    private ByteArrayOutputStream byteStream;
    private OutputStream saveStream;

    public DataWriteBuffer() {
        this(null);
    }

    public DataWriteBuffer(OutputStream saveStream) {
        this.saveStream = saveStream;
        // 1000 is only the starting capacity; the stream grows as needed.
        byteStream = new ByteArrayOutputStream(1000);
    }

    public void save() throws IOException {
        byteStream.writeTo(saveStream);
        byteStream.reset();
    }

    public void save(byte[] targetData, int offset) {
        // The target needs getSize() free bytes from offset, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(this.toBytes(), 0, targetData, offset, byteStream.size());
        byteStream.reset();
    }

    public void write(byte[] data) throws IOException {
        byteStream.write(data);
    }

    public byte[] toBytes() {
        return byteStream.toByteArray();
    }

    /**
     * Closes only the save stream and ignores its IOException.
     */
    public void close() {
        if (saveStream != null) {
            try {
                saveStream.close();
            } catch (IOException e) {
                // Fail silently
            }
        }
    }

    public int getSize() {
        return byteStream.size();
    }

    public void assertSize(int size) throws AssertionError {
        if (getSize() != size) {
            throw new AssertionError("assertSize failed - asserted=" + size + ", actual="
                    + getSize());
        }
    }
}
