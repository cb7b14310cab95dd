package com.albenex.codecserver;

import java.util.Locale;

/** Correspond to values of AVSampleFormats. */
public enum AudioSampleFormat {
  // Names matter as they are passed to the codecserver server.
  S16,
  S16P,
  FLTP,
  FLT;

  /**
   * The lower-case constant name is the form sent to the server, for example S16P becomes "s16p".
   */
  private String ffmpegName = name().toLowerCase(Locale.ENGLISH);
  public String getFfmpegName () {
    return ffmpegName;
  }
}
