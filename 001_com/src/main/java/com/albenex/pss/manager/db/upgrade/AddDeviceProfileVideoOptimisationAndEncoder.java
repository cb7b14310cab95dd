/*
 * Adds video_optimisation and video_encoder columns to device_profile, defaulting existing
 * profiles to BALANCED optimisation and the H264 encoder.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileVideoOptimisationAndEncoder extends SimpleUpgrader {
  public AddDeviceProfileVideoOptimisationAndEncoder() {
    // Both defaults are enum ordinals, so the order of constants in DeviceProfileVideoOptimisation
    // and DeviceProfileVideoEncoder must stay fixed or stored values shift meaning.
    super(
      new DefaultValueEntry("device_profile", "video_optimisation", DeviceProfileVideoOptimisation.BALANCED.ordinal()),
      new DefaultValueEntry("device_profile", "video_encoder", DeviceProfileVideoEncoder.H264.ordinal()));
  }
}
