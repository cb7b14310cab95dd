/*
 * Read-only view of a UI profile configuration, as a root interface with nested interfaces for
 * each group of settings. Callers reach every setting through getters, so any source that
 * implements these methods can supply a profile. Boolean getters return primitives, while
 * brightness, bookmark timeout and gesture durations are typed Integer, which lets an
 * implementation report them as absent with null.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.UiStorageSizeClass;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

public interface UiProfileConfig {
    UiStorageSizeClass storageClass();
    ProfileProperties properties();
    List<Gesture> gestures();
    DeviceUiLayout layout();

    // Raw JSON of the profile overrides
    JsonElement overrides();

    interface LedProperties {
        boolean enabled();
        /**
         * Declared as Integer rather than int, so implementations may return null for an unset
         * brightness.
         */
        Integer brightness();
    }

    interface AudioProperties {
        boolean enabled();
    }

    interface HapticFeedbackProperties {
        boolean enabled();
    }

    interface XSeriesCameraProperties {
        boolean ledsEnabled();
        boolean hapticFeedbackEnabled();
    }

    interface ModeOutputProperties {
        boolean enabled();
        LedProperties leds();
        AudioProperties audio();
        HapticFeedbackProperties hapticFeedback();
        XSeriesCameraProperties xCamera();
    }

    interface AlarmSettings {
        boolean enabled();
        AudioProperties audio();
        HapticFeedbackProperties hapticFeedback();
        /**
         * Primitive int, so unlike the Integer getters elsewhere it cannot signal an absent value.
         */
        int alarmIntervalSeconds();
    }

    interface ProximitySecuritySettings {
        boolean enabled();
        AlarmSettings alarm();
    }

    interface BleProperties {
        boolean holsterAwareEnabled();
        boolean parEnabled();
    }

    interface BookmarkingProperties {
        boolean postRecordingEnabled();
        Integer postRecordingTimeoutSeconds();
    }

    interface WifiProperties {
        boolean disabled();
    }

    interface UsbPeripheralProperties {
        boolean enabled();
    }

    interface GestureProperties {
        Integer holdDurationMs();
        Integer doubleClickDurationMs();
    }

    interface ProfileProperties {
        ModeOutputProperties normalMode();
        ModeOutputProperties hushMode();
        BleProperties ble();
        BookmarkingProperties bookmarks();
        ProximitySecuritySettings proximitySecurity();
        WifiProperties wifi();
        boolean standbyBlinkEnabled();
        boolean disableHushModeOnRecordingStart();
        boolean audioInitiallyMuted();

        /**
         * Nested maps keyed by strings at three levels, each leaf being a LedPattern; the whole
         * map may be null when an implementation has no customized patterns.
         */
        Map<String, Map<String, Map<String, LedPattern>>> customizedLedPatterns();

        /**
         * Six separate alarm configurations share the AlarmSettings shape, each with its own
         * audio, haptic and interval values.
         */
        AlarmSettings mediaLowAlarmSettings();
        AlarmSettings batteryLowAlarmSettings();
        AlarmSettings batteryCriticalAlarmSettings();
        AlarmSettings recordAlarmSettings();
        AlarmSettings prerecordAlarmSettings();
        AlarmSettings muteAlarmSettings();

        UsbPeripheralProperties usbPeripherals();

        GestureProperties gestureProperties();
    }
}
