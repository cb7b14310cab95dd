/*
 * Registers with SimpleUpgrader a default-value entry for the pss_user column authentication_id,
 * passing null as its value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUserAuthenticationId extends SimpleUpgrader {

    public AddUserAuthenticationId() {
        super(
            new DefaultValueSet.DefaultValueEntry("pss_user", "authentication_id", null)
        );
    }
}
