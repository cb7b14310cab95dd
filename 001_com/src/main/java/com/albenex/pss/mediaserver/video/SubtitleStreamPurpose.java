package com.albenex.pss.mediaserver.video;

/**
 * How subtitle frame payloads are interpreted; UNKNOWN applies when metadata gives no purpose.
 */
public enum SubtitleStreamPurpose {
    /**
     * Not specified in metadata.
     */
    UNKNOWN,
    /**
     * Expected video data is literally text to be overlaid on the video.  Multiline breaks are preserved.
     */
    SIMPLE_BURN_IN,
    /**
     * Full text overlay, plus generate a second stream of parsed GPS data.
     */
    FULL_GPS,
    /**
     * Expected video data is ASS serialized JSON leaves that need some minor whitespace cleanup.
     */
    JSON_BURN_IN,
}
