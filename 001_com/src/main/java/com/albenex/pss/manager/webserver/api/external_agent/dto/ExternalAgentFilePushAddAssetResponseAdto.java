/*
 * Lists the chunk uploads the agent must perform for an added asset.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

public class ExternalAgentFilePushAddAssetResponseAdto
{
    public List<ExternalAgentFilePushChunkUploadAdto> chunks;
}
