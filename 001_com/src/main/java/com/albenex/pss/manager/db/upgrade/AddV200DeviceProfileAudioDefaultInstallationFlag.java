/*
 * Registers with SimpleUpgrader the installation_flags column
 * v200_device_profile_audio_default_correct, with the Java boolean false as its default, the same
 * way as other installation flags.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddV200DeviceProfileAudioDefaultInstallationFlag extends SimpleUpgrader {

    public AddV200DeviceProfileAudioDefaultInstallationFlag() {
        super(
            new DefaultValueSet.DefaultValueEntry("installation_flags", "v200_device_profile_audio_default_correct", false)
        );
    }
}
