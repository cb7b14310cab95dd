/*
 * Registers pss_role.role_uuid with a default from DefaultValueEntry.newUuid, handed unchanged to
 * the SimpleUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRoleUuid extends SimpleUpgrader {
    public AddRoleUuid() {
        super(DefaultValueSet.DefaultValueEntry.newUuid("pss_role", "role_uuid"));
    }
}
