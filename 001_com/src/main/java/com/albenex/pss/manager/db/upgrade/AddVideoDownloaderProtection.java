/*
 * Registers settings.video_downloader_protection with the ordinal of
 * VideoDownloaderProtection.DEFAULT as its default, so reordering that enum's constants would
 * change which value this default stands for.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.mediaserver.VideoDownloaderProtection;

public class AddVideoDownloaderProtection extends SimpleUpgrader {

    public AddVideoDownloaderProtection() {
        super(
            new DefaultValueSet.DefaultValueEntry("settings", "video_downloader_protection", VideoDownloaderProtection.DEFAULT.ordinal())
        );
    }
}
