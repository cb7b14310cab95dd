/*
 * A push-upload request that adds one asset element, with a digest of its content. The identity
 * fields come from the base request.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.DigestAdto;

public class ExternalAgentFilePushAddAssetRequestAdto extends ExternalAgentFilePushBaseRequestAdto
{
    public ExternalAgentFileElementAdto asset;
    public DigestAdto digest;
}
