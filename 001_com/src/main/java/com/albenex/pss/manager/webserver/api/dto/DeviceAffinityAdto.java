/*
 * Carries a device's DID, its name and the instant its affinity started. The constructor does not
 * set shouldClear, so it starts false.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.Instant;

public class DeviceAffinityAdto {
    public String deviceDid;
    public String deviceName;
    public Instant affinityStart;
    public boolean shouldClear;
    
    public DeviceAffinityAdto(String deviceDid, String deviceName, Instant affinityStart) {
        this.deviceDid = deviceDid;
        this.deviceName = deviceName;
        this.affinityStart = affinityStart;
    }
}
