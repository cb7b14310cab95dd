/*
 * A bad-battery finding taken from a battery status event; its summary is the id followed by " -
 * bad battery", and its type label is "battery status".
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.model.BatteryStatusEvent;

class BatteryStatusEventAnalysis extends BatteryAnalysis {
    public BatteryStatusEvent.BadBatteryId batteryId;

    public BatteryStatusEventAnalysis(BatteryStatusEvent.BadBatteryId batteryId) {
        this.batteryId = batteryId;
    }

    @Override
    public String toString() {
        return batteryId.toString() + " - bad battery";
    }

    @Override
    public String getType() {
        return "battery status";
    }
}
