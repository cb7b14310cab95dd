package com.albenex.codecserver;

public class CodecRequestDto {
  public CodecServerCommand command;
  public Integer correlator; // may be null

  public Integer handle;
  /**
   * Gives the length of the packet data that goes with this request.
   */
  public Integer packetDataLength;

  /** for filtergraph creation only. */
  public Integer encodeContextHandle;

  /** for create encoder/decoder use only. */
  public CodecContextValues codecContextValues;

  /** for create filtergraph only. */
  public FilterGraphValues filterGraphValues;
  public FilterFrameInfo filterInfo;

  public Integer filterGraphHandle;

  /** Transcode audio only. */
  public Integer decodeContextHandle;

  /** Transcode audio only. */
  public Integer frameSkip;
  /**
   * Read only by the transcode audio command.
   */
  public Integer fbSampleCount;
}
