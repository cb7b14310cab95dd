/*
 * Adds settings.enabled_fips with a default of false, passed as a Java boolean and not as an SQL
 * literal string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCryptographySettings extends SimpleUpgrader {

    public AddCryptographySettings() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "enabled_fips", false)
        );
    }
}
