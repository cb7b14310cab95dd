/*
 * Registers with SimpleUpgrader a default-value entry for the settings column usb_transfer_config,
 * passing null as its value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUsbTransferConfig extends SimpleUpgrader {

    public AddUsbTransferConfig() {
        super(
            new DefaultValueSet.DefaultValueEntry("settings", "usb_transfer_config", null)
        );
    }
}
