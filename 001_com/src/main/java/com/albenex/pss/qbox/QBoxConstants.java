package com.albenex.pss.qbox;

public interface QBoxConstants {
	int QBOX_VERSION_MG1264                 = 0;
	int QBOX_VERSION_CRC32                  = 1;      // Supports CRC32 checksum

	int QBOX_FLAGS_SAMPLE_DATA_PRESENT      = 0x0001; // This qbox contains sample data
	int QBOX_FLAGS_LAST_SAMPLE              = 0x0002; // Just used at startup time to indicate new file. Should never be persisted. @see QBOX_SAMPLE_TYPE_XXX
	int QBOX_FLAGS_PADDING_4                = 0x0004; // Padding added for 4-byte alignment. (Non continuous).
	int QBOX_FLAGS_AUDIO_ONLY               = 0x0008; // Used in debuging when encoding audio in H264 streams.
	int QBOX_FLAGS_VIDEO_ONLY               = 0x0010; // Allow writer/encoder to strip out audio tracks.
	int QBOX_FLAGS_HEADER                   = 0x0020; // Data is a Header
	int QBOX_FLAGS_INDEX                    = 0x0040; // Data is an Index (typically posted at end of file)
	int QBOX_FLAGS_PREVIOUS_QBOX_UNRELIABLE = 0x0080; // The previous QBox might contain corrupt data. Posted at interval.
	int QBOX_FLAGS_FOOTER                   = 0x0100; // Data is a Footer
	int QBOX_FLAGS_EVENTS_PRESENT_IN_STREAM = 0x0200; // Events are also interleaved at stream level
	int QBOX_FLAGS_PRE_RECORD               = 0x0400; // This is qbox data relevant to the pre-record segment
	int QBOX_FLAGS_FRAGMENT_INDEX           = 0x0800; // Data is an index on the current fragment

	/**
	 * The byte cast has no effect for values up to 127; the type is read as an unsigned short in
	 * the header.
	 */
	int QBOX_SAMPLE_TYPE_AAC                = (byte)1;
	int QBOX_SAMPLE_TYPE_H264               = (byte)2;
	int QBOX_SAMPLE_TYPE_PCM                = (byte)3;
	int QBOX_SAMPLE_TYPE_DEBUG              = (byte)4;
	int QBOX_SAMPLE_TYPE_H264_SLICE         = (byte)5;
	int QBOX_SAMPLE_TYPE_QMA                = (byte)6;
	int QBOX_SAMPLE_TYPE_VIN_STATS_GLOBAL   = (byte)7;
	int QBOX_SAMPLE_TYPE_VIN_STATS_MB       = (byte)8;
	int QBOX_SAMPLE_TYPE_G711               = (byte)9;
	int QBOX_SAMPLE_TYPE_G728               = (byte)10;
	int QBOX_SAMPLE_TYPE_MPEG4              = (byte)11;
	int QBOX_SAMPLE_TYPE_JPEG               = (byte)12;
	int QBOX_SAMPLE_TYPE_MP2                = (byte)13;
	int QBOX_SAMPLE_TYPE_EVENT              = (byte)14;
	int QBOX_SAMPLE_TYPE_ULAW               = (byte)15;
	int QBOX_SAMPLE_TYPE_GPS                = (byte)16; // Pre-burned GPS data stored in stream
	int QBOX_SAMPLE_TYPE_BURN               = (byte)17; // Pre-burned GPS/Annotation/Timestamp/DateStamp data stored in burn stream
	int QBOX_SAMPLE_TYPE_JSON               = (byte)18; // JSON object stored in a data stream
	int QBOX_SAMPLE_TYPE_H265               = (byte)19;

	// Sample Flags.
	int QBOX_SAMPLE_FLAGS_CONFIGURATION_INFO     = 0x00000001; // Sample has codec configuration information.  @see QBoxCodecConfiguration
	int QBOX_SAMPLE_FLAGS_CTS_PRESENT            = 0x00000002; // Sample Composition Time Stamp (CTS) is present.
	int QBOX_SAMPLE_FLAGS_SYNC_POINT             = 0x00000004; // This is considered a sync point for fast seeking.
	int QBOX_SAMPLE_FLAGS_DISPOSABLE             = 0x00000008; // This sample data is not essential. Playback can continue even if this sample is missing
	int QBOX_SAMPLE_FLAGS_MUTE                   = 0x00000010; // Sample recorded when audio was muted.
	int QBOX_SAMPLE_FLAGS_BASE_CTS_INCREMENT     = 0x00000020; // This sample frame's time duration matches that of previous frames
	int QBOX_SAMPLE_FLAGS_META_INFO              = 0x00000040; // This sample has meta data
	int QBOX_SAMPLE_FLAGS_END_OF_SEQUENCE        = 0x00000080; // If set on H264 frame then this frame is the last frame in a sequence
	int QBOX_SAMPLE_FLAGS_END_OF_STREAM          = 0x00000100; // If set on H264 frame then this frame is the last frame in the stream
	// 8 bits reserved for internal padding etc.
	int QBOX_SAMPLE_FLAGS_PADDING_MASK           = 0xFF000000;

	/**
	 * MPEG timestamps count at 90 kHz, so 1 ms is 90 ticks; every duration below is derived from
	 * this value.
	 */
	int MPEG_TICKS_PER_MS = 90;
	int MPEG_TICKS_PER_SEC = MPEG_TICKS_PER_MS * 1000;
	int MPEG_TICKS_PER_MIN = MPEG_TICKS_PER_SEC * 60;
	/**
	 * 90 * 1000 * 60 * 60 = 324,000,000 ticks per hour, which still fits in an int (about 6.6
	 * hours would overflow).
	 */
	int MPEG_TICKS_PER_HOUR = MPEG_TICKS_PER_MIN * 60;

	// 4+4+8
	int QBOX_META_INFO_BYTES = 16;
	int QBOX_SAMPLE_BYTES = 8;
	/**
	 * Fixed header length: size(4) + type(4) + box flags(4) + stream type(2) + stream id(2) +
	 * sample flags(4) + CTS(4) = 24 bytes.
	 */
	int QBOX_HEADER_BYTES = 24;
	int QBOX_HEADER_BOX_SIZE_BYTES = 4;
	int QBOX_CRC32_BYTES = 4;
	/**
	 * The 4-byte type tag follows the 4-byte size, so a tag found at offset i means the box starts
	 * at i - 4.
	 */
	int QBOX_HEADER_BOX_TYPE_OFFSET = 4;
	int QBOX_HEADER_BOX_TYPE_BYTES = 4;
	/**
	 * Compared case-insensitively when parsing, so the lowercase "qbox" written by QBoxHeader also
	 * matches.
	 */
	String QBOX_HEADER_BOX_TYPE = "QBOX";

	int PSS_INDEX_BYTES = 16;
	int PSS_INDEX_ENTRY_FLAG_IS_SYNCPOINT = 0x01;

	// For sanity checking
	int MAX_VALID_QBOX_SIZE = 2_000_000;

    /**
     * Indexed by NAL unit type; null entries have no name, and types above 19 fall outside the
     * array.
     */
    String[] QBOX_NAL_UNIT_TYPES = new String[] { null,                 /* Index 0 */ 
    											  "SLICE",              /* Index 1 */
    											  "DPA",                /* 2 */
    											  "DPB",                /* 3 */
    											  "DPC",                /* 4 */
    										      "IDR_SLICE",          /* 5 */
    										      "SEI",                /* 6 */
    										      "SPS",                /* 7 */
    										      "PPS",                /* 8 */
    										      "AUD",                /* 9 */
    										       "END_SEQUENCE",      /* 10 */
    										       "END_STREAM",        /* 11 */
    										       "FILLER_DATA",       /* 12 */
    										       "SPS_EXT",           /* 13 */
    										       null,                /* 14-18 */
    										       null,
    										       null,
    										       null,
    										       null,
    										       "AUXILIARY_SLICE",   /* 19 */
    											 };     
	int QBOX_NAL_LEN_BYTES = 4;

	int QBOX_NAL_TYPE_AAC     = 1;
	int QBOX_NAL_TYPE_H264    = 2;
	int QBOX_NAL_TYPE_MPEG4   = 3;
	int QBOX_NAL_TYPE_G711    = 4;
	int QBOX_NAL_TYPE_JPEG    = 5;
	int QBOX_NAL_TYPE_MP2     = 6;
	int QBOX_NAL_TYPE_H265    = 7;

	/**
	 * Must stay equal to the index of "IDR_SLICE" in QBOX_NAL_UNIT_TYPES.
	 */
	int QBOX_NAL_UNIT_TYPE_IDR_SLICE = 5;

	String QBOX_CONTROL_CONNECT = "CONNECT";
	String QBOX_CONTROL_SESSION_ID = "SI";
}
