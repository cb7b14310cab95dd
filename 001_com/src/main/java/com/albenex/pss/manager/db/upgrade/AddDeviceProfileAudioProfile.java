/*
 * Adds an audio_profile column to device_profile so that existing profiles default to OUTDOOR.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileAudioProfile extends SimpleUpgrader {
  public AddDeviceProfileAudioProfile() {
    // The value is stored as an ordinal, so reordering DeviceProfileAudioProfile constants would
    // change what existing rows mean.
    super(new DefaultValueEntry("device_profile", "audio_profile", DeviceProfileAudioProfile.OUTDOOR.ordinal()));
  }
}
