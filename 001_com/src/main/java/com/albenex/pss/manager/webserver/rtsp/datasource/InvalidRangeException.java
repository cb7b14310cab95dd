package com.albenex.pss.manager.webserver.rtsp.datasource;

/** Represents an invalid range to play from */
public class InvalidRangeException extends Exception {
  /**
   * Thrown by RtspDataSource.play when the requested range cannot be served.
   */
  private static final long serialVersionUID = 1L;
}
