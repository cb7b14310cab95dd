package com.albenex.pss.util.png;

/**
 * Class to hold constants for png chunk types
 */
public class PngChunkTypes {

    public static final String CHUNK_TYPE_IHDR = "IHDR";
    public static final String CHUNK_TYPE_PLTE = "PLTE";
    public static final String CHUNK_TYPE_IDAT = "IDAT";
    public static final String CHUNK_TYPE_IEND = "IEND";
    /**
     * Lower-case first letter marks tRNS as an ancillary chunk; string comparisons against it are
     * case-sensitive.
     */
    public static final String CHUNK_TYPE_TRNS = "tRNS";
}
