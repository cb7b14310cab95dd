/*
 * Holds the millisecond timeouts used by the device UI. Values come either from a Profile or from
 * fixed defaults in getDefaults. Instances are compared field by field.
 */
package com.albenex.pss.uifsm;

import java.util.Objects;

public class DeviceUiTimeouts {
    public Integer batteryCritical;
    public Integer factoryReset;
    public Integer inactivity;
    public Integer unassigned;

    public Integer postRecordingBookmark;
    public Integer recordAlarmInterval;
    public Integer prerecordAlarmInterval;
    public Integer gpsFix;

    public Integer backlight;

    protected DeviceUiTimeouts() {
    }

    public DeviceUiTimeouts(Profile profile) {
        // These four timeouts are fixed and match getDefaults. Only the three profile-driven
        // fields can differ between the two sources.
        this.batteryCritical = 5000;
        this.factoryReset = 30000;
        this.inactivity = 10000;
        this.unassigned = 30000;

        // Profile intervals are in seconds, and multiplying by 1000 gives milliseconds. For
        // example, 45 seconds becomes 45000.
        this.postRecordingBookmark = profile.bookmarking.postRecordingBookmarksTimeoutSeconds * 1000;
        this.recordAlarmInterval = profile.recordAlarmSettings.alarmIntervalSeconds * 1000;
        this.prerecordAlarmInterval = profile.prerecordAlarmSettings.alarmIntervalSeconds * 1000;
    }

    public static DeviceUiTimeouts getDefaults() {
        DeviceUiTimeouts t = new DeviceUiTimeouts();

        t.batteryCritical = 5000;
        t.factoryReset = 30000;
        t.inactivity = 10000;
        t.unassigned = 30000;

        t.postRecordingBookmark = 60000;
        t.recordAlarmInterval = 60000;
        t.prerecordAlarmInterval = 60000;

        return t;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass instead of using instanceof means a subclass instance is never equal
        // to this class, even when every field matches.
        if (o == null || getClass() != o.getClass())
            return false;
        DeviceUiTimeouts that = (DeviceUiTimeouts) o;
        // Objects.equals treats two null fields as equal, so fields that neither source sets still
        // compare equal.
        return
                Objects.equals(batteryCritical, that.batteryCritical) &&
                        Objects.equals(factoryReset, that.factoryReset) &&
                        Objects.equals(inactivity, that.inactivity) &&
                        Objects.equals(unassigned, that.unassigned) &&
                        Objects.equals(postRecordingBookmark, that.postRecordingBookmark) &&
                        Objects.equals(recordAlarmInterval, that.recordAlarmInterval) &&
                        Objects.equals(prerecordAlarmInterval, that.prerecordAlarmInterval) &&
                        Objects.equals(gpsFix, that.gpsFix) &&
                        Objects.equals(backlight, that.backlight);
    }
}
