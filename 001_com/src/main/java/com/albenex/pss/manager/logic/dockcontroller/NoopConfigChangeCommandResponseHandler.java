/*
 * A response handler that ignores every response, for config-change commands whose replies need no
 * follow-up.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.ConfigChangeExternalAgentCommandResponseHandler;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

public class NoopConfigChangeCommandResponseHandler implements ConfigChangeExternalAgentCommandResponseHandler {

    public NoopConfigChangeCommandResponseHandler() {}

    @Override
    public void handleResponse(ExternalAgentCommandResponseAdto response) {}

}
