package com.albenex.pss.util;

import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Feeds everything written into a message digest, and keeps nothing else.
 */
public class MessageDigestOutputStream extends OutputStream
{
    private final MessageDigest digest;

    public MessageDigestOutputStream(MessageDigest digest)
    {
        this.digest = digest;
    }

    @Override
    public void write(int b)
    {
        // Only the low eight bits of b are digested, as the OutputStream contract expects.
        digest.update((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        // Passes the whole slice to the digest in one update instead of one call per byte.
        digest.update(b, off, len);
    }
}
