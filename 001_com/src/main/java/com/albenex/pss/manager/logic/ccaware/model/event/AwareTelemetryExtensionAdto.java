/*
 * Battery level and cellular signal strength, both boxed so they stay null unless set.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public class AwareTelemetryExtensionAdto {
    public Integer batteryLevel;
    public Integer cellularSignalStrength;
}
