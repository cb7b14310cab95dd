/*
 * Adds import_media_file.asset_file_id with a null default. It also lists import_media_file among
 * the reconstrained tables for this upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAssetFileToImportMediaFile extends SimpleUpgrader {

    public AddAssetFileToImportMediaFile() {
        super(
                new DefaultValueSet.DefaultValueEntry("import_media_file", "asset_file_id", null)
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("import_media_file");
    }
}
