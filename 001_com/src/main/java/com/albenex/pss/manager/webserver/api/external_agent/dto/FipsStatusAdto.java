package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Whether a device can run in FIPS mode and whether it does.
 */
public class FipsStatusAdto {
  public Boolean capable;
  /**
   * A primitive has no unknown state: when unset it reads false.
   */
  public boolean enabled;

  /**
   * A device that does not say it is capable is taken as not capable.
   */
  public boolean isFipsCapable() {
    return Boolean.TRUE.equals(capable);
  }
}
