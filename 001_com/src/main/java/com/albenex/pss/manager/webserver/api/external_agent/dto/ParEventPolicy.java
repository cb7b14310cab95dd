package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * When a device triggers on a proximity-alert (PAR) beacon it receives; names are the device's.
 */
public class ParEventPolicy {
  public boolean enable;
  public boolean trigger_when_docked;
  public int trigger_after_undocked_delay_ms;
  /**
   * An int, so the usual negative RSSI values fit.
   */
  public int min_rssi;
}
