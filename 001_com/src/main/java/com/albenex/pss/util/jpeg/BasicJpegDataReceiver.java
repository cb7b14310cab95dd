/*
 * Callbacks that receive an image's width and height, and its pixel format with colour range.
 */
package com.albenex.pss.util.jpeg;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;

public interface BasicJpegDataReceiver {

  public void processWidthHeight(int width, int height);
  
  public void processPixelFormat(PixelFormat pixelFormat, ColourRange range);

}
