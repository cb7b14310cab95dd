/*
 * Enumerates two charging LED behaviours, ACTIVE_GREEN and TRAFFIC_LIGHT.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileChargingLedBehaviour {
    ACTIVE_GREEN,
    TRAFFIC_LIGHT
}
