/*
 * Tells the agent whether a push upload has completed.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentFilePushCompleteResponseAdto
{
    public boolean completed;

    /**
     * A static factory that sets the flag on a new instance. The class has no constructor with
     * arguments.
     */
    public static ExternalAgentFilePushCompleteResponseAdto create(boolean completed)
    {
        ExternalAgentFilePushCompleteResponseAdto adto = new ExternalAgentFilePushCompleteResponseAdto();
        adto.completed = completed;
        return adto;
    }
}
