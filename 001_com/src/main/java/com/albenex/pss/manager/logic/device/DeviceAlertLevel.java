/*
 * Device alert levels, declared in order from none to high.
 */
package com.albenex.pss.manager.logic.device;

public enum DeviceAlertLevel {
    NONE, LOW, HIGH, ;
}
