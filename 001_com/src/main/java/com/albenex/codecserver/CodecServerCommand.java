package com.albenex.codecserver;

public enum CodecServerCommand {

  // -------------------------------
  CREATE_DECODER_CONTEXT,
  CREATE_ENCODER_CONTEXT,
  CREATE_AUDIO_FILTER_CONTEXT,
  CREATE_VIDEO_FILTER_CONTEXT,
  TRANSCODE_VIDEO,
  BLUESCREEN_VIDEO,
  TRANSCODE_AUDIO,
  DELETE_CONTEXT;


  public boolean returnsMultipleDataPackets () {
    // The transcoding commands reply with a series of data packets.
    return this == TRANSCODE_AUDIO || this == TRANSCODE_VIDEO || this == BLUESCREEN_VIDEO;
  }
}
