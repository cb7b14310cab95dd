/*
 * An endless byte stream from a Random seeded with the seed string's hash, so equal seeds and
 * skips give equal bytes.
 */
package com.albenex.pss.discovery.util.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class RandomInputStream extends InputStream {

    public static int STREAM_OFFSET = 32000;

    private Random random;

    public RandomInputStream(String seed, int skip) {
        this.random = new Random(seed.hashCode());

        skip(skip);
    }

    private void skip(int skip) {
        random.nextBytes(new byte[skip]);
    }

    @Override
    public int read() throws IOException {
        // Keeps the low eight bits, so read returns 0 to 255 and never -1.
        return random.nextInt() & 0xff;
    }
}
