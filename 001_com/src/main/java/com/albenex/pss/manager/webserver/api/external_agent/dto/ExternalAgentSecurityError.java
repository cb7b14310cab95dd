package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Why a certificate check between an agent and the server failed: the server's check of the
 * agent's client certificate (CLIENT), or the agent's check of the server's certificate, which
 * it reports in its status (SERVER). The names are part of the message keys shown to the user.
 */
public enum ExternalAgentSecurityError {
    EXPIRED_CLIENT,
    INVALID_CLIENT_CERT,
    INVALID_CLIENT_CERT_CHAIN,
    CLIENT_NOT_YET_VALID,
    /**
     * The SERVER values are what an agent reports in ExternalAgentSecurityAdto.error; the CLIENT
     * ones come from the server's own check.
     */
    EXPIRED_SERVER,
    INVALID_SERVER_CERT,
    INVALID_SERVER_CERT_CHAIN,
    SERVER_NOT_YET_VALID
}
