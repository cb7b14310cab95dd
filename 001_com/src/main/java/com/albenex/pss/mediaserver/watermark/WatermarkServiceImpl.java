/*
 * Produces a watermark preview in two steps: it fetches base image data for maxDimension from the
 * image provider, then passes that image and the watermarks to the renderer. Exceptions from
 * either step propagate unchanged, and the renderer's bytes are returned as they are.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.mediaserver.PlayQuality;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class WatermarkServiceImpl implements WatermarkService {

    private final WatermarkPreviewImageProvider previewImageProvider;

    private final WatermarkPreviewRenderer previewTranscoder;

    public WatermarkServiceImpl(WatermarkPreviewImageProvider previewImageProvider, WatermarkPreviewRenderer previewTranscoder) {
        this.previewImageProvider = previewImageProvider;
        this.previewTranscoder = previewTranscoder;
    }

    @Override
    public byte[] getPreviewImage(List<Watermark> watermarkSettings, int maxDimension, PlayQuality quality)
            throws WatermarkException, TimeoutException, InterruptedException, IOException {

        byte[] image = previewImageProvider.getImageData(maxDimension);
        // The same maxDimension bounds both the fetched base image and the rendered output.
        return previewTranscoder.render(watermarkSettings, image, maxDimension, quality);
    }
}
