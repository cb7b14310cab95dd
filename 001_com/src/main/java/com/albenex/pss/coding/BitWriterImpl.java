/*
 * Writes bits in sequence into a caller-supplied BitSet, starting at index zero and moving one
 * index per call.
 */
package com.albenex.pss.coding;

import java.util.BitSet;

public class BitWriterImpl implements BitWriter {
    private final BitSet bitSet;
    private int position;

    public BitWriterImpl(BitSet bitSet) {
        this.bitSet = bitSet;
    }

    @Override
    public void writeNext(boolean value) {
        bitSet.set(position++, value);
    }
}
