/*
 * Stores the size and pixel format that the PNG chunk parser reports, so callers can read them
 * once parsing is done. Until the matching callback has run, the numbers are 0 and the format and
 * range are null.
 */
package com.albenex.pss.util.png;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;

/**
 * objet to provide basic information about a png
 */
public class BasicPngMetadata implements BasicPngDataReceiver {

    private int width;
    private int height;
    private PixelFormat pixelFormat;
    private ColourRange range;

    @Override
    public void processWidthHeight(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void processPixelFormat(final PixelFormat pixelFormat, final ColourRange range) {
        this.pixelFormat = pixelFormat;
        this.range = range;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * This is an int product; PngChunkParser rejects sizes where (width+128)*(height+128) reaches
     * 0xFFFFFFF, so any size it reports keeps this within int range.
     */
    public int getPixels() {
        return width * height;
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public ColourRange getRange() {
        return range;
    }
}
