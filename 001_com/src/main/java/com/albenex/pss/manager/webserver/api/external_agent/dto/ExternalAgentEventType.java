/*
 * Kinds of event an agent can report. Only escalation is defined.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public enum ExternalAgentEventType
{
    escalation
}
