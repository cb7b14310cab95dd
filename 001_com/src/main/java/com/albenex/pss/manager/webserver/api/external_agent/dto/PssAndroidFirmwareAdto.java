/*
 * Android firmware report: board, current and expected versions, a list of supported version
 * ranges and a filesystem tag.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

public class PssAndroidFirmwareAdto {

  public String board;
  
  public String currentVersion;
  public String expectedVersion;
  /**
   * Each entry is a min/max pair, as defined in PssAndroidSupportedVersionAdto.
   */
  public List<PssAndroidSupportedVersionAdto> supportedVersions;
  
  public String filesystemTag;

}
