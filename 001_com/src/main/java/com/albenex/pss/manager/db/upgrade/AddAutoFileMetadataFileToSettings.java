/*
 * Defaults settings.auto_file_metadata_file to AutoFileMetadataFile.getDefault(), serialized to
 * JSON by Gson and passed through SqlUtil.sqlString. The JSON is built when the upgrader is
 * constructed, so it reflects whatever getDefault() returns at that time.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddAutoFileMetadataFileToSettings extends SimpleUpgrader {

    public AddAutoFileMetadataFileToSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "auto_file_metadata_file",
                        SqlUtil.sqlString(new Gson().toJson(AutoFileMetadataFile.getDefault()))
                )
        );
    }

}
