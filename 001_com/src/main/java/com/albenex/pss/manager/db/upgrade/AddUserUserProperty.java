/*
 * Registers with SimpleUpgrader a default-value entry for the pss_user column user_property,
 * passing null as its value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUserUserProperty extends SimpleUpgrader {

    public AddUserUserProperty() {
        super(
            new DefaultValueSet.DefaultValueEntry("pss_user", "user_property", null)
        );
    }
}
