package com.albenex.pss.coding;

import java.util.BitSet;

/**
 * Helpers that map bytes to a BitSet in big-endian bit order.
 */
public class BitSetUtil {
    private BitSetUtil() {

    }

    /**
     * Returns a string of ones and zeros representing the given bitset
     * @param src
     * @return
     */
    public static String asString(BitSet src, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            sb.append(src.get(i) ? "1" : "0");
        }
        return sb.toString();
    }

    /**
     * Returns a string of ones and zeros representing the given bitset
     * @param src
     * @return
     */
    public static String asString(BitSet src) {
        // Uses size(), so the string covers the set's allocated capacity, not its logical length.
        return asString(src, src.size());
    }

    /**
     * Returns a bitset corresponding to the source data
     * Java BitSet uses Little Endian so we need to reverse all the bits in the bytes first
     * @param src
     * @return
     */
    public static BitSet valueOf(byte[] src) {
        // BitSet.valueOf puts each byte's least significant bit first, so each byte is mirrored to
        // make its top bit index 0. For example, 0x80 becomes 0x01, which sets bit 0.
        byte[] buf = new byte[src.length];
        for (int i = 0; i < src.length; ++i) {
            buf[i] = reverseBits(src[i]);
        }
        return BitSet.valueOf(buf);
    }

    private static byte reverseBits(byte b) {
        // Reverse bits by swapping adjacent nibbles, pairs and bits
        b = (byte)(((b & 0xF0) >> 4) | ((b & 0x0F) << 4));
        // Masks keep the byte range, so the sign extension of a negative byte has no effect.
        b = (byte)(((b & 0xCC) >> 2) | ((b & 0x33) << 2));
        b = (byte)(((b & 0xAA) >> 1) | ((b & 0x55) << 1));
        return b;
    }
}
