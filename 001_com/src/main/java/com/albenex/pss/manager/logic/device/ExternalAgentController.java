/*
 * Interface through which other code queries one external agent: its getDid value and serial
 * number, live session, dock state, VMA security mode, certificates, client-certificate validation
 * result, and whether a given capability is allowed.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

public interface ExternalAgentController {

    String getDid();

    String getSerialNumber();

    boolean isCapabilityAllowed(ExternalAgentCapability capability);

    ExternalAgentSession getAgentSession();

    boolean isDocked();

    VmaSecurityConfig.VmaSecurityMode getSecurityMode();

    CertificatesAdto getCertificates();

    ClientCertificateValidateResult getClientCertificateValidateResult();

    boolean isCapableOfGeneratingClientCertificate();

}
