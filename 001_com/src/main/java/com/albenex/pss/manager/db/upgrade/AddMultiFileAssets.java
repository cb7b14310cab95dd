/*
 * Gives the SimpleUpgrader base default values for two video_file columns, asset_info with the
 * text '' and multi_file with false, and names asset_file as an added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMultiFileAssets extends SimpleUpgrader {
    public AddMultiFileAssets() {
        super(new DefaultValueSet.DefaultValueEntry("video_file", "asset_info", "''"),
              new DefaultValueSet.DefaultValueEntry("video_file", "multi_file", false));
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("asset_file");
    }
}
