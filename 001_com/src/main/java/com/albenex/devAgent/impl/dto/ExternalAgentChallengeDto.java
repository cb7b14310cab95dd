/*
 * Carries a challenge string with the fingerprint and description of a key.
 */
package com.albenex.devAgent.impl.dto;

public class ExternalAgentChallengeDto {
    public String challenge;
    public String keyFingerprint;
    public String keyDesc;
}
