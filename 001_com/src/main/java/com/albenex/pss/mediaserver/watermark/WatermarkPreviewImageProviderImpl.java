/*
 * Picks the largest bundled JPEG preview whose width does not exceed maxDimension, falling back to
 * 640x360 below 1280, and reads it from this class's resources.
 */
package com.albenex.pss.mediaserver.watermark;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

public class WatermarkPreviewImageProviderImpl implements WatermarkPreviewImageProvider {

    @Override
    public byte[] getImageData(int maxDimension) throws IOException {
        String size;
        // For example, a maxDimension of 1500 selects 1280x720.
        if(maxDimension >= 1920) {
            size = "1920x1080";
        } else if(maxDimension >= 1280) {
            size = "1280x720";
        } else {
            size = "640x360";
        }
        String filename = "watermark_screen_" + size + ".jpg";
        URL url = Resources.getResource(WatermarkPreviewImageProviderImpl.class, filename);
        return Resources.asByteSource(url).read();
    }
}
