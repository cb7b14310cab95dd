/*
 * Maps each timecode track field to the element type it belongs to, using a static lookup table
 * filled once when the class loads. Several fields share one type: many fields collapse into
 * TIME_DATE, GPS or RECORDING_TIME. Any field absent from the table maps to null instead of
 * raising an error.
 */
package com.albenex.pss.mediaserver.timecode;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.TimecodeTrackField;

import java.util.EnumMap;

/**
 * Deterministic mapping of metadata track field (timecode) to metadata
 * element type. 
 */
public class TimecodeTrackElementMapperImpl implements TimecodeTrackElementMapper {
	/**
	 * EnumMap keyed by the field enum. It is written only in the static block below, so later map
	 * calls only read it.
	 */
	private static final EnumMap<TimecodeTrackField, TimecodeTrackElementType> map = new EnumMap<>(TimecodeTrackField.class);
	
	static {
		map.put(TimecodeTrackField.SERIAL, TimecodeTrackElementType.DEVICE_SERIAL);
		map.put(TimecodeTrackField.FRAME, TimecodeTrackElementType.FRAME_COUNTER);
		
		// Information about the recording itself
		map.put(TimecodeTrackField.PRE_RECORD, TimecodeTrackElementType.PRE_RECORD_FLAG);
		// Both recording-time sources become the same element type, so the type alone cannot tell
		// which of the two supplied it.
		map.put(TimecodeTrackField.RECTIME_FF, TimecodeTrackElementType.RECORDING_TIME);
		map.put(TimecodeTrackField.RECTIME_USER, TimecodeTrackElementType.RECORDING_TIME);
		
		// Time/date/timezone components
		map.put(TimecodeTrackField.TZ_OFFSET, TimecodeTrackElementType.TIME_DATE);
		// All clock, calendar and timezone parts share TIME_DATE, in both local and UTC forms. For
		// example, HOURS_24_UTC and DAYS give the same result.
		map.put(TimecodeTrackField.TZ_OFFSET_ISO, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.TZ_BEST, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.HOURS_12, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.HOURS_12_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.HOURS_24, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.HOURS_24_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.MINUTES, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.MINUTES_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.SECONDS, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.AM, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.AM_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.YEARS_YY, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.YEARS_YY_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.YEARS_YYYY, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.YEARS_YYYY_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.MONTHS, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.MONTHS_UTC, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.DAYS, TimecodeTrackElementType.TIME_DATE);
		map.put(TimecodeTrackField.DAYS_UTC, TimecodeTrackElementType.TIME_DATE);
		
		// GPS
		map.put(TimecodeTrackField.GPS_LAT, TimecodeTrackElementType.GPS);
		// Like GPS_LAT, the longitude, speed and heading fields all map to GPS.
		map.put(TimecodeTrackField.GPS_LON, TimecodeTrackElementType.GPS);
		map.put(TimecodeTrackField.GPS_SPEED_MPS, TimecodeTrackElementType.GPS);
		map.put(TimecodeTrackField.GPS_TRACK_DEG, TimecodeTrackElementType.GPS);
		
		// Misc other info
		map.put(TimecodeTrackField.BATTERY_LEVEL, TimecodeTrackElementType.BATTERY_LEVEL);
		map.put(TimecodeTrackField.DEVICE_NAME, TimecodeTrackElementType.DEVICE_NAME);
		map.put(TimecodeTrackField.OPERATOR, TimecodeTrackElementType.OPERATOR);
	}
	
	@Override
	public TimecodeTrackElementType map(TimecodeTrackField src) {
		// A field with no entry yields null, and so does a null argument, since
		// EnumMap.containsKey(null) is false. For example, any TimecodeTrackField constant not put
		// above returns null.
		return map.containsKey(src) ? map.get(src) : null;
	}
	
}
