/*
 * Carries a certificate signing request from a device, together with its agent, device id and
 * purpose.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentDeviceCsrAdto
{
    public String agentId;
    public String did;
    public GenerateCertificatePurpose purpose;
    public String csr;
}
