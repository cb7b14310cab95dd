package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.VmaSecurityConfig;

/**
 * What an agent reports of its own check of the server: whether it trusts the server's
 * certificate, why not, and the security mode it runs in.
 */
public class ExternalAgentSecurityAdto {
    public boolean trust;
    /**
     * The class does not tie error to trust; read error when trust is false.
     */
    public ExternalAgentSecurityError error;
    public VmaSecurityConfig.VmaSecurityMode mode;
}
