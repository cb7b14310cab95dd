/*
 * Sub-resource for one stored server trust-root certificate, chosen by the id given at
 * construction. GET returns the certificate as a DTO, DELETE removes it through the trust-anchor
 * manager with the audit session, and GET /download returns it as PEM in a file download. Every
 * operation needs SERVER_TRUST_ANCHOR_VIEW from the class annotation, and deletion also needs
 * SERVER_TRUST_ANCHOR_EDIT. CertificateNotFoundException maps to 404, and other handled failures
 * are logged and map to 500.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.trustanchor.CertificateNotFoundException;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager.AuditOperation;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.security.GeneralSecurityException;

@PssPermissionRequired(PssPermission.SERVER_TRUST_ANCHOR_VIEW)
public class ServerTrustAnchorResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();

    /**
     * Fixed per instance; every operation works on this one id.
     */
    private final long certificateId;

    /**
     * Field initialisers run after super(resourceContext) returns, so getLogic works here; both
     * helpers are resolved once per instance.
     */
    private final CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
    private final TrustAnchorsManager serverTrustAnchorManager = getLogic().getTrustAnchorManager(StoredCertificateType.SERVER_TRUST_ROOT);

    protected ServerTrustAnchorResource(PssResourceContext resourceContext, long certificateId) {
        super(resourceContext);
        this.certificateId = certificateId;
    }

    @GET
    public VmCertificateAdto getCertificate() {
        PssVisit visit = getVisit();
        final StoredCertificate cert;
        try {
            cert = serverTrustAnchorManager.getTrustAnchor(certificateId);
            // The certificate is always reported as INACTIVE, with null in the fourth argument.
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, cert, CertActiveState.INACTIVE, null, StoredCertificateType.SERVER_TRUST_ROOT);
        } catch (CertificateNotFoundException e) {
            LOG.error(e, "Certificate not found : %d", certificateId);
            throw notFound();
        }
    }

    @DELETE
    @PssPermissionRequired(PssPermission.SERVER_TRUST_ANCHOR_EDIT)
    public void deleteCert() {
        try {
            // The audit session is passed so the manager can record the removal.
            serverTrustAnchorManager.removeTrustAnchor(certificateId, getAuditSession());
        } catch (CertificateNotFoundException e) {
            LOG.error(e, "Certificate not found : %d", certificateId);
            throw notFound();
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Error deleting certificate : %d", certificateId);
            // Security errors during removal become 500 with no detail returned.
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
    }


    @GET
    @Produces({ MediaType.APPLICATION_OCTET_STREAM })
    @Path("/download")
    public Response downloadCert() {
        try {
            StoredCertificate sc = serverTrustAnchorManager.getTrustAnchor(certificateId);
            // The file name embeds the id, so id 42 downloads as certificate-42.crt. The audit
            // template passed is the one for the IMPORT operation on server trust roots.
            return createFileDownloadResponse(
                    CertificateUtil.certToPem(sc.getCertificate()),
                    "certificate-" + certificateId + ".crt",
                    TrustAnchorsManager.getAuditTemplateForType(StoredCertificateType.SERVER_TRUST_ROOT, AuditOperation.IMPORT));

        } catch (CertificateNotFoundException e) {
            LOG.error(e, "Certificate not found : %d", certificateId);
            throw notFound();
        } catch (Throwable t) {
            LOG.error(t, "Error downloading certificate : %d", certificateId);
            throw new WebApplicationException(Status.INTERNAL_SERVER_ERROR);
        }
    }
}
