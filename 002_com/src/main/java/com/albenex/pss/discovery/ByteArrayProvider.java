/*
 * A source that reports whether bytes are ready and returns them as an array.
 */
package com.albenex.pss.discovery;

public interface ByteArrayProvider
{
    public boolean bytesAvailable();
    public byte[] getBytes();
}
