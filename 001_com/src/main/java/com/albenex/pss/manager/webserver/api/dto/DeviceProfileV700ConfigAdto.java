/*
 * Configuration model for another device family, adding group stop rules, LTE connectivity and
 * upload options, custom APN credentials and a sensors switch to the shared properties. getDefault
 * applies the inherited setDefaults, which does not touch these fields, so they keep the initial
 * values set here.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;

public class DeviceProfileV700ConfigAdto extends DeviceProfileWgBwcCommonProperties
        implements GsonObjectWithAdvancedSerialization {

    public boolean groupMemberStop = true;
    public boolean allowManualStop = true;

    public static enum DeviceProfileLteAuthType {
        NONE,
        CHAP,
        PAP
    }

    public boolean lteEnableRoaming = true;
    public boolean lteEnableLocationReporting = false;
    public boolean lteEnableStreaming = false;
    /**
     * LTE uploads default to mode NONE with event type ALL, the same pair that setDefaults gives
     * the WiFi upload fields.
     */
    public DeviceProfileWGUploadEventMode lteEnableUploadMode = DeviceProfileWGUploadEventMode.NONE;
    public DeviceProfileWGUploadEventType lteUploadEventType = DeviceProfileWGUploadEventType.ALL;
    public boolean useCustomLteApnConfig = false;
    public String customLteApn = "";
    public DeviceProfileLteAuthType customLteAuthType = DeviceProfileLteAuthType.NONE;
    public String customLteUsername = "";
    public String customLtePassword = "";

    public boolean sensorsEnabled = false;

    public static DeviceProfileV700ConfigAdto getDefault() {
        DeviceProfileV700ConfigAdto configuration = new DeviceProfileV700ConfigAdto();
        configuration.setDefaults();
        return configuration;
    }
}
