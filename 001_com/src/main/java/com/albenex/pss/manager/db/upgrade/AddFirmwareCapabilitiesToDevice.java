/*
 * Registers two device columns, capabilities and required_capabilities, both with a null default,
 * and overrides no other upgrade hooks.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFirmwareCapabilitiesToDevice extends SimpleUpgrader {

    public AddFirmwareCapabilitiesToDevice() {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "capabilities", null),
                new DefaultValueSet.DefaultValueEntry("device", "required_capabilities", null)
        );
    }
}
