/*
 * Reasons a stream ended. toString(String) prefixes the error text only for ERROR and returns the
 * plain constant name otherwise.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

public enum RtspDataStreamEndReason {
  CLOSED,
  PAUSED,
  EOF,
  ERROR;

  public String toString(String error) {
    if (this == ERROR) {
      return "error: " + error;
    } else {
      return toString();
    }
  }
}
