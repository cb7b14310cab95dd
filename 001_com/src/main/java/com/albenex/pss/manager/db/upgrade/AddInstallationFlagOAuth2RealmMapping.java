/*
 * Registers one installation_flags column, o_auth2realm_mapping_setup, with a default of false,
 * and overrides no upgrade hooks.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagOAuth2RealmMapping extends SimpleUpgrader {
    public AddInstallationFlagOAuth2RealmMapping() {
        super(
                new DefaultValueSet.DefaultValueEntry("installation_flags", "o_auth2realm_mapping_setup", false)
        );
    }
}
