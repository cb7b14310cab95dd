/*
 * Reports crs_import_progress as the one object this upgrade adds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCrsImportProgress extends SimpleUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("crs_import_progress");
    }
}
