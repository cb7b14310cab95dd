/*
 * Builds V200 family profiles. getDefault applies the shared defaults and then overrides the audio
 * profile, suspend LED, resolution and idle behaviour for this family.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;

/**
 * New instances should be created using getDefault or by deserialisation,
 * which uses @beforeGsonDeserialize to set defaults.
 */
public class V200DeviceProfileConfiguration extends PssxDeviceProfileConfiguration {

    public static V200DeviceProfileConfiguration getDefault() {
        V200DeviceProfileConfiguration configuration = new V200DeviceProfileConfiguration();
        // setDefaults must run first, because it would otherwise overwrite the V200 overrides that
        // follow.
        configuration.setDefaults();
        configuration.audioProfile = DeviceProfileAudioProfile.INDOOR;
        // Same value as the shared default.
        configuration.audioCodec = DeviceProfileAudioCodec.AAC;
        configuration.suspendLedEnabled = false;
        configuration.videoResolution = DeviceProfileVideoResolution.HIGH;
        configuration.idleBehaviour = DeviceProfileIdleBehaviour.SHUTDOWN;
        return configuration;
    }

    /**
     * Package-private, so code outside this package obtains instances through getDefault or
     * deserialisation.
     */
    V200DeviceProfileConfiguration() {
        super(DeviceProfileFamily.V200);
    }
}
