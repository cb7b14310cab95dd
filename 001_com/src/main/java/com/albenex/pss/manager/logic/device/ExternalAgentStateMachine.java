/*
 * Declares what an agent state machine must offer: a kick that carries a reason, and command
 * sending with a response handler. Handlers must implement handleResponse; handleAbandoned does
 * nothing unless overridden.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

public interface ExternalAgentStateMachine {
    void kick(String reason);
    void sendCommand(ExternalAgentCommandAdto command, boolean logCallers, final CommandResponseHandler resultHandler);

    public static abstract class CommandResponseHandler {
        /**
         * Handle the response to a command
         */
        public abstract void handleResponse(ExternalAgentCommandResponseAdto completion);

        /**
         * Default command abandoned implementation (do nothing)
         */
        public void handleAbandoned() {}
    }
}
