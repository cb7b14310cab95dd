/*
 * Schema upgrader that registers two default values in one step: the Gson JSON of a newly
 * constructed RfidSettings as an SQL string literal under "settings", and an
 * "updated_rfid_default_settings" flag set from D._false() under "installation_flags".
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddRfidSettings extends SimpleUpgrader {
    public AddRfidSettings() {
        super(new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "rfid_settings",
                        SqlUtil.sqlString(new Gson().toJson(new RfidSettings()))),
                new DefaultValueSet.DefaultValueEntry(
                        "installation_flags",
                        "updated_rfid_default_settings",
                        D._false())
        );
    }
}
