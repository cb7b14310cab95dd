/*
 * Callback contract that receives an external agent's reply to a configuration change command.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

public interface ConfigChangeExternalAgentCommandResponseHandler {
    void handleResponse(final ExternalAgentCommandResponseAdto r);
}
