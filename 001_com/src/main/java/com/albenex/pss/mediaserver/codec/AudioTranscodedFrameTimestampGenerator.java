/*
 * Produces a presentation time in seconds for each transcoded audio frame, in call order. The
 * first discardEncodedFrameCount calls return NO_TIMESTAMP, the next outputFrameCount calls return
 * times that advance by samplesPerFrame / sampleRate, and later calls return NO_TIMESTAMP again.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;

public class AudioTranscodedFrameTimestampGenerator {
  /**
   * Sentinel far below any real time, meaning the frame must not be emitted.
   */
  public static final double NO_TIMESTAMP = -1000E6;

  private int discardAudioFrameCount;
  private long outputAudioFrameCount;
  private long audioSamplePosition;
  private int audioSampleRate;
  private int audioSamplesPerFrame;

  public AudioTranscodedFrameTimestampGenerator(AudioTranscodeTimingAdjustment audioTiming,
      AudioOutputCodecValues acodecValues, double start, MediaRequestResponseBuilder.TimestampMode timestampMode) {
    discardAudioFrameCount = audioTiming.discardEncodedFrameCount;
    outputAudioFrameCount = audioTiming.outputFrameCount;
    audioSampleRate = acodecValues.sampleRate;
    audioSamplesPerFrame = acodecValues.samplesPerFrame;
    if (timestampMode == MediaRequestResponseBuilder.TimestampMode.FROM_CLIP_START) {
      // Example: at 44100 Hz with a start of 2.0 the position begins at 88200, so the first
      // timestamp is 2.0 and, with 1024-sample frames, the next is 89224 / 44100 ≈ 2.0232.
      audioSamplePosition += Math.round((double) audioSampleRate * start);
    }
  }

  public double getNextFrameTimestamp() {
    if (discardAudioFrameCount > 0) {
      --discardAudioFrameCount;
      return NO_TIMESTAMP;
    }

    if (outputAudioFrameCount == 0) {
      return NO_TIMESTAMP; // past end frame
    }
    --outputAudioFrameCount;
    double timestamp = (double) audioSamplePosition / audioSampleRate;
    audioSamplePosition += audioSamplesPerFrame;
    return timestamp;
  }
}
