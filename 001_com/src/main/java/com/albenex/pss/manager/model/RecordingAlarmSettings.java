/*
 * Keeps alarm options for each record mode (beeps, haptic feedback and alarm interval in seconds)
 * and normalizes them so the stored list holds one entry for each of the three modes. sanitize
 * rebuilds the list by looking up each mode with getModeSettings, which returns the first stored
 * entry for that mode or a default one. getDefaultRecordingAlarmSettings is sanitize applied to
 * null. The whole object can be written out as JSON with Gson.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.ObjectUtil;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordingAlarmSettings implements Serializable {
    private static final long serialVersionUID = -3870280220641148077L;

    public static enum RecordMode {
        PRERECORD, RECORD, MUTED
    };

    /**
     * Holds one mode's options. The protected no-argument constructor leaves the mode null, both
     * flags false and the interval zero.
     */
    public static class RecordingAlarmSetting {
        private RecordMode recordMode;
        private boolean beepsEnabled;
        private boolean hapticFeedbackEnabled;
        private int alarmIntervalSeconds;

        protected RecordingAlarmSetting() {
        }

        public RecordingAlarmSetting(RecordMode mode, boolean beepsEnabled, boolean hapticFeedbackEnabled, int alarmIntervalSeconds) {
            this.setMode(mode);
            this.setBeepsEnabled(beepsEnabled);
            this.setHapticFeedbackEnabled(hapticFeedbackEnabled);
            this.setAlarmIntervalSeconds(alarmIntervalSeconds);
        }

        public int getAlarmIntervalSeconds() {
            return this.alarmIntervalSeconds;
        }

        public void setAlarmIntervalSeconds(int alarmintervalSeconds) {
            this.alarmIntervalSeconds = alarmintervalSeconds;
        }

        public boolean isHapticFeedbackEnabled() {
            return this.hapticFeedbackEnabled;
        }

        public void setHapticFeedbackEnabled(boolean hapticFeedbackEnabled) {
            this.hapticFeedbackEnabled = hapticFeedbackEnabled;
        }

        public boolean isBeepsEnabled() {
            return this.beepsEnabled;
        }

        public void setBeepsEnabled(boolean beepsEnabled) {
            this.beepsEnabled = beepsEnabled;
        }

        public RecordMode getRecordMode() {
            return this.recordMode;
        }

        public void setMode(RecordMode recordMode) {
            this.recordMode = recordMode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            RecordingAlarmSetting that = (RecordingAlarmSetting) o;

            return this.recordMode == that.recordMode && this.alarmIntervalSeconds == that.alarmIntervalSeconds && this.beepsEnabled == that.beepsEnabled
                    && this.hapticFeedbackEnabled == that.hapticFeedbackEnabled;
        }

    }

    /**
     * Starts empty, so a new instance answers every getModeSettings call with defaults until
     * entries are added.
     */
    private List<RecordingAlarmSetting> recordingAlarmSettings = new ArrayList<>();

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static RecordingAlarmSettings getDefaultRecordingAlarmSettings() {
        return RecordingAlarmSettings.sanitize(null);
    }

    /**
     * Always returns a new object whose list holds exactly three entries, in the order RECORD,
     * PRERECORD, MUTED. A null source is treated as an empty one and gives three defaults. If the
     * source holds two RECORD entries, only the first is kept. Entries taken from the source are
     * the same objects, not copies, so changing one changes both holders.
     */
    public static RecordingAlarmSettings sanitize(RecordingAlarmSettings src) {
        if (src == null) {
            src = new RecordingAlarmSettings();
        }

        RecordingAlarmSettings settings = new RecordingAlarmSettings();

        settings.recordingAlarmSettings.add(src.getModeSettings(RecordMode.RECORD));
        settings.recordingAlarmSettings.add(src.getModeSettings(RecordMode.PRERECORD));
        settings.recordingAlarmSettings.add(src.getModeSettings(RecordMode.MUTED));

        return settings;

    }

    /**
     * Searches the list in order. When no entry has the mode, including when the list is empty, a
     * new default entry is built and returned but not added to the list.
     */
    public RecordingAlarmSetting getModeSettings(RecordMode recordMode) {
        return this.recordingAlarmSettings.stream()
                .filter(recordingAlarmSetting -> recordingAlarmSetting.getRecordMode() == recordMode)
                .findFirst()
                .orElseGet(() -> getDefaultModeSetting(recordMode));
    }

    public static RecordingAlarmSetting getDefaultModeSetting(RecordMode recordMode) {
        // Every mode gets the same defaults: beeps off, haptic feedback off and a 60-second alarm
        // interval.
        return new RecordingAlarmSetting(recordMode, false, false, 60);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        RecordingAlarmSettings that = (RecordingAlarmSettings) o;

        return ObjectUtil.areEqual(this.recordingAlarmSettings, that.recordingAlarmSettings);
    }

}
