/*
 * Builds the redaction-filter shape for one watermark. Font size is computed first and line
 * spacing second for the given display size. The text processor fills placeholders in the text,
 * and the remaining fields are copied straight from the watermark and its position's text flags.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.util.redact.RedactFilterShapeInfo;

import java.awt.Dimension;

public class WatermarkRedactionBuilderImpl implements WatermarkRedactionBuilder {

    private final WatermarkTextProcessor watermarkTextProcessor;

    public WatermarkRedactionBuilderImpl(WatermarkTextProcessor watermarkTextProcessor) {
        this.watermarkTextProcessor = watermarkTextProcessor;
    }

    @Override
    public RedactFilterShapeInfo build(Watermark watermark, Dimension displaySize) {

        double fontSize = WatermarkHelper.calculateActualFontSize(watermark, displaySize);
        // Line spacing takes the computed font size as input, so it must be calculated after the
        // font size.
        double lineSpace = WatermarkHelper.calculateActualLineSpace(watermark.lineSpace, fontSize, displaySize);

        return RedactFilterShapeInfo.forPlaybackWatermark(
                watermark.id.toString(),
                watermarkTextProcessor.process(watermark.text),
                watermark.position.redactionFilterTextFlags,
                watermark.textColour,
                fontSize,
                watermark.fontOpacity,
                watermark.backgroundOpacity,
                lineSpace,
                watermark.rotationAngle,
                watermark.autoTilingEnabled);
    }
}
