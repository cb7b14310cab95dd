/*
 * Holds a fixed, prebuilt H264 clip as static data: twenty encoded frames in FRAMES plus a private
 * extradata array. getMetadata ties that extradata to the 112x64 size and the H264 codec in a
 * VideoStreamMetadata, so callers can describe the stream and then send FRAMES entries in order.
 */
package com.albenex.pss.util.h264;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;

public class H264BlackVideo {

  public static final int WIDTH = 112;
  public static final int HEIGHT = 64;

  /**
   * Private; callers reach it only as the last argument of the metadata built by getMetadata.
   */
  private static final byte[] EXTRADATA = new byte[] {1, 66, -64, 10, -1, -31, 0, 23, 103, 66, -64, 10, -39, 7, 38, -64,
      68, 0, 0, 3, 0, 4, 0, 0, 3, 0, 80, 60, 72, -103, 32, 1, 0, 5, 104, -53, -125, -53, 32};

  /**
   * Each row is one encoded frame; the first row is longer than the nineteen that follow it.
   */
  public static final byte[][] FRAMES = new byte[][] {
      {0, 0, 0, 32, 101, -120, -124, 15, -14, 98, -128, 0, -61, -20, -100, -100, -100, -100, -100, -99, 117, -41, 93,
          117, -41, 93, 117, -41, 93, 117, -41, 93, 117, -41, 93, 120},
      {0, 0, 0, 6, 65, -102, 56, 31, -31, -40},
      {0, 0, 0, 6, 65, -102, 84, 7, -8, 118},
      {0, 0, 0, 6, 65, -102, 96, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, -128, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, -96, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, -64, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, -32, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, 0, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, 32, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, 64, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, 96, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, -128, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, -96, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, -64, 63, -61, -80},
      {0, 0, 0, 6, 65, -101, -32, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, 0, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, 32, 63, -61, -80},
      {0, 0, 0, 6, 65, -102, 64, 59, -61, -80},
      {0, 0, 0, 6, 65, -102, 96, 55, -61, -80}
  };

  /**
   * Twenty, one per row of FRAMES.
   */
  public static final int FRAME_COUNT = FRAMES.length;
  public static final int AVERAGE_FRAME_SIZE_BYTES = 10;

  public static VideoStreamMetadata getMetadata() {
    // Passes null and 0 for the third and fourth arguments; only the codec, the dimensions and the
    // extradata carry values here.
    return new VideoStreamMetadata(Codec.H264, new Dimension(WIDTH, HEIGHT), null, 0, EXTRADATA);
  }

}
