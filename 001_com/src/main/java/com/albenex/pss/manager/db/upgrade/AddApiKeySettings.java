/*
 * Defaults settings.api_key_settings to '{}', an SQL literal with its quotes included in the Java
 * string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddApiKeySettings extends SimpleUpgrader {

    public AddApiKeySettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "api_key_settings", "'{}'")
        );
    }
}
