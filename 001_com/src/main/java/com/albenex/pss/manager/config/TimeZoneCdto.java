/*
 * Pairs a time zone name with the source that set it.
 */
package com.albenex.pss.manager.config;

public class TimeZoneCdto {

	public enum TimeZoneSource {

		UNASSIGNED,
		SYSTEM,
		DOCK_CONTROLLER,
		DEVICE_PROFILE;

		/**
		 * True only for SYSTEM and DOCK_CONTROLLER; UNASSIGNED and DEVICE_PROFILE return false.
		 */
		public boolean shouldAutoUpdateTimezone() {
			return this == SYSTEM || this == DOCK_CONTROLLER;
		}

	}

	public final TimeZoneSource source;
	public final String name;

	public TimeZoneCdto(TimeZoneSource source, String name) {
		this.source = source;
		this.name = name;
	}

	/**
	 * Every source except UNASSIGNED, DEVICE_PROFILE included, asks for the zone to be stored.
	 */
	public boolean shouldStoreTimezoneInDevice() {
		return source != TimeZoneSource.UNASSIGNED;
	}

	/**
	 * The name is null in the unassigned case, so callers must not rely on it.
	 */
	public static  TimeZoneCdto makeUnassigned() {
		return new TimeZoneCdto(TimeZoneSource.UNASSIGNED, null);
	}

}
