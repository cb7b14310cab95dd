package com.albenex.codecserver;

import java.util.Map;
import java.util.Objects;

// Corresponds to the CodecContextValues in codecserver

public class CodecContextValues {

  public CodecServerCodec codecId;
  public String encoderName;
  public Integer width, height;
  public PixelFormat pixFmt;
  /** int(0=unlimited=unknown, 1=tv, 2=pc). */
  public ColourRange range;
  // Values of 31-1(high quality-low quality) should be passed when creating an H.264 encoder context.
  // Other encoders will probably result in an AVERROR. 0 or unset means derive a value using defaults.
  public Integer qscale;
  public Integer gopSize;
  /** Each ('key', 'value') tuple in the map is set in the AVDictionary passed to avcodec_open2. */
  public Map<String, String> opts;

  public static final int MP2_FRAME_SIZE = 1152;
  public Integer frameSize;

  // BITS PER CHANNEL
  public static final int MP2_BITS_PER_CODED_SAMPLE = 16;
  /**
   * Extra data is not compared by equals.
   */
  public Integer extraDataLength;

  // BIT RATE - Multiply by the number of channels.
  public static final int BIT_RATE_128K = 128000;
  /**
   * For example, 128000 on two channels gives 256000.
   */
  public static final int BIT_RATE_192K = 192000;
  /**
   * Bit flags that can be OR-ed together, for example LEFT|RIGHT = 3.
   */
  public static final int CHANNEL_LEFT = 1;
  public static final int CHANNEL_RIGHT = 2;
  public static final int CHANNEL_CENTER = 4;

  public AudioChannelValues audioChannelValues;

  public static class AudioChannelValues {
    // A 2-channel audio frame encodes 2 samples in the data[] arrays - one for each of its 2 channels.
    public AudioSampleFormat sampleFmt;
    public Integer bitRate;  // Some codecs only support limited bit-rates
    public Integer sampleRate;
    public Integer bitsPerCodedSample;
    public Integer channels;

    @Override
    public boolean equals (Object o) {
      return o == this || o instanceof AudioChannelValues && equals((AudioChannelValues) o);
    }

    public boolean equals (AudioChannelValues that) {
      return this.sampleFmt == that.sampleFmt
        && Objects.equals(this.bitRate, that.bitRate)
        && Objects.equals(this.sampleRate, that.sampleRate)
        && Objects.equals(this.bitsPerCodedSample, that.bitsPerCodedSample)
        && Objects.equals(this.channels, that.channels);
    }
  }

  @Override
  public boolean equals (Object o) {
    return o == this || o instanceof CodecContextValues && equals((CodecContextValues) o);
  }

  public boolean equals (CodecContextValues that) {
    // encoderName, range, gopSize, opts and extraDataLength are left out of the comparison. Null
    // fields count as equal only to null.
    return this.codecId == that.codecId
      && Objects.equals(this.width, that.width)
      && Objects.equals(this.height, that.height)
      && this.pixFmt == that.pixFmt
      && Objects.equals(this.qscale, that.qscale)
      && Objects.equals(this.frameSize, that.frameSize)
      && Objects.equals(this.audioChannelValues, that.audioChannelValues);
  }

  // Upper bound on the size of a single packet's data.
  public static final int MAX_PACKET_SIZE = 35 * 1024 * 1024;

}
