package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * Adds all columns on the settings table relating to the basic auto-provisioning feature.
 */
public class AddAutoProvisioningSettings extends SimpleUpgrader {

    /**
     * Passes no default values, so no columns are added from this constructor.
     */
    public AddAutoProvisioningSettings() {
    }

}
