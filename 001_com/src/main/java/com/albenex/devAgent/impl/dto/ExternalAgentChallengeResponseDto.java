/*
 * Carries the single response string returned for a challenge.
 */
package com.albenex.devAgent.impl.dto;

public class ExternalAgentChallengeResponseDto {
    public String response;
}
