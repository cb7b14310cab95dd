/*
 * Adds audio_initially_muted to device_profile, defaulting to false for every existing profile.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileAudioMuteUnmute extends SimpleUpgrader {
  public AddDeviceProfileAudioMuteUnmute() {
    super(new DefaultValueEntry("device_profile", "audio_initially_muted", false));
  }
}
