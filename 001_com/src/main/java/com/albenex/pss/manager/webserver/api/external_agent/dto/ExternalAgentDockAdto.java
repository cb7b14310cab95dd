/*
 * Reports one dock's identifier together with its firmware upgrade, security and certificate
 * status.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class ExternalAgentDockAdto
{
    @Schema(description = "The unique identifier for this dock")
    public String did;
    @Schema(description = "Firmware upgrade status")
    public UpgradeStatusAdto upgradeStatus;
    @Schema(description = "Security related status")
    public ExternalAgentSecurityAdto security;
    @Schema(description = "Certificates used")
    public CertificatesAdto certificates;
}
