/*
 * Carries an agent's status report: sequence numbers, responses to earlier commands and its
 * devices' current status; lastSequenceNumber is boxed, so it may be null.
 */
package com.albenex.devAgent.impl.dto;

import java.util.List;

public class ExternalAgentStatusDto {
    public String agentId;
    public Integer lastSequenceNumber;
    public int sequenceNumber;
    public List<ExternalAgentCommandResponseDto> commandResponses;
    public List<ExternalAgentDeviceDto> deviceStatuses;
}
