/*
 * Defaults settings.thumbnail_watermark_settings to JSON text.
 * ThumbnailWatermarkSettings.of(false) is serialized with a plain Gson, and the result goes
 * through SqlUtil.sqlString before becoming the default.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddThumbnailWatermarkSettings extends SimpleUpgrader {
    public AddThumbnailWatermarkSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "thumbnail_watermark_settings", SqlUtil.sqlString(new Gson().toJson(ThumbnailWatermarkSettings.of(false)))));
    }
}
