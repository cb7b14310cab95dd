package com.albenex.pss.mediaserver;

/**
 * Enumerates the type of all elements that can be part of timecode tracks.
 *
 */
public enum TimecodeTrackElementType {
	OPERATOR,
	TIME_DATE,
	FRAME_COUNTER,
	RECORDING_TIME,
	DEVICE_SERIAL,
	PRE_RECORD_FLAG,
	TEXT,
	GPS,
	DEVICE_NAME,
	BATTERY_LEVEL
}
