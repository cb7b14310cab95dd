package com.albenex.codecserver;

// Corresponds to codec ids codecserver, though that doesn't expose all PCM types.
public enum CodecServerCodec {
  // As we don't use the ffmpeg codec ids revert to the codecserver enum.
  NONE,
  //--------------------------------------------
  MJPEG,
  MPEG4,
  H264,
  H265,
  //--------------------------------------------
  PCM_S16LE,
  PCM_MULAW,
  PCM_ALAW,
  PCM_F32LE,
  //--------------------------------------------
  ADPCM_MS,
  MP2,
  MP3,
  AAC,
  VORBIS,
  //--------------------------------------------
  MPEG2VIDEO,
  PNG,
  BMP,
  GIF;

  /**
   * Every codec other than the three still-image formats needs a flush after its last packet,
   * including any added later.
   */
  public boolean decoderRequiresFlush () {
    // Still-image codecs decode each packet in one go, so they don't require a flush.
    switch (this) {
      case PNG:
      case BMP:
      case GIF:
        return false;
      default:
        return true;
    }
  }
}
