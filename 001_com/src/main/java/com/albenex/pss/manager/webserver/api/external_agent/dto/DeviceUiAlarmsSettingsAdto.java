/*
 * Builds a device UI's alarm settings: a battery-critical alarm, a media-low alarm, and alarms for
 * recording and prerecording. create fills all four from two enable flags, the recording alarm
 * settings and the UI layout. Values that a disabled battery or media alarm does not need stay
 * null. Equality and hashing go field by field through the nested alarm classes, so two objects
 * built from the same inputs compare equal.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.util.ObjectUtil;

import java.util.Objects;

public class DeviceUiAlarmsSettingsAdto {

	/**
	 * Repeat intervals in milliseconds: media low every 60 s, battery critical every 30 s, or
	 * every 60 s on the V200 layout.
	 */
	private static final int MEDIA_ALARM_INTERVAL_MS = 60_000;
	private static final int BATTERY_ALARM_INTERVAL_MS = 30_000;
	private static final int BATTERY_ALARM_V200_INTERVAL_MS = 60_000;

	/**
	 * Both fields are boxed so an unset value can stay null; equals requires the exact same class,
	 * so a BaseAlarm never equals a BatteryCriticalAlarm.
	 */
	public static class BaseAlarm {
		public Boolean enabled;
		public Integer intervalMs;

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			final BaseAlarm that = (BaseAlarm)o;
			return ObjectUtil.areEqual(enabled, that.enabled) && ObjectUtil.areEqual(intervalMs, that.intervalMs);
		}

		@Override
		public int hashCode() {
			return Objects.hash(enabled, intervalMs);
		}
	}

	/**
	 * Adds a percentage band to the base alarm; equals also checks the base fields through
	 * super.equals, and hashCode folds in the base hash.
	 */
	public static class BatteryCriticalAlarm extends BaseAlarm {

		private Integer upperThresholdPct;
		private Integer lowerThresholdPct;

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			if (!super.equals(o)) {
				return false;
			}
			final BatteryCriticalAlarm that = (BatteryCriticalAlarm)o;
			return ObjectUtil.areEqual(upperThresholdPct, that.upperThresholdPct) && ObjectUtil.areEqual(lowerThresholdPct, that.lowerThresholdPct);
		}

		@Override
		public int hashCode() {
			return Objects.hash(super.hashCode(), upperThresholdPct, lowerThresholdPct);
		}
	}

	private BatteryCriticalAlarm batteryCritical;
	private BaseAlarm mediaLow;
	private BaseAlarm recording;
	private BaseAlarm prerecording;

	public static DeviceUiAlarmsSettingsAdto create(
			final boolean batteryCriticalEnabled,
			final boolean mediaLowEnabled,
			final RecordingAlarmSettings recordingAlarmSettings,
			final DeviceUiLayout deviceUiLayout
	) {
		final DeviceUiAlarmsSettingsAdto alarms = new DeviceUiAlarmsSettingsAdto();

		alarms.batteryCritical = new BatteryCriticalAlarm();
		alarms.batteryCritical.enabled = batteryCriticalEnabled;
		// Thresholds and interval are set only when the alarm is enabled; a disabled alarm carries
		// just enabled=false.
		if (batteryCriticalEnabled) {
			alarms.batteryCritical.upperThresholdPct = 5;
			alarms.batteryCritical.lowerThresholdPct = 0;
			// The V200 layout repeats the battery alarm half as often, 60 000 ms instead of 30 000
			// ms.
			if (DeviceUiLayout.V200 == deviceUiLayout) {
				alarms.batteryCritical.intervalMs = BATTERY_ALARM_V200_INTERVAL_MS;
			}
			else {
				alarms.batteryCritical.intervalMs = BATTERY_ALARM_INTERVAL_MS;
			}
		}

		alarms.mediaLow = new BaseAlarm();
		alarms.mediaLow.enabled = mediaLowEnabled;
		if (mediaLowEnabled) {
			alarms.mediaLow.intervalMs = MEDIA_ALARM_INTERVAL_MS;
		}

		alarms.recording = new BaseAlarm();
		// recordingAlarmSettings is dereferenced directly, so it must not be null; a mode's alarm
		// counts as enabled when beeps or haptic feedback is on.
		final RecordingAlarmSettings.RecordingAlarmSetting recordingSettings = recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.RECORD);
		alarms.recording.enabled = recordingSettings.isBeepsEnabled() || recordingSettings.isHapticFeedbackEnabled();
		// Seconds become milliseconds in int arithmetic, e.g. 15 s gives 15 000 ms; the interval
		// is set even when the alarm is disabled.
		alarms.recording.intervalMs = recordingSettings.getAlarmIntervalSeconds() * 1000;

		alarms.prerecording = new BaseAlarm();
		final RecordingAlarmSettings.RecordingAlarmSetting prerecordingSettings = recordingAlarmSettings.getModeSettings(RecordingAlarmSettings.RecordMode.PRERECORD);
		alarms.prerecording.enabled = prerecordingSettings.isBeepsEnabled() || prerecordingSettings.isHapticFeedbackEnabled();
		alarms.prerecording.intervalMs = prerecordingSettings.getAlarmIntervalSeconds() * 1000;

		return alarms;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final DeviceUiAlarmsSettingsAdto that = (DeviceUiAlarmsSettingsAdto)o;
		// prerecording is compared here and hashed below, so instances differing only in
		// prerecording are not equal.
		return ObjectUtil.areEqual(batteryCritical, that.batteryCritical) && ObjectUtil.areEqual(mediaLow, that.mediaLow)
				&& ObjectUtil.areEqual(recording, that.recording) && ObjectUtil.areEqual(prerecording, that.prerecording);
	}

	@Override
	public int hashCode() {
		return Objects.hash(batteryCritical, mediaLow, recording, prerecording);
	}
}
