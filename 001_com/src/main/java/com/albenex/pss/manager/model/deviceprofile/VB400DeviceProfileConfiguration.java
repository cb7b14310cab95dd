/*
 * Builds VB_400 family profiles from the shared defaults plus a frame rate of 25 and an exposure
 * setting of 100.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceProfileFamily;

public class VB400DeviceProfileConfiguration extends PssxDeviceProfileConfiguration {

    public static VB400DeviceProfileConfiguration getDefault() {
        VB400DeviceProfileConfiguration configuration = new VB400DeviceProfileConfiguration();
        configuration.setDefaults();
        configuration.frameRate = 25;
        configuration.exposureSetting = 100;
        return configuration;
    }

    VB400DeviceProfileConfiguration() {
        super(DeviceProfileFamily.VB_400);
    }
}
