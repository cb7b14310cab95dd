/*
 * Exposes one stored footage signing CA certificate, chosen by id, for viewing, PEM download,
 * deletion and listing its descendants. Every handler first calls fetchCertificate, which turns a
 * missing, withdrawn or wrongly typed certificate into 404, so later steps can assume a current
 * footage signing CA. Active states come from the live footage signing certificate cache. The
 * shared CertificateWebRequestHelper turns each stored certificate into its response DTO and
 * builds the management service used for deletion and descendants.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementService;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

@PssPermissionRequired(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW)
public class FootageSigningCertificateResource extends PssSubResource {

    /**
     * Id taken from the request path; the parent collection resource creates this object only for
     * a nonzero id.
     */
    private final long certificateId;
    private final CertificateWebRequestHelper certificateWebRequestHelper;

    protected FootageSigningCertificateResource(PssResourceContext resourceContext, long certificateId) {
        super(resourceContext);
        certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
        this.certificateId = certificateId;
    }

    @GET
    public VmCertificateAdto getCertificate() {
        PssVisit visit = getVisit();
        StoredCertificate leaf = fetchCertificate();
        CertActiveState leafActiveState = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate().getActiveFor(leaf);
        // The chain stays null, not empty, when the leaf has nothing above it, so the DTO then
        // carries no chain.
        List<VmCertificateAdto> chain = null;
        // Include the certificates above the leaf in the chain, if there are any
        StoredCertificateChain scc = getLogic().certificateLogic().getCertificateChain(certificateId);
        // Entry 0 of the chain is treated as the leaf itself and skipped by the loop below; only
        // entries 1 and up are added as ancestors.
        if (scc.certs.size() > 1) {
            chain = new ArrayList<>();
            // Ancestors take their state from the leaf, not from their own lookup: an ACTIVE leaf
            // makes every ancestor ACTIVE_PARENT, while any other leaf state, including
            // ACTIVE_PARENT, makes them INACTIVE.
            CertActiveState chainActiveState = leafActiveState == CertActiveState.ACTIVE
                    ? CertActiveState.ACTIVE_PARENT
                    : CertActiveState.INACTIVE;
            for (int i = 1; i < scc.certs.size(); i++) {
                chain.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, scc.certs.get(i), chainActiveState, null, StoredCertificateType.FOOTAGE_SIGNING_CA));
            }
        }
        return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, leaf, leafActiveState, chain, StoredCertificateType.FOOTAGE_SIGNING_CA);
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/download")
    public Response downloadCert() {
        // Called only for its 404 check; the returned certificate is not needed because the
        // download is built from the chain.
        fetchCertificate();
        Logic logic = getLogic();
        StoredCertificateChain scc = logic.certificateLogic().getCertificateChain(certificateId);
        if (scc == null) {
            throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.NOT_FOUND));
        }
        // Concatenates one PEM block per certificate, in chain order, into a single .crt body; a
        // leaf with one parent gives two blocks.
        StringBuilder sb = new StringBuilder();
        for (StoredCertificate sc : scc.certs) {
            sb.append(CertificateUtil.certToPem(sc.getCertificate()));
        }
        // Example: id 42 downloads as "certificate-42.crt", and the download is audited as
        // VM_CERT_DOWNLOADED.
        return createFileDownloadResponse(sb.toString(), "certificate-"+certificateId+".crt", AuditTemplateType.VM_CERT_DOWNLOADED);
    }

    @DELETE
    @PssPermissionRequired(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public void deleteCert() {
        StoredCertificate sc = fetchCertificate();
        LiveCertificateCache liveCert = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate();
        CertActiveState activeState = liveCert.getActiveFor(sc);
        // Only INACTIVE certificates may be deleted; ACTIVE and ACTIVE_PARENT are both refused
        // with 400.
        if (activeState != CertActiveState.INACTIVE) {
            throw badRequest("Cannot delete active footage signing CA certificate");
        }
        // Deletion goes through the footage signing management service, which receives the audit
        // session.
        final CertificateAuthorityManagementService certificateManagementService =
                certificateWebRequestHelper.buildManagementServiceForFootageSigning(getLogic());
        certificateManagementService.deleteCertificate(sc, getAuditSession());
    }

    @GET
    @Path("/descendants")
    public List<VmCertificateAdto> getDescendants() {
        final StoredCertificate sc = fetchCertificate();
        final CertificateAuthorityManagementService certificateManagementService =
                certificateWebRequestHelper.buildManagementServiceForFootageSigning(getLogic());
        final LiveCertificateCache liveSigningCert = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate();
        // Unlike getCertificate, each descendant gets its own state from the live cache instead of
        // a state derived from another certificate.
        return certificateManagementService.getDescendants(sc).stream().map(c -> {
            CertActiveState active = liveSigningCert.getActiveFor(c);
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), c, active, null, StoredCertificateType.FOOTAGE_SIGNING_CA);
        }).toList();

    }

    private StoredCertificate fetchCertificate() {
        // Try-with-resources closes the read-only context before the method returns, and callers
        // use the returned entity after that.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
            // Withdrawn certificates and certificates of other types give the same 404 as an
            // absent id.
            if (sc == null || sc.getWithdrawnDate() != null || !sc.isType(StoredCertificateType.FOOTAGE_SIGNING_CA)) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            return sc;
        }
    }

}
