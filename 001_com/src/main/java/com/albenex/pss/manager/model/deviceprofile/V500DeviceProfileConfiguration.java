/*
 * Builds V500 family profiles by layering a frame rate of 25 and CINEMATIC tuning onto the shared
 * defaults.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoTuningProfile;

public class V500DeviceProfileConfiguration extends PssxDeviceProfileConfiguration {

    public static V500DeviceProfileConfiguration getDefault() {
        V500DeviceProfileConfiguration configuration = new V500DeviceProfileConfiguration();
        configuration.setDefaults();
        configuration.frameRate = 25;
        configuration.videoTuningProfile = DeviceProfileVideoTuningProfile.CINEMATIC;
        // Reassigns the BALANCED value that setDefaults already set through
        // DEFAULT_VIDEO_OPTIMISATION.
        configuration.videoOptimisation = DeviceProfileVideoOptimisation.BALANCED;
        return configuration;
    }

    /**
     * The constructor fixes the family as V500, which also selects the default gestures.
     */
    V500DeviceProfileConfiguration() {
        super(DeviceProfileFamily.V500);
    }
}
