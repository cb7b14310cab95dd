package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The PARv2 advertisement policy: the v1 policy plus the identity token the beacon carries and
 * whether other devices may rebroadcast it.
 */
public class ParV2AdvertismentPolicy extends ParAdvertismentPolicy {
  /**
   * Inherits every v1 field, so a v2 policy carries the v1 timings too.
   */
  public String identity_token;
  public boolean allow_rebroadcasting;
}
