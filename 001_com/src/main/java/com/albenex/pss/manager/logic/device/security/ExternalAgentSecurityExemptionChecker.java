/*
 * Decides whether an agent session skips the security checks, using two switches fixed at
 * construction: one exempts connections flagged private, the other exempts agents registered with
 * the vbcompanion type. Either condition alone is enough.
 */
package com.albenex.pss.manager.logic.device.security;

import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;

public class ExternalAgentSecurityExemptionChecker {

    private final boolean isVbCompanionAgentExempt;
    private final boolean privateConnectionsExempt;

    public ExternalAgentSecurityExemptionChecker(boolean isVbCompanionAgentExempt, boolean privateConnectionsExempt) {
        this.isVbCompanionAgentExempt = isVbCompanionAgentExempt;
        this.privateConnectionsExempt = privateConnectionsExempt;
    }

    public boolean isExempt(ExternalAgentSession agentSession, boolean privateConnection) {
        if (privateConnectionsExempt && privateConnection) {
            return true;
        }

        // getAgentType gives null for a session without a registered agent, which never equals
        // vbcompanion, so such sessions are not exempt by type.
        if (isVbCompanionAgentExempt && getAgentType(agentSession) == ExternalAgentType.vbcompanion) {
            return true;
        }

        return false;
    }

    private static ExternalAgentType getAgentType(ExternalAgentSession agentSession) {
        var registeredAgent = agentSession.getRegisteredAgent();
        if (registeredAgent == null) {
            return null;
        }
        return registeredAgent.agentType;
    }
}
