/*
 * Holds the agent, device and file identifiers shared by the push-upload request types that extend
 * it.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentFilePushBaseRequestAdto
{
    public String agentId;
    public String did;
    public String fileId;
}
