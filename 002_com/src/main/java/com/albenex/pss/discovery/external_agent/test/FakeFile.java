package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;

import java.io.InputStream;

/**
 * A file that the in-memory device lists and serves: its descriptor and its content from an
 * offset.
 */
public abstract class FakeFile {

    final ExternalAgentFileAdto adto;

    FakeFile(ExternalAgentFileAdto adto) {
        this.adto = adto;
    }

    /**
     * The content from offset to the end; a failure to build it is thrown unchecked.
     */
    abstract InputStream getInputStream(long offset);

    /**
     * Stops as soon as skip makes no progress, so an offset past the end leaves the stream at its
     * end instead of looping.
     */
    static InputStream skip(InputStream is, long offset) throws java.io.IOException {
        long left = offset;
        while (left > 0) {
            long skipped = is.skip(left);
            if (skipped <= 0) {
                break;
            }
            left -= skipped;
        }
        return is;
    }
}
