/*
 * A supported-version range given by min and max version strings.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class PssAndroidSupportedVersionAdto {

  public String minVersion;
  public String maxVersion;

}
