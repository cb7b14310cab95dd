package com.albenex.pss.discovery.util.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The reading twin of XorOutputStream: each byte read is XORed with the next byte from the xor
 * stream, so reading with the same xor stream gives back what was written.
 */
public class XorInputStream extends FilterInputStream {

    public InputStream xor;

    public XorInputStream(InputStream in, InputStream xor) {
        super(in);
        this.xor = xor;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            // At end of input this returns before a key byte is taken.
            return -1;
        }
        // The mask keeps the result in 0 to 255, so no data byte reads as end of stream.
        return (b ^ xor.read()) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // At end n is -1, the loop does not run and no key bytes are taken.
        int n = in.read(b, off, len);
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (b[off + i] ^ xor.read());
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes still use up key bytes, so what follows stays in step.
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // A reset would rewind the data but not the key stream, leaving the two out of step.
        return false;
    }
}
