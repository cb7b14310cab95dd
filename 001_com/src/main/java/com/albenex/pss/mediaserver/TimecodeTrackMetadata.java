/*
 * Holds the element types found in a timecode track, in the order they were built.
 */
package com.albenex.pss.mediaserver;

public record TimecodeTrackMetadata(TimecodeTrackElementType[] elements) {
}
