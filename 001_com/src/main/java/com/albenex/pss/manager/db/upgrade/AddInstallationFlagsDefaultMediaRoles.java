/*
 * Registers installation_flags.default_media_roles with a default of false as the single entry
 * handed to SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagsDefaultMediaRoles extends SimpleUpgrader {

    public AddInstallationFlagsDefaultMediaRoles() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "default_media_roles", false)
        );
    }
}
