/*
 * Sub-resource for one stored client trust-root certificate, fixed by the id given at
 * construction. It returns the certificate as a DTO, deletes it with an audit session, or serves
 * it as a PEM file. Each operation goes through the TrustAnchorsManager for CLIENT_TRUST_ROOT, and
 * a CertificateNotFoundException is turned into a not-found response in each of them.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.trustanchor.CertificateNotFoundException;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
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

import java.security.GeneralSecurityException;

@PssPermissionRequired(PssPermission.CLIENT_TRUST_ANCHOR_VIEW)
public class ClientTrustAnchorResource extends PssSubResource
{
    private static final Log LOG = Log.makeLog();

    private final long certificateId;
    /**
     * Field initializers run after super(resourceContext) returns, so getLogic() is called only
     * once the base class has the context.
     */
    private final CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
    private final TrustAnchorsManager clientTrustAnchorManager = getLogic().getTrustAnchorManager(StoredCertificateType.CLIENT_TRUST_ROOT);

    protected ClientTrustAnchorResource(PssResourceContext resourceContext, long certificateId)
    {
        super(resourceContext);
        this.certificateId = certificateId;
    }

    @GET
    public VmCertificateAdto getCertificate()
    {
        PssVisit visit = getVisit();
        try
        {
            StoredCertificate cert = clientTrustAnchorManager.getTrustAnchor(certificateId);
            // The DTO is always built with CertActiveState.INACTIVE and a null fourth argument.
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, cert, CertActiveState.INACTIVE, null, StoredCertificateType.CLIENT_TRUST_ROOT);
        }
        catch (CertificateNotFoundException e)
        {
            LOG.error(e, "Certificate not found : %d", certificateId);
            throw notFound();
        }
    }

    @DELETE
    @PssPermissionRequired(PssPermission.CLIENT_TRUST_ANCHOR_EDIT)
    public void deleteCert()
    {
        try
        {
            // The audit session is passed so the removal is recorded against the caller; a
            // GeneralSecurityException becomes a plain 500.
            clientTrustAnchorManager.removeTrustAnchor(certificateId, this.getAuditSession());
        }
        catch (CertificateNotFoundException e)
        {
            LOG.error(e, "Certificate not found : %d", certificateId);
            throw notFound();
        }
        catch (GeneralSecurityException e)
        {
            LOG.error(e, "Error deleting certificate : %d", certificateId);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/download")
    public Response downloadCert()
    {
        try
        {
            StoredCertificate sc = clientTrustAnchorManager.getTrustAnchor(certificateId);

            // The PEM text is served under a name made from the id, so id 42 gives
            // certificate-42.crt, together with the audit template for the IMPORT operation of
            // this certificate type.
            return createFileDownloadResponse(
                    CertificateUtil.certToPem(sc.getCertificate()),
                    "certificate-" + certificateId + ".crt",
                    TrustAnchorsManager.getAuditTemplateForType(StoredCertificateType.CLIENT_TRUST_ROOT, TrustAnchorsManager.AuditOperation.IMPORT));
        }
        catch (CertificateNotFoundException e)
        {
            LOG.error(e, "Certificate not found : %d", certificateId);
            throw notFound();
        }
        catch (Throwable t)
        {
            // The specific not-found catch comes first, so only other failures reach this branch
            // and become a 500 with no detail.
            LOG.error(t, "Error downloading certificate : %d", certificateId);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
