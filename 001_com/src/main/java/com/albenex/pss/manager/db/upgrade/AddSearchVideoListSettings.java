/*
 * Defaults two settings columns to enum ordinals: search_video_display_mode to
 * Settings.VideoDisplayMode.LARGE and search_video_order_by_mode to
 * VideoFileSortOrder.STARTTIME_DESC. Reordering either enum would change which constant these
 * stored numbers mean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSearchVideoListSettings extends SimpleUpgrader {
    public AddSearchVideoListSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "search_video_display_mode", Settings.VideoDisplayMode.LARGE.ordinal()),
              new DefaultValueSet.DefaultValueEntry("settings", "search_video_order_by_mode", VideoFileSortOrder.STARTTIME_DESC.ordinal()));
    }
}
