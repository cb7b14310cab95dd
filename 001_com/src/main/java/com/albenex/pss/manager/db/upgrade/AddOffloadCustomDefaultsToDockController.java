/*
 * Upgrade step that only reports dock_controller_offload_defaults as an added object, via the base
 * class's namesOfAddedObjects helper.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddOffloadCustomDefaultsToDockController extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return super.namesOfAddedObjects("dock_controller_offload_defaults");
    }
}
