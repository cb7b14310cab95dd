/*
 * Settings payload that bundles an estate id, a group id, a time window in seconds and the
 * advertisement and event policies. Boxed timeWindowS can be null when the value is absent.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

public class ParV2SettingsAdto {

  public String estateId;
  
  /**
   * Marked with JsonRedact, so the metadata redaction handling treats this id specially when the
   * object is written as JSON.
   */
  @JsonRedact
  public String groupId;
  
  public Integer timeWindowS;
  
  public ParV2AdvertismentPolicy advertismentPolicy;
  
  public ParV2EventPolicy eventPolicy;

}
