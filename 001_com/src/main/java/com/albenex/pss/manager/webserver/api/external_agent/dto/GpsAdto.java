package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * GPS settings sent to a device.
 */
public class GpsAdto {
  /**
   * The only GPS option sent; a device gets just on or off.
   */
  public boolean enable;
}
