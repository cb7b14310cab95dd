package com.albenex.pss.coding;

/**
 * Push side of a bit stream; bits are written in order.
 */
public interface BitWriter {
    /**
     * Write the next bit to the stream
     */
    void writeNext(boolean value);
}
