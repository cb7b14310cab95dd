/*
 * Creates text processors from explicit username, date, time and signature values, from a
 * watermark context's fields, or from a visit by first building a context from it. Every route
 * ends in the four-argument method.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.webserver.auth.PssVisit;

public class WatermarkTextProcessorFactory {

    public WatermarkTextProcessor create(String username, String date, String time, String signature) {
        return new WatermarkTextProcessorImpl(username, date, time, signature);
    }

    public WatermarkTextProcessor create(WatermarkContext watermarkContext) {
        return create(watermarkContext.username, watermarkContext.date, watermarkContext.time, watermarkContext.signature);
    }

    public WatermarkTextProcessor create(PssVisit visit) {
        return create(new WatermarkContextBuilderImpl().build(visit));
    }
}
