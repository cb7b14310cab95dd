package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.dto.DeviceLedPattern;

import java.io.Serializable;
import java.util.Objects;

/**
 * The LED patterns a device profile gives a camera for recording, pre-recording and the standby
 * notification, used only when customising is enabled. Stored with the profile as JSON.
 */
public class DeviceLedPatternSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The three patterns are kept even when customising is off, and they still take part in equals
	 * and hashCode.
	 */
	public boolean customiseLedPatternEnabled;
	public DeviceLedPattern recordLedPattern;
	public DeviceLedPattern prerecordLedPattern;
	public DeviceLedPattern standbyNotificationLedPattern;

	/**
	 * Not customised, with the patterns a camera uses when not customised.
	 */
	public static DeviceLedPatternSettings getDefault() {
		// A new object on each call, so a caller may change its public fields without touching
		// anyone else's copy.
		DeviceLedPatternSettings s = new DeviceLedPatternSettings();
		s.customiseLedPatternEnabled = false;
		s.recordLedPattern = DeviceLedPattern.SOLID_RED;
		s.prerecordLedPattern = DeviceLedPattern.BLINKING_RED_TOP_ONLY;
		s.standbyNotificationLedPattern = DeviceLedPattern.GREEN_PING_TOP_ONLY;
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DeviceLedPatternSettings other = (DeviceLedPatternSettings) o;
		// Patterns are compared with ==. Two settings that differ only in their patterns are
		// unequal even when customising is off.
		return customiseLedPatternEnabled == other.customiseLedPatternEnabled && recordLedPattern == other.recordLedPattern
				&& prerecordLedPattern == other.prerecordLedPattern
				&& standbyNotificationLedPattern == other.standbyNotificationLedPattern;
	}

	@Override
	public int hashCode() {
		return Objects.hash(customiseLedPatternEnabled, recordLedPattern, prerecordLedPattern, standbyNotificationLedPattern);
	}
}
