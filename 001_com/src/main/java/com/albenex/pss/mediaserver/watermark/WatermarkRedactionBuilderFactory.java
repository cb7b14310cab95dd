/*
 * Creates redaction builders either from a ready text processor or from a watermark context, which
 * is first turned into a text processor that fills placeholders from that context.
 */
package com.albenex.pss.mediaserver.watermark;

public class WatermarkRedactionBuilderFactory {

    public WatermarkRedactionBuilder create(WatermarkTextProcessor watermarkTextProcessor) {
        return new WatermarkRedactionBuilderImpl(watermarkTextProcessor);
    }

    public WatermarkRedactionBuilder create(WatermarkContext watermarkContext) {
        return create(new WatermarkTextProcessorFactory().create(watermarkContext));
    }
}
