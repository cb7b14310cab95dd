/*
 * Carries the single response string given back for a challenge.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentChallengeResponseAdto {
    public String response;
}
