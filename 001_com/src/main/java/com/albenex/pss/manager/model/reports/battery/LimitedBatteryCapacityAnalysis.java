/*
 * Result of a limited-capacity check. It stores the standby, recording and shutdown seconds, the
 * weighted effective battery time and a temperature correction ratio, and formats them as a
 * readable summary with the type label "limited battery capacity".
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.Device;

import java.util.Date;

public class LimitedBatteryCapacityAnalysis extends BatteryAnalysis {
    private final long              totalStandbyTime;
    private final long              totalRecordingTime;
    private final long              totalShutdownTime;
    private final long              effectiveBatteryTime;
    private final double            temperatureCorrection;

    public LimitedBatteryCapacityAnalysis(Device device, Date timestamp, long totalStandbyTime, long totalRecordingTime,
            long totalShutdownTime, long effectiveBatteryTime, double temperatureCorrection) {
        this.device = device;
        this.timestamp = timestamp;
        this.totalStandbyTime = totalStandbyTime;
        this.totalRecordingTime = totalRecordingTime;
        this.totalShutdownTime = totalShutdownTime;
        this.effectiveBatteryTime = effectiveBatteryTime;
        this.temperatureCorrection = temperatureCorrection;
    }

    @Override
    public String toString() {
        String s = "";

        // Zero totals are left out; each part that is present ends with ", ", so the effective
        // battery time always follows cleanly.
        if (totalStandbyTime > 0) {
            s += "standby time: " + secondsToHMS(totalStandbyTime) + ", ";
        }
        if (totalRecordingTime > 0) {
            s += "recording time: " + secondsToHMS(totalRecordingTime) + ", ";
        }
        if (totalShutdownTime > 0) {
            s += "shutdown time: " + secondsToHMS(totalShutdownTime) + ", ";
        }
        s += "effective battery time: " + secondsToHMS(effectiveBatteryTime);
        // The ratio is shown as a percent offset from 1.0, truncated toward zero: 1.25 gives 25%
        // and 0.5 gives -50%. A ratio of 0, used when effective battery time was zero, shows
        // -100%.
        s += ", temperature correction factor: " + (long) (100 * (temperatureCorrection - 1.0)) + "%";

        return s;
    }

    @Override
    public String getType() {
        return "limited battery capacity";
    }

}
