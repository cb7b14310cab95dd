/*
 * Extends inherited audio metadata with an RTP clock rate and an optional factory that builds a
 * depacketizer around a given timestamp conditioner. Equality adds the clock to the inherited
 * comparison, so two otherwise identical tracks with different clocks are unequal.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.util.function.Function;

public class RtspAudioStreamMetadata extends AudioStreamMetadata {

  public final int clock;

  private final Function<StreamTimestampConditioner, RtpDepacketizer> depacketizerFactory;

  public RtspAudioStreamMetadata(AudioStreamMetadata asm, int clock,
      Function<StreamTimestampConditioner, RtpDepacketizer> depacketizerFactory) {
    super(asm.codec, asm.sampleRate, asm.sampleBits, asm.channels, asm.channelMode, asm.codecData, asm.maxGain);
    this.clock = clock;
    this.depacketizerFactory = depacketizerFactory;
  }

  public RtpDepacketizer createDepacketizer(StreamTimestampConditioner tscond) {
    // Returns null when the instance was built without a factory, so callers must handle a missing
    // depacketizer.
    return (depacketizerFactory != null) ? depacketizerFactory.apply(tscond) : null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RtspAudioStreamMetadata && isEqual((RtspAudioStreamMetadata) o);
  }

  private boolean isEqual(RtspAudioStreamMetadata o) {
    return o.clock == clock && super.isEqual(o);
  }

  @Override
  public String toString() {
    // Produces the codec, then clock, sample rate, sample bits and channel count, joined as "codec
    // clock-rate-bits-channels".
    return codec + " " + clock + "-" + sampleRate + "-" + sampleBits + "-" + channels;
  }
}
