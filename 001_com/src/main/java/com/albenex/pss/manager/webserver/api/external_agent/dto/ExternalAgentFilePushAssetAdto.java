/*
 * Reports whether one asset of a multi-file push upload is finished.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentFilePushAssetAdto
{
    public boolean done;

    public ExternalAgentFilePushAssetAdto(boolean done)
    {
        this.done = done;
    }
}
