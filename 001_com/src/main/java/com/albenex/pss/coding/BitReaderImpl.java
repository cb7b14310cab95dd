/*
 * Reads bits one at a time, in index order, from a BitSet limited to a caller-given length, moving
 * a cursor that starts at zero.
 */
package com.albenex.pss.coding;

import java.util.BitSet;

public class BitReaderImpl implements BitReader {
    private final BitSet bits;
    private final int length;
    private int position;

    public BitReaderImpl(BitSet bits, int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Length cannot be negative");
        }
        this.bits = bits;
        this.length = length;
    }

    @Override
    public boolean hasMore() {
        return position < length;
    }

    @Override
    public boolean readNext() {
        // Reads beyond the given length throw, rather than returning the false that BitSet gives
        // for unset bits.
        if (position == length) {
            throw new ArrayIndexOutOfBoundsException("Reached end of bit array");
        }
        return bits.get(position++);
    }
}
