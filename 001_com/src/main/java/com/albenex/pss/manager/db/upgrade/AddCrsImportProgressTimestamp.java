/*
 * Adds crs_import_progress.timestamp through DefaultValueEntry.newTimestampDefaultNow. It also
 * lists crs_import_progress among the reconstrained tables, so the same upgrader handles the
 * table's constraints.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCrsImportProgressTimestamp extends SimpleUpgrader {

    public AddCrsImportProgressTimestamp() {
        super(
                DefaultValueSet.DefaultValueEntry.newTimestampDefaultNow("crs_import_progress", "timestamp")
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("crs_import_progress");
    }
}
