/*
 * Turns one watermark into a redaction-filter text shape sized for a given display size.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.util.redact.RedactFilterShapeInfo;

import java.awt.Dimension;

public interface WatermarkRedactionBuilder {

    RedactFilterShapeInfo build(Watermark watermark, Dimension displaySize);
}
