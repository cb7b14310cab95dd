/*
 * Records the latest width, height, pixel format and colour range passed to its callbacks and
 * exposes them through getters; each stays 0 or null until its callback runs.
 */
package com.albenex.pss.util.jpeg;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;

/**
 * Basic jpeg metadata.
 */
public class BasicJpegMetadata implements BasicJpegDataReceiver {
  private int width;
  private int height;
  private PixelFormat pixelFormat;
  private ColourRange range;

  @Override
  public void processWidthHeight(int width, int height) {
    this.width = width;
    this.height = height;
  }

  @Override
  public void processPixelFormat(PixelFormat pixelFormat, ColourRange range) {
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
   * Multiplied in int, so a product above 2147483647 wraps, as 50000 by 50000 would.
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
