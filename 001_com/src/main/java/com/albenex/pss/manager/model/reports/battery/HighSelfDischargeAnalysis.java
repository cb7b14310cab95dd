/*
 * Holds one low-voltage reading and the seconds since the last full charge, and renders them as a
 * text finding. getType picks one of two self-discharge labels by comparing the time with the
 * droop time from the shared battery audit util. toString picks which voltage threshold to quote.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.Device;

import java.util.Date;

public class HighSelfDischargeAnalysis extends BatteryAnalysis {
    private final int             battery;
    private final long            timeSinceFullyCharged;

    public HighSelfDischargeAnalysis(Device device, Date timestamp, int battery, long timeSinceFullyCharged) {
        this.device = device;
        this.timestamp = timestamp;
        this.battery = battery;
        this.timeSinceFullyCharged = timeSinceFullyCharged;
    }

    /**
     * use the same analysis object for both self discharge and high self
     * discharge
     */
    @Override
    public String getType() {
        // A time strictly longer than the droop time is labelled self discharge; an equal or
        // shorter time is labelled high self discharge.
        if (timeSinceFullyCharged > BatteryAuditReportHandler.batteryAuditUtil.getDroopTimeSeconds()) {
            return "self discharge";
        } else {
            return "high self discharge";
        }
    }

    @Override
    public String toString() {
        // At or below the minimum discharge voltage that threshold is quoted; above it the minimum
        // droop voltage is quoted instead.
        int threshold = BatteryAuditReportHandler.batteryAuditUtil.getMinDischargeVoltage();
        if (battery > threshold) {
            threshold = BatteryAuditReportHandler.batteryAuditUtil.getMinDroopVoltage();
        }
        
        // Battery is in thousandths of a volt, so 3650 prints as "3.65V".
        String s = "battery at " + String.format("%.2fV", (double) battery / 1000);
        s += " (from a minimum threshold of " + String.format("%.2fV)", (double) threshold / 1000);
        // A zero or negative time since full charge reads as "immediately after full charge".
        if (timeSinceFullyCharged > 0) {
            s += " after duration of " + secondsToHMS(timeSinceFullyCharged);
        } else {
            s += " immediately after full charge";
        }
        return s;
    }

}
