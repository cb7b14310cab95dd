/*
 * Supplies preview background image bytes chosen by a maximum dimension.
 */
package com.albenex.pss.mediaserver.watermark;

import java.io.IOException;

public interface WatermarkPreviewImageProvider {

    byte[] getImageData(int maxDimension) throws IOException;

}
