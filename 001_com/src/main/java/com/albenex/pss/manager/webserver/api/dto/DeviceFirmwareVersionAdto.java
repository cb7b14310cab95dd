/*
 * Wraps one firmware version string, which is given to the constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceFirmwareVersionAdto {
    public String firmwareVersion;

    public DeviceFirmwareVersionAdto(String firmwareVersion) {
        super();
        this.firmwareVersion = firmwareVersion;
    }
}
