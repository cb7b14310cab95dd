/*
 * Holds element types to force into or out of a timecode track; hasOverrides is true when either
 * set is non-null and non-empty.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;

import java.util.EnumSet;

public record ExportTimecodeTrackElementsOverride(EnumSet<TimecodeTrackElementType> elementsToInclude, EnumSet<TimecodeTrackElementType> elementsToExclude) {

	public boolean hasOverrides() {
		return (
			(elementsToInclude != null && !elementsToInclude.isEmpty())
			|| (elementsToExclude!= null && !elementsToExclude.isEmpty())
		);
	}
}
