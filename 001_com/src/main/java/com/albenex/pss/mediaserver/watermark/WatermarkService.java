/*
 * Produces preview image bytes with the given watermarks drawn on, bounded by a maximum dimension
 * and rendered at a play quality.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.mediaserver.PlayQuality;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

public interface WatermarkService {

    byte[] getPreviewImage(List<Watermark> watermarkSettings, int maxDimension, PlayQuality quality)
            throws WatermarkException, TimeoutException, InterruptedException, IOException;
}
