/*
 * Wires the watermark objects used by the settings endpoints. The provider factory is a single
 * bean. The watermark service is request-scoped and rebuilt for each request from a text processor
 * made from the current visit, a redaction builder using that processor, a preview image provider,
 * and a renderer using the codec manager.
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.watermark.WatermarkPreviewImageProviderImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkPreviewRendererImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilderImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkService;
import com.albenex.pss.mediaserver.watermark.WatermarkServiceImpl;
import com.albenex.pss.mediaserver.watermark.WatermarkTextProcessor;
import com.albenex.pss.mediaserver.watermark.WatermarkTextProcessorFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.annotation.RequestScope;

@Configuration
public class WatermarkDependenciesConfiguration {

    private final PssVisit pssVisit;
    private final CodecManager codecManager;
    
    public WatermarkDependenciesConfiguration(CodecManager codecManager, PssVisit pssVisit) {
        super();
        this.codecManager = codecManager;
        this.pssVisit = pssVisit;
    }

    @Bean
    public WatermarkProviderFactory watermarkProviderFactory() {
        return new WatermarkProviderFactory();
    }
    
    @Bean
    @RequestScope
    public WatermarkService watermarkService() {
        // The text processor comes from pssVisit each time the request-scoped service is created.
        WatermarkTextProcessor textProcessor = new WatermarkTextProcessorFactory().create(pssVisit);
        WatermarkRedactionBuilderImpl redactionBuilder = new WatermarkRedactionBuilderImpl(textProcessor);
        // The renderer needs the redaction builder, which in turn needs the text processor, hence
        // the construction order above.
        return new WatermarkServiceImpl(new WatermarkPreviewImageProviderImpl(), 
                new WatermarkPreviewRendererImpl(redactionBuilder, codecManager));
    }
}
