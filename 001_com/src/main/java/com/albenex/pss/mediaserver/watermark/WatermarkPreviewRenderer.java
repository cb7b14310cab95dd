/*
 * Renders a list of watermarks onto a base image at a given width and play quality, returning the
 * image bytes.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.mediaserver.PlayQuality;

import java.util.List;
import java.util.concurrent.TimeoutException;

public interface WatermarkPreviewRenderer {

    byte[] render(List<Watermark> watermarks, byte[] baseImage, int imageWidth, PlayQuality quality) throws InterruptedException, WatermarkException, TimeoutException;
}
