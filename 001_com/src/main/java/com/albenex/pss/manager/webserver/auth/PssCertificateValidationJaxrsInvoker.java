/*
 * Checks client certificates without running the service, and it always returns an empty
 * MessageContentsList. A request goes further only when its required-permission annotation has
 * type DEVICE or VDS and it presents at least one certificate. In that case the invoker fetches
 * the matching visit from the visit provider, validates the certificates and stores the result on
 * that visit. The certificate provider and validator are injected once and are shared by every
 * request this invoker handles.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateProvider;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidator;
import com.albenex.pss.rug.auth.Visit;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.cxf.message.MessageContentsList;

public class PssCertificateValidationJaxrsInvoker extends AbstractPssJaxrsInvoker
{
    private final ClientCertificateProvider clientCertificateProvider;
    private final ClientCertificateValidator clientCertificateValidator;

    public PssCertificateValidationJaxrsInvoker(ClientCertificateProvider clientCertificateProvider, ClientCertificateValidator clientCertificateValidator)
    {
        this.clientCertificateProvider = clientCertificateProvider;
        this.clientCertificateValidator = clientCertificateValidator;
    }

    @Override
    protected MessageContentsList invoke(ServletContext context, HttpServletRequest request, Logic logic, PssPermissionCheckResult permissionCheckResult)
    {
        MessageContentsList result = new MessageContentsList();

        if (permissionCheckResult.pssPermissionRequired == null)
        {
            // Handle null here so it doesn't error further down
            return result;
        }

        ApiAuthType authType = permissionCheckResult.pssPermissionRequired.type();
        // Any other auth type, for example the LOGIN default, leaves the visit untouched and skips
        // certificate lookup.
        if (authType != ApiAuthType.DEVICE && authType != ApiAuthType.VDS)
        {
            return result;
        }

        List<X509Certificate> certificates = clientCertificateProvider.getCertificates(request);
        if (certificates == null || certificates.isEmpty())
        {
            return result;
        }

        var visitProvider = logic.visitLogic().visitProvider();
        // DEVICE asks for a validated PSS visit (the second argument is true), while VDS asks for
        // a VDS visit. The earlier type check means the default branch is never reached.
        Visit visit = switch (authType)
        {
            case DEVICE -> visitProvider.getPssVisit(request, true, verboseLogging);
            case VDS -> visitProvider.getVdsVisit(request);
            default -> null;
        };

        // When no visit is found, the certificates are never validated, so nothing is recorded.
        if (visit != null)
        {
            ClientCertificateValidateResult validationResult = clientCertificateValidator.validate(certificates);
            visit.setCertificateVerificationResult(validationResult);
        }

        return result;
    }
}
