/*
 * Caps how many bytes a wrapped stream yields and reports end of stream once that budget is spent;
 * with a budget of 0 the first read returns -1.
 */
package com.albenex.pss.discovery.external_agent.test;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

    int bytesLeft;
    InputStream inputStream;

    public LimitedInputStream(InputStream inputStream, int bytesLeft) {
        this.bytesLeft = bytesLeft;
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        if (bytesLeft <= 0)
            return -1;
        bytesLeft--;
        return inputStream.read();
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        if (bytesLeft <= 0)
            return -1;
        // A bulk read asks the wrapped stream for at most the remaining budget and deducts the
        // requested length.
        len = Math.min(len, bytesLeft);
        bytesLeft -= len;
        return inputStream.read(b, off, len);
    }
}
