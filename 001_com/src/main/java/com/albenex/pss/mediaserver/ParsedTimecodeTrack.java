package com.albenex.pss.mediaserver;

/**
 * Record components hold the array references, so the field and separator contents can still be
 * changed.
 */
public record ParsedTimecodeTrack(TimecodeTrackInfo info, TimecodeTrackField[] fields, String[] separators) {
}
