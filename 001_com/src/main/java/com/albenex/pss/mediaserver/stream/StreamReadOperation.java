package com.albenex.pss.mediaserver.stream;

import java.io.Closeable;

/**
 * Closing the operation ends the read.
 */
public interface StreamReadOperation extends Closeable {
    /**
     * Hint at the offset we expect to stop at. Some stream
     * implementations may be able to stop reading
     * downstream data once they know they will reach the hinted stop
     * offset
     */
    void setStopOffsetHint(long offset);
}
