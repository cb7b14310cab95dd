/*
 * Shared numeric codes for reading QBox data: format versions, box flag and sample flag bit masks,
 * sample stream type codes, 90-ticks-per-millisecond MPEG time conversions, fixed byte sizes and
 * offsets of QBox structures, H.264 NAL unit type names, encoder-specific type ids and two control
 * key strings. QBox implements this interface so it can use the names unqualified.
 */
package com.albenex.pss.discovery.qbox;

/**
 * Constants for Qbox (QualityBox) data
 *
 */
public interface QBoxConstants {
    public static final int QBOX_VERSION_MG1264 = 0x0; // This is the "base dummy" version -- eg an older MG1264...
    public static final int QBOX_VERSION_CRC32  = 0x1; // This is the version with sample crc32

    /**
     * Box flag bits, each a distinct single bit from 0 to 8, tested against the header's box
     * flags.
     */
    public static final int QBOX_FLAGS_SAMPLE_DATA_PRESENT = 1 << 0;
    public static final int QBOX_FLAGS_LAST_SAMPLE = 1 << 1;
    public static final int QBOX_FLAGS_PADDING_4 = 1 << 2;
    public static final int QBOX_FLAGS_AUDIO_ONLY = 1 << 3;
    public static final int QBOX_FLAGS_VIDEO_ONLY = 1 << 4;
    public static final int QBOX_FLAGS_HEADER = 1 << 5;
    public static final int QBOX_FLAGS_INDEX = 1 << 6;
    public static final int QBOX_FLAGS_PREVIOUS_QBOX_UNRELIABLE = 1 << 7;
    public static final int QBOX_FLAGS_FOOTER = 1 << 8;

    /**
     * Sample stream type codes as reported by the header; only six of them have a label in
     * QBox.dumpSampleStreamType.
     */
    public static final int QBOX_SAMPLE_TYPE_AAC = 0x0001;
    public static final int QBOX_SAMPLE_TYPE_H264 = 0x0002;
    public static final int QBOX_SAMPLE_TYPE_PCM = 0x0003;
    public static final int QBOX_SAMPLE_TYPE_DEBUG = 0x0004;
    public static final int QBOX_SAMPLE_TYPE_H264_SLICE = 0x0005;
    public static final int QBOX_SAMPLE_TYPE_QMA = 0x0006;
    public static final int QBOX_SAMPLE_TYPE_VIN_STATS_GLOBAL = 0x0007;
    public static final int QBOX_SAMPLE_TYPE_VIN_STATS_MB = 0x0008;
    public static final int QBOX_SAMPLE_TYPE_G711 = 0x0009;
    public static final int QBOX_SAMPLE_TYPE_G728 = 0x000a;
    public static final int QBOX_SAMPLE_TYPE_MPEG4 = 0x000b;
    public static final int QBOX_SAMPLE_TYPE_JPEG = 0x000c;
    public static final int QBOX_SAMPLE_TYPE_MP2 = 0x000d;

    /**
     * Sample flag bits 0 to 8; the padding mask below covers the top byte, bits 24 to 31.
     */
    public static final int QBOX_SAMPLE_FLAGS_CONFIGURATION_INFO = 1 << 0;
    public static final int QBOX_SAMPLE_FLAGS_CTS_PRESENT = 1 << 1;
    public static final int QBOX_SAMPLE_FLAGS_SYNC_POINT = 1 << 2;
    public static final int QBOX_SAMPLE_FLAGS_DISPOSABLE = 1 << 3;
    public static final int QBOX_SAMPLE_FLAGS_MUTE = 1 << 4;
    public static final int QBOX_SAMPLE_FLAGS_BASE_CTS_INCREMENT = 1 << 5;
    public static final int QBOX_SAMPLE_FLAGS_META_INFO = 1 << 6;
    public static final int QBOX_SAMPLE_FLAGS_END_OF_SEQUENCE = 1 << 7;
    public static final int QBOX_SAMPLE_FLAGS_END_OF_STREAM = 1 << 8;
    /**
     * 0xff << 24 equals 0xff000000, which is negative as an int.
     */
    public static final int QBOX_SAMPLE_FLAGS_PADDING_MASK = 0xff << 24;

    /**
     * 90 ticks per millisecond, so a second is 90,000 ticks and an hour 324,000,000, still within
     * int range.
     */
    public static final int MPEG_TICKS_PER_MS = 90;
    public static final int MPEG_TICKS_PER_SEC = MPEG_TICKS_PER_MS * 1000;
    public static final int MPEG_TICKS_PER_MIN = MPEG_TICKS_PER_SEC * 60;
    public static final int MPEG_TICKS_PER_HOUR = MPEG_TICKS_PER_MIN * 60;

    public static final int QBOX_META_INFO_BYTES = 16;
    public static final int QBOX_SAMPLE_BYTES = 8;
    /**
     * The QBox header is 24 bytes; its first two 4-byte fields hold the box size at offset 0 and
     * the box type at offset 4.
     */
    public static final int QBOX_HEADER_BYTES = 24;
    public static final int QBOX_HEADER_BOX_SIZE_BYTES = 4;
    /**
     * Length of the checksum that follows the data when present.
     */
    public static final int QBOX_CRC32_BYTES = 4;
    public static final int QBOX_HEADER_BOX_TYPE_OFFSET = 4;
    public static final int QBOX_HEADER_BOX_TYPE_BYTES = 4;
    public static final String QBOX_HEADER_BOX_TYPE = "QBOX";

    public static final int PSS_INDEX_BYTES = 16;
    public static final int PSS_INDEX_ENTRY_FLAG_IS_SYNCPOINT = 1;

    /**
     * Indexed by NAL unit type number, so index 5 is IDR_SLICE, matching
     * QBOX_NAL_UNIT_TYPE_IDR_SLICE; null entries have no name, and the array has 20 entries, 0 to
     * 19.
     */
    public static final String[] QBOX_NAL_UNIT_TYPES = new String[]{
            null, "SLICE", "DPA", "DPB", "DPC", "IDR_SLICE",
            "SEI", "SPS", "PPS", "AUD", "END_SEQUENCE", "END_STREAM",
            "FILLER_DATA", "SPS_EXT", null, null, null, null, null, "AUXILIARY_SLICE"
    };
    public static final int QBOX_NAL_LEN_BYTES = 4;

    // Encoder specific NAL type ids, for signalling in msgs we don't have specific struct types...
    // Set 0 as invalid
    public static final int QBOX_NAL_TYPE_AAC     = 1;
    /**
     * Unrelated to the QBOX_SAMPLE_TYPE codes: H264 is 2 in both, but G711 is 4 here and 9 there.
     */
    public static final int QBOX_NAL_TYPE_H264    = 2;
    public static final int QBOX_NAL_TYPE_MPEG4   = 3;
    public static final int QBOX_NAL_TYPE_G711    = 4;
    public static final int QBOX_NAL_TYPE_JPEG    = 5;
    public static final int QBOX_NAL_TYPE_MP2     = 6;

    public static final int QBOX_NAL_UNIT_TYPE_IDR_SLICE = 5;
    //Controller and node keys
    public static final String QBOX_CONTROL_CONNECT = "CONNECT";
    public static final String QBOX_CONTROL_SESSION_ID = "SI";
}
