package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Which proximity-alert (PAR) protocol versions a device's BLE firmware supports.
 */
public class PssBleCapabilitiesAdto {
  /**
   * The flags are independent; a device may report both, either or neither.
   */
  public boolean supportsParv1;
  public boolean supportsParv2;
}
