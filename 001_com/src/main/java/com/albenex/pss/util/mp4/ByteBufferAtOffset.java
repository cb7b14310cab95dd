package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;

/**
 * Wrapper class which represents data that has been written somewhere in the muxer's
 * underlying data store.
 */
public class ByteBufferAtOffset {
    /**
     * Position of the data within the muxer's store; the buffer is shared, not copied.
     */
    public final long offset;
    public final ByteBuffer data;

    public ByteBufferAtOffset(long offset, ByteBuffer data) {
        this.offset = offset;
        this.data = data;
    }
}
