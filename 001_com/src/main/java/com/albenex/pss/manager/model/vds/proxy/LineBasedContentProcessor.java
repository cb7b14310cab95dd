/*
 * Splits a stream of byte chunks into newline-terminated lines, runs each line through processLine
 * and forwards the rewritten bytes to the next ProxyContentProcessor. Bytes after the last newline
 * in a chunk are kept in partialLine and joined to the front of the next chunk, so a line or a
 * multi-byte UTF-8 character split across chunks is decoded whole. Splitting on the byte '\n'
 * works for UTF-8 because that byte never occurs inside a multi-byte character. The tail is
 * processed when end of data arrives, either as the flag on sendData or as the separate endOfData
 * call.
 */
package com.albenex.pss.manager.model.vds.proxy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.jetty.util.Callback;

abstract class LineBasedContentProcessor implements ProxyContentProcessor {

    protected abstract String processLine(final String line);

    private final ProxyContentProcessor output;
    private byte[] partialLine;

    LineBasedContentProcessor(ProxyContentProcessor output) {
        this.output = output;
    }

    public void sendData(ByteBuffer content, final Callback callback, boolean endOfData) {

        final byte[] data;
        int position;
        int limit;
        if (content.hasArray()) {
            // Reads the backing array in place, offset by arrayOffset, without moving the buffer's
            // position.
            data = content.array();
            position = content.arrayOffset() + content.position();
            limit = content.arrayOffset() + content.limit();
        } else {
            data = new byte[content.remaining()];
            content.get(data);
            position = 0;
            limit = data.length;
        }
        // Allow room for expansion of the processed output
        int lineStart = position;
        // The starting capacity is 100 plus a third more than the input, so 300 bytes gives 500;
        // appendBytes grows the buffer when a line does not fit.
        ByteBuffer processedBytes = ByteBuffer.allocate(100 + (content.remaining() * 4) / 3);
        while (position < limit) {
            byte b = data[position++];
            if (b == '\n') {
                // The length includes the newline, so processLine receives each line with its '\n'
                // still attached.
                int len = position - lineStart;
                String line;
                if (partialLine == null) {
                    line = new String(data, lineStart, len, StandardCharsets.UTF_8);
                } else {
                    // Join the stored partial line with the rest of this line
                    byte[] lineBytes = new byte[partialLine.length + len];
                    System.arraycopy(partialLine, 0, lineBytes, 0, partialLine.length);
                    System.arraycopy(data, lineStart, lineBytes, partialLine.length, len);
                    line = new String(lineBytes, StandardCharsets.UTF_8);
                    partialLine = null;
                }
                String processedLine = processLine(line);
                processedBytes = appendBytes(processedBytes, processedLine.getBytes(StandardCharsets.UTF_8));
                lineStart = position;
            }
        }
        // Copy remaining part of the line to the partial line
        int remainingLen = limit - lineStart;
        if (remainingLen > 0) {
            if (partialLine == null) {
                partialLine = Arrays.copyOfRange(data, lineStart, limit);
            } else {
                byte[] newPartialLine = new byte[partialLine.length + remainingLen];
                System.arraycopy(partialLine, 0, newPartialLine, 0, partialLine.length);
                System.arraycopy(data, lineStart, newPartialLine, partialLine.length, remainingLen);
                partialLine = newPartialLine;
            }
        }

        // At the end of the data, process the remaining partial line as well
        if (endOfData && partialLine != null) {
            String line = new String(partialLine, StandardCharsets.UTF_8);
            String processedLine = processLine(line);
            processedBytes = appendBytes(processedBytes, processedLine.getBytes(StandardCharsets.UTF_8));
        }

        // When no complete line was produced, the callback is completed here, since nothing is
        // handed downstream to complete it.
        if (processedBytes.position() == 0) {
            callback.succeeded();
        } else {
            processedBytes.flip();
            output.sendData(processedBytes, callback, endOfData);
        }
    }

    public void endOfData() {
        if (partialLine != null) {
            String line = new String(partialLine, StandardCharsets.UTF_8);
            String processedLine = processLine(line);
            output.sendData(ByteBuffer.wrap(processedLine.getBytes(StandardCharsets.UTF_8)), Callback.NOOP, true);
        } else {
            output.endOfData();
        }
    }

    private ByteBuffer appendBytes(ByteBuffer buff, byte[] bytes) {
        // Needs strictly more free room than the line's length; otherwise it copies into a new
        // buffer of capacity*4/3 plus the line. For example, capacity 500 with 300 bytes free and
        // a 400-byte line gives a new capacity of 1066.
        if (buff.remaining() > bytes.length) {
            buff.put(bytes);
            return buff;
        } else {
            ByteBuffer newBuff = ByteBuffer.allocate(buff.capacity() * 4 / 3 + bytes.length);
            buff.flip();
            newBuff.put(buff);
            newBuff.put(bytes);
            return newBuff;
        }
    }

}
