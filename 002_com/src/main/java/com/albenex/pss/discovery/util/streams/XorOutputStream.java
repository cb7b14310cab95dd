/*
 * Masks each written byte with the next byte read from the xor stream. Writing through the same
 * byte sequence again restores the data.
 */
package com.albenex.pss.discovery.util.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XorOutputStream extends FilterOutputStream {

    public InputStream xor;

    public XorOutputStream(OutputStream out, InputStream xor) {
        super(out);
        this.xor = xor;
    }

    @Override
    public void write(int b) throws IOException {
        out.write((b ^ xor.read()) & 0xff);
    }
}
