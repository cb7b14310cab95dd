package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The legacy (v1) proximity-alert (PAR) settings: the group the device belongs to and its
 * policies.
 */
public class ParSettingsAdto {
  /**
   * A short, so group ids range from -32768 to 32767.
   */
  public short groupId;
  public String guid;
  public ParAdvertismentPolicy advertismentPolicy;
  public ParEventPolicy eventPolicy;
}
