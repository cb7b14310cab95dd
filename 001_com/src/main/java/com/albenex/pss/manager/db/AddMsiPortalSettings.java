/*
 * Schema upgrader that registers a default value for "msi_portal_settings" under "settings". The
 * value is the Gson JSON of a newly constructed MsiPortalSettings, turned into an SQL string
 * literal by SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddMsiPortalSettings extends SimpleUpgrader {
    public AddMsiPortalSettings() {
        super(new DefaultValueSet.DefaultValueEntry(
                "settings",
                "msi_portal_settings",
                SqlUtil.sqlString(new Gson().toJson(new MsiPortalSettings()))));
    }
}
