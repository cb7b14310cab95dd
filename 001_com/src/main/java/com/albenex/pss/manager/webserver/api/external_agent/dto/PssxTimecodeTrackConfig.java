/*
 * Timecode overlay configuration: a format string and a map of named fields, plus the
 * offset-append flag and Golomb parameter.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Map;

public class PssxTimecodeTrackConfig {
  
  public String format;
  
  public Map<String, String> fields;
  
  /**
   * These initializers apply whenever the instance is built through its no-arg constructor, so
   * when JSON omits them they stay true and 2.
   */
  public boolean appendFieldOffsets = true;
  
  public Integer fieldOffsetsGolombM = 2;

}
