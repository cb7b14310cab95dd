package com.albenex.pss.coding;

/**
 * Pull side of a bit stream; callers check hasMore before each readNext.
 */
public interface BitReader {
    /**
     * Returns true if more bits are available to be read
     * @return
     */
    boolean hasMore();
    /**
     * Reads the next bit from the stream
     */
    boolean readNext();
}
