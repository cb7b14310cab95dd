/*
 * Schema upgrader that registers a default value for "pendo_analytics_settings" under "settings".
 * The value is the Gson JSON of a newly constructed analytics settings object, turned into an SQL
 * string literal by SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddPendoAnalyticsSettings extends SimpleUpgrader {
    public AddPendoAnalyticsSettings() {
        super(new DefaultValueSet.DefaultValueEntry(
                "settings",
                "pendo_analytics_settings",
                SqlUtil.sqlString(new Gson().toJson(new PendoAnalyticsSettings()))));
    }
}
