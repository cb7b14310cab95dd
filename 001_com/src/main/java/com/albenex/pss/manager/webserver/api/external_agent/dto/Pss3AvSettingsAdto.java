/*
 * Holds the stored and streamed disable strings, the only AV settings carried in the Pss3 settings
 * payload.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class Pss3AvSettingsAdto {
  
  public String storedDisable;
  public String streamedDisable;

}
