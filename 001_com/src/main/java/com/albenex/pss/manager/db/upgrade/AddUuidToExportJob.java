/*
 * Registers with SimpleUpgrader a uuid column for export_job through DefaultValueEntry.newUuid,
 * the same factory used for pss_user and vehicle_network_profile.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUuidToExportJob extends SimpleUpgrader {

    public AddUuidToExportJob() {
        super(
            DefaultValueSet.DefaultValueEntry.newUuid("export_job", "uuid")
        );
    }
}
