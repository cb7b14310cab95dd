package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Why a certificate check between an agent and the server failed. The names are part of the
 * message keys shown to the user.
 */
public enum ExternalAgentSecurityError {
    EXPIRED_CLIENT,
    INVALID_CLIENT_CERT,
    INVALID_CLIENT_CERT_CHAIN,
    CLIENT_NOT_YET_VALID
}
