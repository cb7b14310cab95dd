package com.albenex.codecserver;

public class CodecResponseDto {

  public Status status;
  /** Just to correlate the response with the request. */
  public Integer correlator;
  /** videoOnly. */
  public int frameDisplaySeq;
  /** videoOnly. */
  public Boolean sync;
  /**
   * Gives the length of the packet data that goes with this response.
   */
  public Integer packetDataLength;
  /** audio only. */
  public Integer odometer;

}
