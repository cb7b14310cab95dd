/*
 * Holds the latest security reports for one external agent in both directions and turns them on
 * demand into an ExternalAgentSecurityEvaluation. updateClientToServer stores the agent's own
 * report, and updateServerToClient stores the server's client-certificate validation result
 * together with whether the connection is private. Each update returns true when a field that
 * affects the outcome changed. getEvaluation fetches the current session from the supplier on
 * every call and, per direction, checks in order: exemption, capability registration, presence of
 * a report, then success or failure. Stored reports are kept across calls because nothing here
 * clears them.
 */
package com.albenex.pss.manager.logic.device.security;

import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityError;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateError;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

import java.util.function.Supplier;

public class ExternalAgentSecurityEvaluator {

    /**
     * DISCONNECTED means no session, UNSUPPORTED means the needed capability is not registered,
     * and MISSING means the agent is capable but no report is stored yet.
     */
    public enum AgentSecurityReportStatus {
        DISCONNECTED, UNSUPPORTED, MISSING, FAILED, SUCCESS
    }

    public record ExternalAgentSecurityEvaluation(
            ExternalAgentClientToServerEvaluation clientToServerEvaluation,
            ExternalAgentServerToClientEvaluation serverToClientEvaluation) {

        public static ExternalAgentSecurityEvaluation create(
                AgentSecurityReportStatus clientServerStatus,
                ExternalAgentSecurityError clientServerError,
                AgentSecurityReportStatus serverClientStatus,
                ExternalAgentSecurityError serverClientError) {
            return new ExternalAgentSecurityEvaluation(
                    new ExternalAgentClientToServerEvaluation(clientServerStatus, clientServerError),
                    new ExternalAgentServerToClientEvaluation(serverClientStatus, serverClientError)
            );
        }
    }

    public record ExternalAgentClientToServerEvaluation(
            AgentSecurityReportStatus status,
            ExternalAgentSecurityError error) {
    }

    public record ExternalAgentServerToClientEvaluation(
            AgentSecurityReportStatus status,
            ExternalAgentSecurityError error) {

    }

    private final Supplier<ExternalAgentSession> agentSessionSupplier;
    private final ExternalAgentSecurityExemptionChecker agentSecurityExemptionChecker;

    /**
     * Both reports start null, which yields MISSING; privateConnection starts false and changes
     * only through updateServerToClient, so exemption by private connection depends on that call.
     */
    private ExternalAgentSecurityAdto clientToServerSecurity;
    private ClientCertificateValidateResult serverToClientSecurity;
    private boolean privateConnection;

    public ExternalAgentSecurityEvaluator(
            Supplier<ExternalAgentSession> agentSessionSupplier,
            ExternalAgentSecurityExemptionChecker agentSecurityExemptionChecker) {
        this.agentSessionSupplier = agentSessionSupplier;
        this.agentSecurityExemptionChecker = agentSecurityExemptionChecker;
    }

    /**
     * Returns true on the first report or when trust flips; a change only in mode or error returns
     * false, although the stored report is still replaced.
     */
    public boolean updateClientToServer(ExternalAgentSecurityAdto newClientToServerSecurity) {
        boolean kick = clientToServerSecurity == null || newClientToServerSecurity.trust != clientToServerSecurity.trust;
        clientToServerSecurity = newClientToServerSecurity;
        return kick;
    }

    /**
     * True on the first result, when verified flips, or when privateConnection changes; a change
     * only in the error returns false, though the new result is stored.
     */
    public boolean updateServerToClient(
            ClientCertificateValidateResult clientCertificateValidateResult,
            boolean privateConnection) {
        boolean kick = serverToClientSecurity == null
            || serverToClientSecurity.verified() != clientCertificateValidateResult.verified()
            || privateConnection != this.privateConnection;
        serverToClientSecurity = clientCertificateValidateResult;
        this.privateConnection = privateConnection;
        return kick;
    }

    /**
     * The session is fetched once, so both directions are judged against the same session; without
     * one, both are DISCONNECTED whatever reports are stored.
     */
    public ExternalAgentSecurityEvaluation getEvaluation() {
        var agentSession = agentSessionSupplier.get();
        if (agentSession == null) {
            return new ExternalAgentSecurityEvaluation(
                new ExternalAgentClientToServerEvaluation(AgentSecurityReportStatus.DISCONNECTED, null),
                    new ExternalAgentServerToClientEvaluation(AgentSecurityReportStatus.DISCONNECTED, null)
            );
        }

        var clientToServerEvaluation = getClientToServerEvaluation(agentSession);
        var serverToClientEvaluation = getServerToClientEvaluation(agentSession);
        return new ExternalAgentSecurityEvaluation(clientToServerEvaluation, serverToClientEvaluation);
    }

    private ExternalAgentClientToServerEvaluation getClientToServerEvaluation(ExternalAgentSession agentSession) {
        // Exemption is checked before the capability, so an exempt agent is SUCCESS even without
        // vma_enroll registered.
        if (agentSecurityExemptionChecker.isExempt(agentSession, privateConnection)) {
            return new ExternalAgentClientToServerEvaluation(
                AgentSecurityReportStatus.SUCCESS, null
            );
        }
        
        if (!agentSession.isCapabilityRegistered(ExternalAgentCapability.vma_enroll)) {
            return new ExternalAgentClientToServerEvaluation(
                    AgentSecurityReportStatus.UNSUPPORTED, null
            );
        }

        // Copying the field to a local means the null check and the later reads see the same
        // object even if an update replaces the field in between.
        var localClientToServerSecurity = clientToServerSecurity;
        if (localClientToServerSecurity == null) {
            return new ExternalAgentClientToServerEvaluation(
                    AgentSecurityReportStatus.MISSING, null
            );
        }

        // The reported error is passed through as-is, even alongside SUCCESS.
        return new ExternalAgentClientToServerEvaluation(
                localClientToServerSecurity.trust ? AgentSecurityReportStatus.SUCCESS : AgentSecurityReportStatus.FAILED,
                localClientToServerSecurity.error
        );
    }

    private ExternalAgentServerToClientEvaluation getServerToClientEvaluation(ExternalAgentSession agentSession) {
        if (agentSecurityExemptionChecker.isExempt(agentSession, privateConnection)) {
            return new ExternalAgentServerToClientEvaluation(
                    AgentSecurityReportStatus.SUCCESS, null
            );
        }

        if (!agentSession.isCapabilityRegistered(ExternalAgentCapability.client_certificate)) {
            return new ExternalAgentServerToClientEvaluation(
                    AgentSecurityReportStatus.UNSUPPORTED, null
            );
        }

        var localServerToClientSecurity = serverToClientSecurity;
        if (localServerToClientSecurity == null) {
            return new ExternalAgentServerToClientEvaluation(
                AgentSecurityReportStatus.MISSING, null
            );
        }

        // Example: verified false with CERTIFICATE_EXPIRED gives FAILED with EXPIRED_CLIENT;
        // verified false with no error gives FAILED with null, which
        // DeviceSecurityStatusEvaluation keys as "Unknown".
        ExternalAgentSecurityError error = localServerToClientSecurity.error() == null
            ? null : convertClientErrorToSecurityError(localServerToClientSecurity.error());

        return new ExternalAgentServerToClientEvaluation(
                localServerToClientSecurity.verified() ? AgentSecurityReportStatus.SUCCESS : AgentSecurityReportStatus.FAILED,
                error
        );
    }

    /**
     * Covers the four constants with no default, so a new ClientCertificateValidateError constant
     * must be mapped here before this compiles.
     */
    private static ExternalAgentSecurityError convertClientErrorToSecurityError(ClientCertificateValidateError error) {
        return switch (error) {
            case CERTIFICATE_EXPIRED -> ExternalAgentSecurityError.EXPIRED_CLIENT;
            case CERTIFICATE_INVALID -> ExternalAgentSecurityError.INVALID_CLIENT_CERT;
            case CERTIFICATE_CHAIN_INVALID -> ExternalAgentSecurityError.INVALID_CLIENT_CERT_CHAIN;
            case CERTIFICATE_NOT_YET_VALID -> ExternalAgentSecurityError.CLIENT_NOT_YET_VALID;
        };
    }

    /**
     * Returns the mode from the last stored client-to-server report, or null before any; unlike
     * getEvaluation it ignores the session and exemption.
     */
    public VmaSecurityConfig.VmaSecurityMode getSecurityMode() {
        if (clientToServerSecurity == null) {
            return null;
        }
        return clientToServerSecurity.mode;
    }
}
