/*
 * Carries the single timestamp of a recording bookmark sent to or received from a device.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Date;

public class PostRecordingBookmarkAdto {

  public Date timestamp;
  
  /**
   * The protected no-arg constructor lets reflection-based deserializers build an instance, while
   * callers in code must supply the timestamp.
   */
  @SuppressWarnings("unused")
  protected PostRecordingBookmarkAdto() {
  }
  
  public PostRecordingBookmarkAdto(Date timestamp) {
    this.timestamp = timestamp;
  }

}
