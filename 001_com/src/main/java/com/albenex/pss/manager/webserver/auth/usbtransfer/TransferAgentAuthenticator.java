/*
 * Decides whether a USB transfer agent call may proceed by comparing values supplied for the call
 * with the server's own settings. authenticate reads the agency id from settings and the tenant id
 * from the injected provider, and rejects the call unless they are equal. It then reads the access
 * code and rejects the call unless the code is non-null and the injected validator accepts it.
 * Failures are returned as a record holding the PssLoginException that names the failed check, not
 * thrown. The providers and validator are asked on every call, so each result follows their
 * current values.
 */
package com.albenex.pss.manager.webserver.auth.usbtransfer;

import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferDependenciesConfiguration;
import com.albenex.pss.manager.model.SettingsController;

import java.util.UUID;
import java.util.function.Function;

public class TransferAgentAuthenticator
{
    /**
     * reason is null on success and set only through failure, so callers should read it only when
     * succeed is false.
     */
    public record TransferAgentAuthenticateResult(boolean succeed, PssLoginException reason)
    {
        public static TransferAgentAuthenticateResult success()
        {
            return new TransferAgentAuthenticateResult(true, null);
        }

        public static TransferAgentAuthenticateResult failure(PssLoginException reason)
        {
            return new TransferAgentAuthenticateResult(false, reason);
        }
    }

    private final SettingsController settingsController;
    private final UsbTransferDependenciesConfiguration.TransferAgentTenantIdProvider tenantIdProvider;
    private final UsbTransferDependenciesConfiguration.TransferAgentAccessCodeProvider accessCodeProvider;
    /**
     * Called only after the null check in authenticate, so it never receives a null code.
     */
    private final Function<String, Boolean> accessCodeValidator;

    public TransferAgentAuthenticator(final SettingsController settingsController,
                                      final UsbTransferDependenciesConfiguration.TransferAgentTenantIdProvider tenantIdProvider,
                                      final UsbTransferDependenciesConfiguration.TransferAgentAccessCodeProvider accessCodeProvider,
                                      final Function<String, Boolean> accessCodeValidator)
    {
        this.settingsController = settingsController;
        this.tenantIdProvider = tenantIdProvider;
        this.accessCodeProvider = accessCodeProvider;
        this.accessCodeValidator = accessCodeValidator;
    }

    public TransferAgentAuthenticateResult authenticate()
    {
        // If the agency id is null, equals is false for every tenant, so every call is rejected
        // with INVALID_TENANT.
        final UUID agencyId = settingsController.getAgencyId();
        final UUID tenantId = this.tenantIdProvider.get();

        // 1. Check tenant id: make sure the tenant by which we are called is the agency server started with.
        if (tenantId == null || !tenantId.equals(agencyId))
        {
            // reject the request
            return TransferAgentAuthenticateResult.failure(new PssLoginException(ServerConnectionException.ConErr.INVALID_TENANT,
                    "Invalid or undefined Tenant Id"));
        }

        // 2. Check access code: we do not allow "no access code" requests. If HTTP call is without an access code, reject it.
        final String accessCode = this.accessCodeProvider.get();
        // The null test short-circuits, so a missing code is rejected without calling the
        // validator.
        if (accessCode == null || !this.accessCodeValidator.apply(accessCode))
        {
            // reject the request
            return TransferAgentAuthenticateResult.failure(new PssLoginException(ServerConnectionException.ConErr.INVALID_ACCESS_CODE,
                    "Invalid or undefined Access Code"));
        }

        // Reached only when both checks pass; the tenant check runs first, so a call with both
        // values wrong reports INVALID_TENANT.
        return TransferAgentAuthenticateResult.success();
    }
}
