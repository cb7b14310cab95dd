package com.albenex.pss.discovery.external_agent.dto;

import java.util.List;

public class ExternalAgentStatusAdto {

  public String agentId;

  /** May be <code>0</code>, first update may not be 1. There are no defined restrictions on what
   * sequence numbers look like other than it being an increasing value.
   */
  public int sequenceNumber;

  /** Equal to the sequence number of the previous status, or <code>null</code> if this is the
   * first update. Can be used to restart the discovery process by clearing {@link #lastSequenceNumber}.
   */
  public Integer lastSequenceNumber;

  public List<ExternalAgentCommandResponseAdto> commandResponses;

  public List<ExternalAgentDeviceAdto> deviceStatuses;

}
