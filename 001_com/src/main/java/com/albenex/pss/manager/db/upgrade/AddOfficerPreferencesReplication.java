/*
 * Supplies null defaults for two columns in different tables,
 * configuration.last_officer_preferences_version_number and officer_preferences.edit_timestamp, to
 * the SimpleUpgrader base, overriding nothing else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOfficerPreferencesReplication extends SimpleUpgrader {
    public AddOfficerPreferencesReplication() {
        super(new DefaultValueSet.DefaultValueEntry("configuration", "last_officer_preferences_version_number", null),
              new DefaultValueSet.DefaultValueEntry("officer_preferences", "edit_timestamp", null));
    }
}
