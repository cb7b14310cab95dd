/*
 * Turns one ExternalAgentSecurityEvaluation into what a device status view needs for each
 * direction of certificate verification: whether it succeeded, whether a warning should be shown,
 * and an ErrorAdto carrying a message key. The client-to-server and server-to-client methods run
 * in parallel over the same stored evaluation. The two flags given at construction gate only the
 * warning checks, not the error getters. Error keys are built by appending a suffix to a
 * per-direction prefix.
 */
package com.albenex.pss.manager.logic.device.security;

import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator.AgentSecurityReportStatus;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityError;

public class DeviceSecurityStatusEvaluation {

    /**
     * The full key is one of these prefixes plus "DidNotReport", the error constant's name, or
     * "Unknown"; for example, FAILED with no error gives
     * "errorClientToServerCertificateVerifyUnknown".
     */
    static final String ERROR_KEY_PREFIX_CLIENT_TO_SERVER = "errorClientToServerCertificateVerify";
    static final String ERROR_KEY_PREFIX_SERVER_TO_CLIENT = "errorServerToClientCertificateVerify";

    private final ExternalAgentSecurityEvaluation evaluation;
    private final boolean showClientToServerWarnings;
    private final boolean showServerToClientWarnings;

    public DeviceSecurityStatusEvaluation(
            ExternalAgentSecurityEvaluation evaluation,
            boolean showClientToServerWarnings,
            boolean showServerToClientWarnings) {
        this.evaluation = evaluation;
        this.showClientToServerWarnings = showClientToServerWarnings;
        this.showServerToClientWarnings = showServerToClientWarnings;
    }

    /**
     * True when both directions are SUCCESS, or when either warning is enabled and due; two
     * DISCONNECTED directions, or one SUCCESS paired with a suppressed failure, give false.
     */
    public boolean hasInformationForStatus() {
        var allVerified = isClientVerified() && isServerVerified();
        return allVerified || shouldShowClientToServerWarning() || shouldShowServerToClientWarning();
    }

    public boolean isClientVerified() {
        return evaluation.clientToServerEvaluation().status() == AgentSecurityReportStatus.SUCCESS;
    }

    public boolean isServerVerified() {
        return evaluation.serverToClientEvaluation().status() == AgentSecurityReportStatus.SUCCESS;
    }

    /**
     * Returns false whenever warnings for this direction are disabled; otherwise it is true for
     * exactly the statuses that getClientToServerError maps to a non-null error.
     */
    public boolean shouldShowClientToServerWarning() {
        if (!showClientToServerWarnings) {
            return false;
        }
        // The switch names all five enum constants with no default, so a new constant will not
        // compile until it is placed here.
        return switch (evaluation.clientToServerEvaluation().status()) {
            case FAILED, MISSING, UNSUPPORTED -> true;
            case DISCONNECTED, SUCCESS -> false;
        };
    }

    public boolean shouldShowServerToClientWarning() {
        if (!showServerToClientWarnings) {
            return false;
        }
        return switch (evaluation.serverToClientEvaluation().status()) {
            case FAILED, MISSING, UNSUPPORTED -> true;
            case DISCONNECTED, SUCCESS -> false;
        };
    }

    /**
     * Not gated by showClientToServerWarnings, so callers that honour the flag check
     * shouldShowClientToServerWarning first; null for DISCONNECTED and SUCCESS.
     */
    public ErrorAdto getClientToServerError() {
        return switch (evaluation.clientToServerEvaluation().status()) {
            case FAILED -> failed(evaluation.clientToServerEvaluation().error(), ERROR_KEY_PREFIX_CLIENT_TO_SERVER);
            case MISSING -> missing(ERROR_KEY_PREFIX_CLIENT_TO_SERVER);
            // UNSUPPORTED uses one shared key without a direction prefix.
            case UNSUPPORTED -> unsupported();
            case DISCONNECTED, SUCCESS -> null;
        };
    }

    public ErrorAdto getServerToClientError() {
        return switch (evaluation.serverToClientEvaluation().status()) {
            case FAILED -> failed(evaluation.serverToClientEvaluation().error(), ERROR_KEY_PREFIX_SERVER_TO_CLIENT);
            case MISSING -> missing(ERROR_KEY_PREFIX_SERVER_TO_CLIENT);
            case UNSUPPORTED -> unsupported();
            case DISCONNECTED, SUCCESS -> null;
        };
    }

    private static ErrorAdto unsupported() {
        return new ErrorAdto(null, "errorCertificateVerifyDoesNotSupport", null);
    }

    private static ErrorAdto missing(String errKeyPrefix) {
        return new ErrorAdto(null, errKeyPrefix + "DidNotReport", null);
    }

    /**
     * A null error falls back to the "Unknown" suffix; an INVALID_CLIENT_CERT error on the
     * server-to-client prefix gives "errorServerToClientCertificateVerifyINVALID_CLIENT_CERT".
     */
    private static ErrorAdto failed(ExternalAgentSecurityError error, String errKeyPrefix) {
        String key;
        if (error == null) {
            key = "Unknown";
        } else {
            key = error.name();
        }
        return new ErrorAdto(null, errKeyPrefix + key, null);
    }
}
