/*
 * Base for a command sent to an external agent. It wraps the command DTO and an executor, and
 * subclasses implement finished to receive the outcome and any response.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.TracingExecutor;

public abstract class ExternalAgentCommand {

    private final TracingExecutor executor;
    private final ExternalAgentCommandAdto commandAdto;

    /**
     * ABANDONED is what the command processor reports when there is no session to send to.
     */
    public enum Result {
        SUCCESS,
        FAILED,
        ABANDONED
    }

    public ExternalAgentCommand(TracingExecutor executor, ExternalAgentCommandAdto adto) {
        this.executor = executor;
        this.commandAdto = adto;
    }

    public TracingExecutor getExecutor() {
        return executor;
    }

    public ExternalAgentCommandAdto getCommandAdto() {
        return commandAdto;
    }

    /**
     * Delegates to the DTO's command type, so every command of one type shares the same retry
     * rule.
     */
    public boolean retryOnReconnect() {
        return commandAdto.type.retryOnDisconnect();
    }

    /**
     * Called to inform the command is complete
     */
    public abstract void finished(Result result, ExternalAgentCommandResponseAdto response);

    /**
     * Simpler version of finished since no response will be set
     */
    public void finished(Result result) {
        // Passes a null response, so implementations of the two-argument form must handle null.
        finished(result, null);
    }

    @Override
    public String toString() {
        return commandAdto.toString();
    }
}
