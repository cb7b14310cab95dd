/*
 * Holds a timecode track's format and field-offset settings; a null format is rejected at
 * construction.
 */
package com.albenex.pss.mediaserver;

public record TimecodeTrackInfo(String format, boolean containsFieldOffsets, int fieldOffsetsGolombM) {
	public TimecodeTrackInfo {
		if (format == null) throw new IllegalArgumentException("Undefined 'format' in TimecodeTrackInfo");
	}
}
