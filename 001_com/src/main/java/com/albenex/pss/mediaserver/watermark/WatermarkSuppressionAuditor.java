/*
 * Records an audit event when watermarks are suppressed for a viewing context.
 */
package com.albenex.pss.mediaserver.watermark;

public interface WatermarkSuppressionAuditor {

    void auditWatermarkSuppression(WatermarkContext watermarkContext);
}
