/*
 * A push-upload request that creates an upload for a file, with its metadata.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentFilePushCreateRequestAdto extends ExternalAgentFilePushBaseRequestAdto
{
    public ExternalAgentFileAdto file;
    public ExternalAgentFilePushMetadataAdto metadata;
}
