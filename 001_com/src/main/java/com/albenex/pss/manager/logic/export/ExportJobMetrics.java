/*
 * Timing and video figures for one export job run, given to jobComplete() and rendered as one
 * readable line.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportJob;

public class ExportJobMetrics {

  public String node;
  public long exportElapsedTimeMs;
  public long ffmpegElaspedTimeMs;
  public long copyElapsedTimeMs;
  public long otherElapsedTimeMs;
  public double videoDurationSecs;
  public String videoResolution;
  /**
   * Package-private and set outside this class; toString() prints null if it was never set.
   */
  ExportJob.ExportJobState result;

  ExportJobMetrics(String node) {
    this.node = node;
  }

  /**
   * Seconds of video produced per second of ffmpeg time; e.g. 120 s of video in 60000 ms gives 120
   * / 60.0 = 2.0. A zero or negative ffmpeg time returns 0.0 instead of dividing.
   */
  public double calculateSpeed() {
    if (ffmpegElaspedTimeMs > 0) {
      return videoDurationSecs / (ffmpegElaspedTimeMs / 1000.0);
    } else {
      return 0.0;
    }
  }

  @Override
  public String toString() {
    // Milliseconds are shown as seconds to one decimal place, and speed to two; a null resolution
    // prints as "unknown".
    return "worker=" + node +
            ", result=" + result +
            ", execution=" + String.format("%.1f", exportElapsedTimeMs / 1000.0) + "s" +
            ", ffmpeg=" + String.format("%.1f", ffmpegElaspedTimeMs / 1000.0) + "s" +
            ", copy=" + String.format("%.1f", copyElapsedTimeMs / 1000.0) + "s" +
            ", otherTasks=" + String.format("%.1f", otherElapsedTimeMs / 1000.0) + "s" +
            ", duration=" + String.format("%.1f", videoDurationSecs) + "s" +
            ", resolution=" + (videoResolution != null ? videoResolution : "unknown") +
            ", speed=" + String.format("%.2f", calculateSpeed()) + "x";
  }
}
