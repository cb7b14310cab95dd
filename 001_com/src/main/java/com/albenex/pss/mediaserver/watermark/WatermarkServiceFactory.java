/*
 * Builds a WatermarkService for one visit. The text processor is created for that visit and feeds
 * a redaction builder, which, together with the codec manager, backs the preview renderer. The
 * renderer and a new preview image provider are then combined into the service. Each call builds a
 * new set of objects, so nothing is shared between visits.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;

public class WatermarkServiceFactory {

    public WatermarkService create(Logic logic, PssVisit visit) {
        WatermarkPreviewImageProviderImpl previewImageProvider = new WatermarkPreviewImageProviderImpl();

        WatermarkLogic watermarkLogic = logic.watermarkLogic();
        WatermarkRedactionBuilderFactory watermarkRedactionBuilderFactory = watermarkLogic.watermarkRedactionBuilderFactory();
        WatermarkTextProcessor watermarkTextProcessor = watermarkLogic.watermarkTextProcessorFactory().create(visit);
        WatermarkPreviewRendererImpl previewRenderer = new WatermarkPreviewRendererImpl(watermarkRedactionBuilderFactory.create(watermarkTextProcessor),
                                                                                         logic.getCodecManager());

        return new WatermarkServiceImpl(previewImageProvider, previewRenderer);
    }
}
