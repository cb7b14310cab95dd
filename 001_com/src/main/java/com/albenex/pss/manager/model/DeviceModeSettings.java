/*
 * Holds per-mode feedback switches (LEDs, beeps, haptics and their x-series variants) for the
 * NORMAL and HUSH device modes. A lookup for a mode with no stored entry falls back to built-in
 * defaults instead of failing. sanitize rebuilds an instance with one entry per mode, in NORMAL
 * then HUSH order, so stored data that is missing a mode or holds duplicates becomes complete.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceModeSettings implements Serializable {
    private static final long serialVersionUID = -4330561411115103370L;

    public enum DeviceModeType { NORMAL, HUSH }

    /**
     * Has no setters. The protected no-argument constructor leaves type null and all flags false,
     * and equals compares the type and all five flags.
     */
    public static class DeviceModeSetting {
        DeviceModeType type;
        boolean ledsEnabled;
        boolean beepsEnabled;
        boolean hapticFeedbackEnabled;
        boolean xSeriesLedsEnabled;
        boolean xSeriesHapticFeedbackEnabled;

        protected DeviceModeSetting() {
        }

        public DeviceModeSetting(DeviceModeType type, boolean ledsEnabled, boolean beepsEnabled, boolean hapticFeedbackEnabled, boolean xSeriesLedsEnabled,
                                 boolean xSeriesHapticFeedbackEnabled) {
            this.type = type;
            this.ledsEnabled = ledsEnabled;
            this.beepsEnabled = beepsEnabled;
            this.hapticFeedbackEnabled = hapticFeedbackEnabled;
            this.xSeriesLedsEnabled = xSeriesLedsEnabled;
            this.xSeriesHapticFeedbackEnabled = xSeriesHapticFeedbackEnabled;
        }

        public DeviceModeType getType() {
            return type;
        }

        public boolean isLedsEnabled() {
            return ledsEnabled;
        }

        public boolean isBeepsEnabled() {
            return beepsEnabled;
        }

        public boolean isHapticFeedbackEnabled() {
            return hapticFeedbackEnabled;
        }

        public boolean isXSeriesLedsEnabled() {
            return xSeriesLedsEnabled;
        }

        public boolean isXSeriesHapticFeedbackEnabled() {
            return xSeriesHapticFeedbackEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceModeSetting that = (DeviceModeSetting) o;
            return type == that.type &&
                    ledsEnabled == that.ledsEnabled &&
                    beepsEnabled == that.beepsEnabled &&
                    hapticFeedbackEnabled == that.hapticFeedbackEnabled &&
                    xSeriesLedsEnabled == that.xSeriesLedsEnabled &&
                    xSeriesHapticFeedbackEnabled == that.xSeriesHapticFeedbackEnabled;
        }
    }

    /**
     * This list may lack a mode or hold more than one entry for the same mode; getModeSettings
     * uses the first match.
     */
    private List<DeviceModeSetting> deviceSettings = new ArrayList<>();

    public DeviceModeSettings() {
    }

    public static DeviceModeSettings getDefaultDeviceModeSettings() {
        return sanitize(null);
    }

    /**
     * null is treated as an empty instance, so the result is all defaults. The output always has
     * exactly two entries, NORMAL then HUSH, and these are the same objects held in src, not
     * copies. Example: a src holding only a HUSH entry with LEDs on yields the default NORMAL
     * entry plus that HUSH entry.
     */
    public static DeviceModeSettings sanitize(DeviceModeSettings src) {
        if (src == null) {
            src = new DeviceModeSettings();
        }

        final DeviceModeSettings settings = new DeviceModeSettings();

        settings.deviceSettings.add(src.getModeSettings(DeviceModeType.NORMAL));
        settings.deviceSettings.add(src.getModeSettings(DeviceModeType.HUSH));

        return settings;
    }

    public DeviceModeSetting getModeSettings(DeviceModeType type) {
        return deviceSettings.stream()
                .filter(deviceModeSetting -> deviceModeSetting.getType() == type)
                .findFirst()
                .orElseGet(() -> getDefaultDeviceModeSetting(type));
    }

    /**
     * HUSH turns LEDs, beeps and x-series LEDs off but keeps both haptic switches on. NORMAL, and
     * any other value through the default branch, turns everything on.
     */
    public static DeviceModeSetting getDefaultDeviceModeSetting(DeviceModeType type) {
        switch (type) {
            case HUSH:
                return new DeviceModeSetting(type, false, false, true, false, true);
            case NORMAL:
            default:
                return new DeviceModeSetting(type, true, true, true, true, true);

        }
    }

    /**
     * The stored lists are compared directly, so a missing mode is not treated as holding that
     * mode's defaults. Sanitizing both objects first gives each side explicit NORMAL and HUSH
     * entries.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceModeSettings that = (DeviceModeSettings) o;
        return ObjectUtil.areEqual(deviceSettings, that.deviceSettings);
    }

}
