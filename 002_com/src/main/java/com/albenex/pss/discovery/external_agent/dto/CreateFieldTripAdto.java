/*
 * Groups field trip, device and base station numbers with a UUID string.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFieldTripAdto {

  public int fieldTripIdentifier;
  public int deviceIdentifier;
  public int basestationIdentifier;
  public String uuid;

}
