/*
 * Adds two companion app flags to device_profile, agent location and agent live stream, both
 * defaulting to false for existing profiles.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceProfileCompanionAppDevAgentSettings extends SimpleUpgrader {
  public AddDeviceProfileCompanionAppDevAgentSettings() {
    super(
      new DefaultValueEntry("device_profile", "companion_app_enable_agent_location", false),
      new DefaultValueEntry("device_profile", "companion_app_enable_agent_live_stream", false));
  }
}
