/*
 * Two network connection modes, each paired with the lowercase string that getValue returns.
 */
package com.albenex.pss.manager.model.deviceprofile;

public enum DeviceNetworkConnectionMode {
    AUTOMATIC("auto"),
    MANUAL("manual");

    private final String value;

    DeviceNetworkConnectionMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
