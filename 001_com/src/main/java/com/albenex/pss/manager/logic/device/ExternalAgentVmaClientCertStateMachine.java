/*
 * Decides whether a device's agent needs a client certificate generated or renewed and, if so,
 * sends a GenerateCertificate command through the owning state machine. Both entry points first
 * pass isReadyForClientCertificate: the device must be docked and able to generate a certificate,
 * the VMA security model and client certificates must both be enabled, and the VMA certificate
 * logic must be able to sign right now. vdsCvmConnected only kicks the state machine, while
 * updateAgentClientCertIfRequired makes the decision. Command responses go to the injected
 * config-change handler.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

public class ExternalAgentVmaClientCertStateMachine {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;
    private final ExternalAgentStateMachine stateMachine;
    private final ExternalAgentController controller;
    private final ConfigChangeExternalAgentCommandResponseHandler configChangeFromCmdResponseHandler;

    public ExternalAgentVmaClientCertStateMachine(
        Logic logic,
        ExternalAgentStateMachine stateMachine,
        ExternalAgentController controller,
        ConfigChangeExternalAgentCommandResponseHandler configChangeFromCmdResponseHandler) {

        this.logic = logic;
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.configChangeFromCmdResponseHandler = configChangeFromCmdResponseHandler;
    }

    void vdsCvmConnected() {

        if (!isReadyForClientCertificate()) {
            return;
        }

        this.stateMachine.kick("cvm ready for issuing client certificates");
    }

    /**
     * Returns true when it goes on to request a key, either for a missing certificate or for one
     * that expires within the minimum length. Returns false when not ready, when there is no
     * validation result or the certificate is unverified, or when the certificate is still valid
     * long enough.
     */
    public boolean updateAgentClientCertIfRequired() {

        if (!isReadyForClientCertificate()) {
            return false;
        }

        String clientThumbprint = getClientCertificateThumbprint();

        if (clientThumbprint == null) {

            // agent does not have a client certificate, get one
            requestGenerateClientKey();
            return true;
        }

        // check the validity of the client certificate
        ClientCertificateValidateResult clientCertificateValidateResult =
            controller.getClientCertificateValidateResult();

        // A certificate that is present but unverified is left alone rather than replaced.
        if (clientCertificateValidateResult == null
            || !clientCertificateValidateResult.verified()) {

            return false;
        }

        // see if the certificate expires soon
        X509Certificate certificate = clientCertificateValidateResult.certificate();

        // Example: with a minimum of 30 days, a certificate ending in 20 days falls before the
        // threshold and is renewed, while one ending in 40 days is kept.
        Instant expiryThreshold =
            DateUtil.getInstantMs().plus(Duration.ofDays(
                logic.getInitSettings().getVMADeviceClientCertificateMinimumLengthDays()));

        Date expiryThresholdDate = new Date(expiryThreshold.toEpochMilli());

        if (certificate.getNotAfter().before(expiryThresholdDate)) {

            LOG.info("DEV %s client certificate will expire %s (threshold is %s), requesting a new one",
                this.controller.getDid(),
                certificate.getNotAfter(),
                expiryThresholdDate);

            // request a generate with CA to 'renew'
            requestGenerateClientKey();
            return true;
        }

        return false;
    }

    private boolean isReadyForClientCertificate() {

        if (!controller.isDocked() || !controller.isCapableOfGeneratingClientCertificate()) {
            return false;
        }

        if (!isVmexConfiguredForSecurity()) {
            return false;
        }

        if (!logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false)) {
            return false;
        }

        return true;
    }

    private void requestGenerateClientKey() {

        ExternalAgentSession agentSession = this.controller.getAgentSession();

        // Without an agent session nothing is sent, and the caller still gets true.
        if (agentSession == null) {
            return;
        }

        String did = this.controller.getDid();

        GenerateKeySpecAdto keySpec =
            this.logic.certificateLogic().vmaCertLogic().createDeviceClientCertCreationSpec(
                did,
                this.controller.getSerialNumber());

        // The expected spec is stored on the session for this did and the client purpose before
        // the command is sent, so it is in place before any response can arrive.
        this.controller.getAgentSession().setExpectedKeySpec(did, GenerateCertificatePurpose.client,
            keySpec);

        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto
            .GenerateCertificate(did, GenerateCertificatePurpose.client, keySpec);

        this.stateMachine.sendCommand(
            cmd,
            false,
            new ExternalAgentStateMachine.CommandResponseHandler() {

                @Override
                public void handleResponse(ExternalAgentCommandResponseAdto response) {
                    // The response is passed unchanged to the config-change handler given at
                    // construction.
                    configChangeFromCmdResponseHandler.handleResponse(response);
                }
            });
    }

    private String getClientCertificateThumbprint() {

        CertificatesAdto certificates = controller.getCertificates();

        // A missing certificate set and a missing client entry both count as no certificate, which
        // makes the caller request a new key.
        if (certificates == null || certificates.client == null) {
            return null;
        }

        return certificates.client.thumbprint;
    }

    private boolean isVmexConfiguredForSecurity() {

        return this.logic.getInitSettings().isVmaSecurityModelEnabled()
            && this.logic.getInitSettings().getEnableClientCertificates();
    }
}
