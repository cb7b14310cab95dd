/*
 * Supplies grid_worker with two entries: cc_upload with a default of false and cc_upload_runners
 * with a default of 0L, numeric defaults being passed as longs.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddGridWorkerCcUploadersConfig extends SimpleUpgrader {

    public AddGridWorkerCcUploadersConfig() {
        super(
                new DefaultValueSet.DefaultValueEntry("grid_worker", "cc_upload", false),
                new DefaultValueSet.DefaultValueEntry("grid_worker", "cc_upload_runners", 0L)
        );
    }
}
