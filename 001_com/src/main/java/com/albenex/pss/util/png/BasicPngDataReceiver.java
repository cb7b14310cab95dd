/*
 * Callback contract through which a PNG's parsed image size and pixel format are delivered to a
 * consumer.
 */
package com.albenex.pss.util.png;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;

/**
 * Interface for png parsed data
 */
public interface BasicPngDataReceiver {

    void processWidthHeight(int width, int height);

    void processPixelFormat(PixelFormat pixelFormat, ColourRange range);
}
