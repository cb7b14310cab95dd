/*
 * Streams the remaining bytes of the caller's ByteBuffer, whose position advances with each read
 * or skip.
 */
package com.albenex.pss.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer, moving its position.
 */
public class ByteBufferInputStream extends InputStream
{
    private final ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    @Override
    public int read()
    {
        // Masking with 0xff maps a byte of -1 to 255, so -1 still means only end of data.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len)
    {
        if (len == 0)
            return 0;
        if (!buffer.hasRemaining())
            return -1;
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }

    @Override
    public long skip(long n)
    {
        // Clamps n to between 0 and the bytes remaining, so the int cast cannot overflow.
        int k = (int) Math.max(0, Math.min(n, buffer.remaining()));
        buffer.position(buffer.position() + k);
        return k;
    }

    @Override
    public int available()
    {
        return buffer.remaining();
    }
}
