/*
 * Single-method source of the current watermark profile configuration.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;

public interface WatermarkProfileConfigProvider {

    WatermarkProfileConfig getConfig();
}
