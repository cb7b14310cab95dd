/*
 * Derives the audio encoding parameters for each supported output codec: sample rate, bit rate,
 * bits per sample, frame size, channel count, gain limit and encoder sample format. The static
 * compute entry point dispatches on the codec's database value to a per-codec factory. The
 * factories combine source stream metadata, client parameters and the quality-to-bit-rate mapping,
 * then snap bit rates and sample rates onto fixed sorted tables through getBestValueInArray. An
 * instance can be turned back into stream metadata with the encoder's codec data attached, and
 * forPassthrough builds one straight from source metadata without re-encoding.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.AudioSampleFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.aac.AacUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

/**
 * Holds parameters used for sending encoded audio.
 */
public class AudioOutputCodecValues {
  /**
   * Must stay sorted ascending because getBestValueInArray looks values up with
   * Arrays.binarySearch; the Vorbis factory snaps onto this table as well.
   */
  private static int[] VALID_MP3_BIT_RATES = new int[] {
      32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000
  };

  private static int[] MPEG1_LAYER3_SAMPLE_RATES = new int[] {
      44100
  };

  /**
   * Sorted ascending for the binary search; AAC rates are rounded up onto this table, clamped to
   * 48000.
   */
  private static int[] VALID_AAC_SAMPLE_RATE = new int[] {
    16000, 22050, 24000, 32000, 44100, 48000
  };

  private static boolean USE_FDK_AAC = true;

  /**
   * Picks the sample format handed to the AAC encoder: S16 while USE_FDK_AAC is true, otherwise
   * planar float.
   */
  private static AudioSampleFormat AAC_ENCODER_SAMPLE_FORMAT = USE_FDK_AAC ? AudioSampleFormat.S16 : AudioSampleFormat.FLTP;

  public static final int AAC_LIVE_SAMPLE_RATE = 44100;
  public static final int AAC_LIVE_BIT_RATE = 64000;
  public static final int G711_BIT_RATE = 64000;
  public static final int G711_SAMPLE_RATE = 8000;
  public static final int AUDIO_STREAMING_CHANNELS = 1;

  public final Codec outputCodec;
  public final int sampleRate;
  public final int bitRate;
  public final int mpegVersion;
  public final int samplesPerFrame;
  public final int bitsPerSample;
  public final int outputChannels;
  /**
   * Nullable; the G711 and 32-bit float PCM factories pass null.
   */
  public final Double maxGain;
  public final AudioSampleFormat sampleFormat;

  AudioOutputCodecValues(Codec outputCodec, int sampleRate, int bitsPerSample, int bitRate, int mpegVersion, int samplesPerFrame,
      int outputChannels, Double maxGain, AudioSampleFormat sampleFormat) {
    this.outputCodec = outputCodec;
    this.sampleRate = sampleRate;
    this.bitsPerSample = bitsPerSample;
    this.bitRate = bitRate;
    this.samplesPerFrame = samplesPerFrame;
    this.outputChannels = outputChannels;
    this.mpegVersion = 1;
    this.maxGain = maxGain;
    this.sampleFormat = sampleFormat;
  }

  /**
   * Returns null for any codec without a case, so callers must handle an unsupported output codec.
   */
  public static AudioOutputCodecValues compute(Codec outputCodec, AudioStreamMetadata audioMeta, ClientCodecParams clientParams) {
    switch (outputCodec.dbValue()) {
      case Codec.MP3_ID:
        return computeMp3(audioMeta, clientParams);
      case Codec.VORBIS_ID:
        return computeOggVorbis(audioMeta, clientParams, audioMeta.channels);
      case Codec.AAC_ID:
        return computeAac(audioMeta, clientParams);
      case Codec.PCM_S16LE_ID:
        return computePcmS16Le(audioMeta, outputCodec, clientParams);
      case Codec.PCM_F32LE_ID:
        return computePcmF32Le(audioMeta, outputCodec);
      case Codec.ALAW_ID:
      case Codec.ULAW_ID:
        return computeG711(outputCodec);
      default:
        return null;
    }
  }

  public static AudioOutputCodecValues computeMp3(AudioStreamMetadata audioMeta, ClientCodecParams clientParams) {
    // The quality mapping's bit rate is rounded down to a valid MP3 rate, and the sample rate is
    // then snapped onto the single MPEG-1 Layer III entry, so it always comes out 44100; channels
    // are capped at stereo.
    int bitRate = getValidMp3BitRate(PlayQualityCodecMapping.findMapping(Codec.MP3, clientParams, null).audioBitRate());
    int sampleRate = getValidMp3SampleRate(audioMeta.sampleRate, bitRate);
    return new AudioOutputCodecValues(Codec.MP3, sampleRate, 16, bitRate, 1 /* mpeg version */, 1152 /* samples per frame
                                                                                                     */,
        Math.min(audioMeta.channels, 2), audioMeta.maxGain, AudioSampleFormat.S16P);
  }

  public static AudioOutputCodecValues computeAac(AudioStreamMetadata audioMeta, ClientCodecParams clientParams) {
    int bitRate;
    int sampleRate;

    // Clients reporting the agent string "live" get the fixed 44100 Hz / 64 kbps settings and skip
    // the quality mapping.
    if ("live".equals(clientParams.agentString())) {
      bitRate = AAC_LIVE_BIT_RATE;
      sampleRate = AAC_LIVE_SAMPLE_RATE;
    } else {
      bitRate = PlayQualityCodecMapping.findMapping(Codec.AAC, clientParams, null).audioBitRate();
      // Limit sample rate to half the bit rate
      sampleRate = getBestValueInArray(Math.min(audioMeta.sampleRate, bitRate / 2), VALID_AAC_SAMPLE_RATE, false);
    }
    // A channel count sent by the client wins; otherwise the source's channels are capped at two.
    int channels = Optional.ofNullable(clientParams.audioChannels()).orElse(Math.min(2, audioMeta.channels));

    return new AudioOutputCodecValues(Codec.AAC, sampleRate, 32, bitRate, 1 /* mpeg version */, 1024 /* samples per frame */,
        channels, clientParams.maxGain(), AAC_ENCODER_SAMPLE_FORMAT);
  }

  /**
   * Picks the highest valid mp3 bit rate not above the given maximum (or the lowest valid one).
   */
  private static int getValidMp3BitRate(int maxBitRate) {
    return getBestValueInArray(maxBitRate, VALID_MP3_BIT_RATES, true);
  }

  private static int getValidMp3SampleRate(int desiredSampleRate, int bitRate) {
    return getBestValueInArray(desiredSampleRate, MPEG1_LAYER3_SAMPLE_RATES, false);
  }

  /**
   * With a miss, binarySearch returns -(insertion point) - 1, so the next line recovers the index
   * of the first larger entry. Example: 100000 among the MP3 rates gives insertion point 7
   * (112000); choosing lower steps back to 6 and returns 96000. Out-of-range results are clamped,
   * so 10000 yields 32000 and 400000 yields 320000.
   */
  private static int getBestValueInArray(int desiredValue, int[] validValues, boolean chooseLowerValue) {
    int index = Arrays.binarySearch(validValues, desiredValue);
    if (index >= 0) {
      return desiredValue;
    }
    index = -(index + 1);
    if (chooseLowerValue) {
      // Stepping back one slot turns "next larger" into "next smaller", which can reach -1 when
      // the desired value is below every entry.
      --index;
    }
    if (index < 0) {
      index = 0;
    }
    if (index > validValues.length - 1) {
      index = validValues.length - 1;
    }
    return validValues[index];
  }

  public static AudioOutputCodecValues computeOggVorbis(AudioStreamMetadata audioMeta, ClientCodecParams clientParams,
      int outputChannels) {
    int bitRate = getValidMp3BitRate(PlayQualityCodecMapping.findMapping(Codec.VORBIS, clientParams, null).audioBitRate());
    // The source sample rate is passed through unchanged; only the bit rate is snapped.
    int sampleRate = audioMeta.sampleRate;
    return new AudioOutputCodecValues(Codec.VORBIS, sampleRate, 16, bitRate, 0 /* mpeg version */,
        1024 /* samples per frame TODO */, outputChannels, clientParams.maxGain(), AudioSampleFormat.FLTP);
  }

  public static AudioOutputCodecValues computeG711(Codec outputCodec) {
    int sampleRate = G711_SAMPLE_RATE;
    int bitRate = G711_BIT_RATE;

    // Derives bits per sample from the fixed constants: 64000 / 8000 = 8.
    int bitsPerSample = bitRate / sampleRate; // effectively just 8 for now.
    return new AudioOutputCodecValues(outputCodec, sampleRate, bitsPerSample, bitRate, 0 /* mpeg version */, 400 /*
                                                                                                                  * samples per
                                                                                                                  * frame TODO
                                                                                                                  */,
        AUDIO_STREAMING_CHANNELS, null, AudioSampleFormat.S16);
  }

  public static AudioOutputCodecValues computePcmF32Le(AudioStreamMetadata audioMeta, Codec outputCodec) {
    return new AudioOutputCodecValues(outputCodec, 44100, 32, audioMeta.sampleRate * 32, 0, 400, 1, null, AudioSampleFormat.FLTP);
  }

  public static AudioOutputCodecValues computePcmS16Le(AudioStreamMetadata audioMeta, Codec outputCodec,
      ClientCodecParams clientParams) {
    // A client-requested sample rate overrides the source rate; the bit rate is mono 16-bit, so
    // 16000 Hz gives 256000.
    int sampleRate = clientParams.sampleRate() != null ? clientParams.sampleRate() : audioMeta.sampleRate;
    return new AudioOutputCodecValues(outputCodec, sampleRate, 16, sampleRate * 16, 0, 400, 1, clientParams.maxGain(),
        AudioSampleFormat.S16);
  }

  /**
   * Copies the encoder's remaining bytes through slice(), so the caller's buffer position is not
   * advanced; a null buffer leaves the codec data null.
   */
  public AudioStreamMetadata toStreamMetadata(ByteBuffer encoderMeta) {
    byte[] codecData = null;
    if (encoderMeta != null) {
      codecData = new byte[encoderMeta.remaining()];
      encoderMeta.slice().get(codecData);
    }
    return new AudioStreamMetadata(outputCodec, sampleRate, bitsPerSample, outputChannels, codecData, null);
  }

  public static AudioOutputCodecValues forPassthrough(AudioStreamMetadata audioMetadata) {
    // Only AAC gets a real frame size from AacUtil; every other codec is marked with -1, and the
    // sample format is left null because nothing is encoded.
    int samplesPerFrame = audioMetadata.codec == Codec.AAC ? AacUtil.getSamplesPerAacFrame(audioMetadata) : -1;
    // default bps = 192Kbps when unknown
    return new AudioOutputCodecValues(audioMetadata.codec, audioMetadata.sampleRate, audioMetadata.sampleBits,
        (audioMetadata.bps == null ? 192000 : audioMetadata.bps.intValue()), 1 /* mpeg version TODO */, samplesPerFrame,
        audioMetadata.channels, audioMetadata.maxGain, null);
  }
}
