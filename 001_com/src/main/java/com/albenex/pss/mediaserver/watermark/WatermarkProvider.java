/*
 * Single-method source of the watermarks to apply to output.
 */
package com.albenex.pss.mediaserver.watermark;

import java.util.List;

public interface WatermarkProvider {

    List<Watermark> getWatermarks();
}
