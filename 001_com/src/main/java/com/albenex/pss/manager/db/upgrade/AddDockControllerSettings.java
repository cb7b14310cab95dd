/*
 * Adds a dock_controller_settings column to settings whose default is the JSON form of
 * DockControllerSettings.getDefault().
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddDockControllerSettings extends SimpleUpgrader {
  public AddDockControllerSettings() {
    // Gson serialises the default object and SqlUtil.sqlString wraps the result. This runs once,
    // when the upgrader is constructed.
    super(
      new DefaultValueEntry("settings", "dock_controller_settings", SqlUtil.sqlString(new Gson().toJson(DockControllerSettings.getDefault()))));
  }
}
