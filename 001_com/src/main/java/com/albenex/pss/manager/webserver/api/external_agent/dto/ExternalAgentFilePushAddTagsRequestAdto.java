/*
 * A push-upload request that attaches string key-value tags to a file.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Map;

public class ExternalAgentFilePushAddTagsRequestAdto extends ExternalAgentFilePushBaseRequestAdto
{
    public Map<String, String> tags;
}
