package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * When a device advertises its proximity-alert (PAR) beacon; names are the device's.
 */
public class ParAdvertismentPolicy {
  public boolean enable;
  public boolean advertise_when_docked;
  /**
   * Both delays are int milliseconds, so the largest is about 24.8 days.
   */
  public int advertise_after_undocked_delay_ms;
  public int advertise_max_ms;
}
