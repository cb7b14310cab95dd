package com.albenex.pss.util.jpeg;

/**
 * Constants for segment types.
 */
public class JpegSegmentTypes {

    /** Exif Info : APP1 */
    public static final int SEG_TYPE_EXIF = 0xe1;

    /** Start of frame: Baseline */
    public static final int SEG_TYPE_SOF0 = 0xc0;

    /** Start of frame: Extended sequential, Huffman coding */
    public static final int SEG_TYPE_SOF1 = 0xc1;

    /** Start of frame: Progressive, Huffman coding */
    public static final int SEG_TYPE_SOF2 = 0xc2;

    /** Start of frame: Lossless, Huffman coding */
    public static final int SEG_TYPE_SOF3 = 0xc3;

    /** Marker 0xc4: not treated as a start of frame */
    public static final int SEG_TYPE_SOF4 = 0xc4;

    /** Marker 0xcc: not treated as a start of frame */
    public static final int SEG_TYPE_SOF12 = 0xcc;

    /**
     * @return true if the given segment type is a start of frame segment
     */
    public static boolean isSofSegment(int segmentType) {
        // All 0xCn markers count as start of frame except 0xc4 and 0xcc.
        return ((segmentType & 0xf0) == 0xc0) && segmentType != SEG_TYPE_SOF4 && segmentType != SEG_TYPE_SOF12;
    }
}
