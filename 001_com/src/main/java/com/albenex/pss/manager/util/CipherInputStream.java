package com.albenex.pss.manager.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/**
 * Wrapper for {@link javax.crypto.CipherInputStream} whose skip() reads through the data when the stream cannot
 * skip directly
 */
public class CipherInputStream extends javax.crypto.CipherInputStream {

    public CipherInputStream(InputStream inputStream, Cipher cipher) {
        super(inputStream, cipher);
    }

    @Override
    public long skip(long count) throws IOException {
        if (count <= 0) {
            /* Short Circuit
             */
            return 0;
        }

        // The base class skips only bytes it has already decrypted, so larger skips fall through
        // to reading.
        if (available() >= count) {
            /* This stream can accommodate the skip
             */

            return super.skip(count);
        }

        /* We are going to have to read to skip
         */

        long remaining = count;

        // Reads in chunks of at most 1024 bytes, e.g. count 2500 reads 1024, 1024, then 452.
        // Returns less than count only at end of stream.
        int size = (int) Math.min(1024, remaining);
        byte skipBuffer[] = new byte[size];
        while (remaining > 0) {
            int nr = read(skipBuffer, 0, (int) Math.min(size, remaining));
            if (nr < 0)
                break;
            remaining -= nr;
        }

        return count - remaining;
    }
}
