/*
 * Carries the BW family's external app server setting, which defaults to an empty string.
 */
package com.albenex.pss.manager.model.deviceprofile;

public class BwDeviceProfileConfiguration {
    public String externalAppServer = "";

    public static BwDeviceProfileConfiguration getDefault() { return new BwDeviceProfileConfiguration();}
}
