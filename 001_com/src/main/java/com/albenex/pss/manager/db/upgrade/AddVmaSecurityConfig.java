/*
 * Registers settings.vma_security_config with a default built from a freshly constructed
 * VmaSecurityConfig, serialized to JSON by a plain Gson and quoted as an SQL string literal by
 * SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddVmaSecurityConfig extends SimpleUpgrader {
    public AddVmaSecurityConfig() {
        super(
            new DefaultValueSet.DefaultValueEntry(
                "settings",
                "vma_security_config",
                SqlUtil.sqlString(
                    new Gson().toJson(new VmaSecurityConfig())
                )
            )
        );
    }
}
