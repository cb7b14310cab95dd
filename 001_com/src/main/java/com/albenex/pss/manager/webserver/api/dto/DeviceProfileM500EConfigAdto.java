/*
 * Configuration for the M500E vehicle profile. On top of the shared vehicle settings it adds
 * mobile-security login, three external outputs, two cameras with their microphones and a third
 * auxiliary automation output; the inherited Gson hooks handle legacy fields. getDefault gives a
 * fresh instance with pre-event recording set to 60.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceProfileM500EConfigAdto extends DeviceProfileBaseVehicleConfigAdto {
    /**
     * What an external output reports: nothing, events, or system readiness.
     */
    public static enum DeviceProfileExternalOutput {

        DISABLED, //
        EVENT, //
        SYSTEM_READY;
    }

    public boolean scMobileSecurityEnabled = false;
    public String scUserPassword = "";

    // External Outputs
    public DeviceProfileExternalOutput externalOutput1 = DeviceProfileExternalOutput.DISABLED;
    public DeviceProfileExternalOutput externalOutput2 = DeviceProfileExternalOutput.DISABLED;
    public DeviceProfileExternalOutput externalOutput3 = DeviceProfileExternalOutput.DISABLED;

    public int eventsRewriteTime = 24;

    // Audio Sources
    public DeviceProfileVehicleMic wired1Mic = new DeviceProfileVehicleMic("Wired 1 Mic");
    public DeviceProfileVehicleMic camera1Mic = new DeviceProfileVehicleMic("Camera 1 Mic");
    public DeviceProfileVehicleMic camera2Mic = new DeviceProfileVehicleMic("Camera 2 Mic");

    // Cameras
    public DeviceProfileWGCamera camera1 = DeviceProfileWGCamera.createDefault();
    public DeviceProfileWGCamera camera2 = DeviceProfileWGCamera.createDefault();

    // Automation
    public boolean autoOnAux3 = false;
    public int autoOnAux3Delay = 0;
    public boolean autoOnAux3AutoStop = false;

    public boolean smartControlEnabled = true;

    /**
     * Like the plain constructor except that preEventRecording is set to 60; each call returns a
     * new object.
     */
    public static DeviceProfileM500EConfigAdto getDefault() {
        final DeviceProfileM500EConfigAdto configuration = new DeviceProfileM500EConfigAdto();
        configuration.preEventRecording = 60;

        return configuration;
    }
}
