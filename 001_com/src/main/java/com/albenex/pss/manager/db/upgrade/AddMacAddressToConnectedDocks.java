/*
 * Registers dock_controller.mac_address with a null default, the single entry handed to
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMacAddressToConnectedDocks extends SimpleUpgrader {

    public AddMacAddressToConnectedDocks() {
        super(new DefaultValueSet.DefaultValueEntry("dock_controller", "mac_address", null));
    }
}
