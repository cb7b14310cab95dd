/*
 * Enumerates the two idle behaviours, SHUTDOWN and STANDBY.
 */
package com.albenex.pss.manager.model;

public enum DeviceProfileIdleBehaviour {
    SHUTDOWN,
    STANDBY
}
