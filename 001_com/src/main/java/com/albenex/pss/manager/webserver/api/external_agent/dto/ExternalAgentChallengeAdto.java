/*
 * Carries a challenge string together with the fingerprint and description of a key.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentChallengeAdto {
    public String challenge;
    public String keyFingerprint;
    public String keyDesc;
}
