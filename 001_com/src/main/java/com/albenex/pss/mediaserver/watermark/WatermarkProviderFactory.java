/*
 * Builds watermark providers either directly from a profile configuration or from watermark
 * settings, whose enabled flag decides whether any watermarks appear at all.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;

import java.util.List;

public class WatermarkProviderFactory {

    public WatermarkProvider create(WatermarkProfileConfig config) {
        return new WatermarkProviderImpl(config);
    }

    public WatermarkProvider create(WatermarkSettings watermarkSettings) {
        WatermarkProfileConfig config = watermarkSettings.getParsedConfiguration();
        // When the settings are disabled, the lambda returns an empty list on each call. When they
        // are enabled but have no parsed configuration, an empty profile is used instead of null.
        return watermarkSettings.enabled
                ? new WatermarkProviderImpl(config != null ? config : new WatermarkProfileConfig(List.of()))
                : List::of;
    }
}
