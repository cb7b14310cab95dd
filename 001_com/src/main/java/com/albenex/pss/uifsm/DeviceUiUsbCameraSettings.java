/*
 * Holds on/off flags for the camera's haptic buzz and LEDs. They are derived from a Profile's
 * normal and hush modes, or come from getDefaults, where every flag is true. equals compares the
 * five flags pairwise and treats two nulls as equal.
 */
package com.albenex.pss.uifsm;

import java.util.Objects;

public class DeviceUiUsbCameraSettings {
    public Boolean buzzOnPower;
    public Boolean buzzOnButton;
    public Boolean buzzOnStartStopStreaming;
    public Boolean ledOnWhenStreaming;
    public Boolean ledEnabledInHushMode;

    protected DeviceUiUsbCameraSettings() {
    }

    public DeviceUiUsbCameraSettings(Profile profile) {
        // Each buzz flag is true when haptic feedback is on in either mode. For example, normal
        // false and hush true makes all three buzz flags true.
        this.buzzOnButton = profile.normalMode.xCamera.hapticFeedbackEnabled
                || profile.hushMode.xCamera.hapticFeedbackEnabled;
        this.buzzOnPower = profile.normalMode.xCamera.hapticFeedbackEnabled
                || profile.hushMode.xCamera.hapticFeedbackEnabled;
        this.buzzOnStartStopStreaming = profile.normalMode.xCamera.hapticFeedbackEnabled
                || profile.hushMode.xCamera.hapticFeedbackEnabled;
        // Unlike the buzz flags, the two LED flags are taken separately: one from normal mode and
        // one from hush mode.
        this.ledOnWhenStreaming = profile.normalMode.xCamera.ledsEnabled;
        this.ledEnabledInHushMode = profile.hushMode.xCamera.ledsEnabled;
    }

    public static DeviceUiUsbCameraSettings getDefaults() {
        DeviceUiUsbCameraSettings c = new DeviceUiUsbCameraSettings();

        c.buzzOnPower = true;
        c.buzzOnButton = true;
        c.buzzOnStartStopStreaming = true;
        c.ledOnWhenStreaming = true;
        c.ledEnabledInHushMode = true;

        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Because getClass is compared, a subclass instance never equals this class.
        if (o == null || getClass() != o.getClass())
            return false;
        DeviceUiUsbCameraSettings that = (DeviceUiUsbCameraSettings) o;
        return
                Objects.equals(buzzOnPower, that.buzzOnPower) &&
                        Objects.equals(buzzOnButton, that.buzzOnButton) &&
                        Objects.equals(buzzOnStartStopStreaming, that.buzzOnStartStopStreaming) &&
                        Objects.equals(ledOnWhenStreaming, that.ledOnWhenStreaming) &&
                        Objects.equals(ledEnabledInHushMode, that.ledEnabledInHushMode);
    }
}
