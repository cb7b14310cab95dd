/*
 * Lists the device families as enum constants and offers two membership tests.
 * isWgDeviceProfileFamily is true for M500, M500E, V700 and SVX, and supportEscalation is true
 * only for V200 and V500.
 */
package com.albenex.pss.manager.model;

import java.util.List;

public enum DeviceProfileFamily {
    GENERIC, VT, VB, VB_400, BW, M500, V700, V500, V200, M500E, SVX;
    
    public boolean isWgDeviceProfileFamily() {
        switch (this) {
            case M500:
            case M500E:
            case V700:
            case SVX:
                return true;
            default:
                return false;
        }
    }
    
    public boolean supportEscalation() {
    	return List.of(DeviceProfileFamily.V200, DeviceProfileFamily.V500).contains(this);
    }
}
