/*
 * Transforms watermark text before it is drawn into output.
 */
package com.albenex.pss.mediaserver.watermark;

public interface WatermarkTextProcessor {

    String process(String value);
}
