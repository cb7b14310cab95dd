/*
 * Exposes the watermark settings as immutable fields. of reads the settings version and watermark
 * settings, then the constructors chain down to the last one, which passes the version and
 * read-only flag to the base class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;

public class WatermarkSettingsAdto extends BaseSettingsAdto {
    public final boolean enabled;
    public final WatermarkProfileConfig configuration;

    public static WatermarkSettingsAdto of(Settings settings, boolean readOnly) {
        return new WatermarkSettingsAdto(settings.getVersion(), readOnly, settings.getWatermarkSettings());
    }

    public WatermarkSettingsAdto(long settingsVersion, boolean readOnly, WatermarkSettings existing) {
        // Uses the parsed form of the stored configuration rather than its raw text.
        this(settingsVersion, readOnly, existing.enabled, existing.getParsedConfiguration());
    }

    public WatermarkSettingsAdto(long settingsVersion, boolean readOnly, boolean enabled, WatermarkProfileConfig configuration) {
        super(settingsVersion, readOnly);
        this.enabled = enabled;
        this.configuration = configuration;
    }
}
