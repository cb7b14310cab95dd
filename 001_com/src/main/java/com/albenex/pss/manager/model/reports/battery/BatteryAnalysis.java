/*
 * Holds a battery finding's device, time and type label; secondsToHMS turns 3725 seconds into
 * "1h2m5s".
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.Device;

import java.util.Date;

public abstract class BatteryAnalysis {
    public Device device;
    public Date timestamp;

    public abstract String getType();

    protected String secondsToHMS(long seconds) {
        return String.format("%dh%dm%ds", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

}
