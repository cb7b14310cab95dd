/*
 * Contract for turning a timecode track field into its metadata element type.
 */
package com.albenex.pss.mediaserver.timecode;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.TimecodeTrackField;

public interface TimecodeTrackElementMapper {
	TimecodeTrackElementType map(TimecodeTrackField src);
}
