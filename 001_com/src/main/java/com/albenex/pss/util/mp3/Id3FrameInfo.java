/*
 * Recognises an ID3v2 tag header in a 10-byte sliding window and works out the tag's total length.
 * hdr1 holds the first two bytes and hdr2 the last eight: the '3' marker, two version bytes, a
 * flags byte and four size bytes.
 */
package com.albenex.pss.util.mp3;

/**
 * ID3 header (and footer) info
 */
public class Id3FrameInfo {
    public static final int HEADER_LEN = 10;
    public static final int FOOTER_LEN = 10;
    
    private static final int ID3SYNC1_MASK = 0x0000ffff;
    private static final int ID3SYNC1      = 0x00004944; // ID

    private static final long ID3SYNC2_MASK   = 0xff00_0000_8080_8080L;
    private static final long ID3SYNC2        = 0x3300_0000_0000_0000L; // 3
    private static final long ID3SYNC2_NEG_MASK = 0x00ff_ff00_0000_0000L;

    // Flags
    private static final int HEADER_EXTENDED_HEADER      = (1 << 6);
    
    public int version;
    public int flags;
    public int tagSize;

    public boolean parse(short hdr1, long hdr2) {
        // Besides the markers, each size byte must have its top bit clear and the two version
        // bytes must not both be 0xff.
        if ((hdr1 & ID3SYNC1_MASK) == ID3SYNC1 && (hdr2 & ID3SYNC2_MASK) == ID3SYNC2 && (hdr2 & ID3SYNC2_NEG_MASK) != ID3SYNC2_NEG_MASK) {
            version = (int)(hdr2 >> 40) & 0x0000ffff;
            flags   = (int)(hdr2 >> 32) & 0x000000ff;
            // Example: size bytes 00 00 02 01 give 2 × 128 + 1 = 257.
            tagSize = decodeSyncSafe((int)hdr2);
            return true;
        }
        return false;
    }
    
    /**
     * tagSize excludes the header; e.g. tagSize 257 with flags 0 gives 267, and 277 when bit 6
     * (0x40) is set.
     */
    public int getLength() {
        int length = tagSize + HEADER_LEN;
        if ((flags & HEADER_EXTENDED_HEADER) != 0) {
            length += FOOTER_LEN;
        }
        return length;
    }
    
    private int decodeSyncSafe(int value) {
        // Remove "junk" bits (1 in each byte to avoid sync range)
        value = (value & 0x7f007f00) >> 1 | (value & 0x007f007f);
        // Join the two 14-bit halves into the 28-bit size
        return (value & 0x3fff0000) >> 2 | (value & 0x00003fff);
    }
}
