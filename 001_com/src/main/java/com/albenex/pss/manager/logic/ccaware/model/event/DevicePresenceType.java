/*
 * Whether the reporting device is present or not.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public enum DevicePresenceType {
    PRESENT,
    NOTPRESENT
}
