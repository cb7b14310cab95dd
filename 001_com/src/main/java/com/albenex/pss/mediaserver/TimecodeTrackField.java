/*
 * Maps each timecode track field to the placeholder tokens that form it. Single fields have one
 * token; composite fields list several in order. getValue joins them, so GPS_SPEED_MPS gives
 * "{gps_speed_mps1}{gps_mps_speed}".
 */
package com.albenex.pss.mediaserver;

import java.util.List;

public enum TimecodeTrackField {

	SERIAL("{serial}"),
	FRAME("{frame}"),
	PRE_RECORD("{pre_record}"),

	TZ_OFFSET("{tz_offset}"),
	TZ_BEST("{tz_best}"),
	TZ_OFFSET_ISO("{tz_offset_iso}"),

	RECTIME_FF("{rt_ff}"),
	RECTIME_USER("{rt_pt}"),
	HOURS_12("{h12_l}"),
	HOURS_12_UTC("{h12_u}"),
	HOURS_24("{h24_l}"),
	HOURS_24_UTC("{h24_u}"),
	MINUTES("{mm_l}"),
	MINUTES_UTC("{mm_u}"),
	SECONDS("{ss}"),
	AM("{ampm_l}"),
	AM_UTC("{ampm_u}"),
	YEARS_YY("{yy_l}"),
	YEARS_YY_UTC("{yy_u}"),
	YEARS_YYYY("{yyyy_l}"),
	YEARS_YYYY_UTC("{yyyy_u}"),
	MONTHS("{MM_l}"),
	MONTHS_UTC("{MM_u}"),
	DAYS("{dd_l}"),
	DAYS_UTC("{dd_u}"),

	// Composite fields consist of several placeholders
	GPS_LAT("{gps_lat_deg5}", "{gps_deg_fix}", "{gps_lat_dir}"),
	GPS_LON("{gps_long_deg5}", "{gps_deg_fix}", "{gps_long_dir}"),
	GPS_SPEED_MPS("{gps_speed_mps1}", "{gps_mps_speed}"),

	GPS_TRACK_DEG("{gps_track0}", "{gps_deg_track}"),

	BATTERY_LEVEL("{bat_level_pct}", "{bat_pct_level}"),

	DEVICE_NAME("{short_id}"),
	OPERATOR("{operator}"),
	;

	/**
	 * Immutable because it comes from List.of, and keeps the declared token order.
	 */
	private final List<String> values;

	TimecodeTrackField(List<String> values) {
		this.values = values;
	}

	/**
	 * List.of rejects null elements, so a null token fails at enum initialization.
	 */
	TimecodeTrackField(String... values) {
		this(List.of(values));
	}

	/**
	 * True when there is more than one token: GPS_LAT has three, SERIAL one.
	 */
	public boolean isComposite() {
		return values.size() > 1;
	}

	public List<String> getValues() {
		return values;
	}

	/**
	 * Tokens are appended with no separator.
	 */
	public String getValue() {
		StringBuilder sb = new StringBuilder();
		values.forEach(sb::append);
		return sb.toString();
	}

	/**
	 * The token count, the same number isComposite checks.
	 */
	public int size() {
		return values.size();
	}
}
