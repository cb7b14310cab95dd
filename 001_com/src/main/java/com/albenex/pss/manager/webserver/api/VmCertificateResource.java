/*
 * Serves a single VMCA certificate addressed by its id: returning it with its chain and active
 * state, downloading the chain as concatenated PEM text, deleting it when inactive, and listing
 * its descendants. Each endpoint first calls fetchCertificate, which answers 404 unless the id
 * names an existing, unwithdrawn certificate of type VM_CA, so later steps never see other
 * certificate types. Active states come from VmCertLogic, and every response object is built by
 * the shared web request helper, which receives the state alongside the certificate. Deleting
 * needs the edit permission on top of the class-wide view permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.BaseCertificateAuthorityLogic.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmCertLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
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
import jakarta.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.DEVICE_CERTIFICATE_AUTHORITIES_VIEW)
public class VmCertificateResource extends PssSubResource {

    /**
     * Set by the collection resource from the numeric path segment; every endpoint in this class
     * looks up this same id.
     */
    private final long certificateId;
    private final CertificateWebRequestHelper certificateWebRequestHelper;

    protected VmCertificateResource(PssResourceContext resourceContext, long certificateId) {
        super(resourceContext);
        this.certificateId = certificateId;
        certificateWebRequestHelper = getLogic().certificateLogicDependencyProvider().getWebRequestHelper();
    }

    @GET
    public VmCertificateAdto getCertificate() {
        PssVisit visit = getVisit();
        // Runs before the chain lookup so that an unknown, withdrawn or non-VMCA id fails with 404
        // first.
        StoredCertificate leaf = fetchCertificate();

        CertActiveState leafActiveState = getLogic().certificateLogic().vmCertLogic().getActiveState(leaf);

        List<VmCertificateAdto> chain = null;
        StoredCertificateChain scc = getLogic().certificateLogic().getCertificateChain(certificateId);
        // With one entry there is nothing above the leaf and chain stays null; otherwise entries
        // from index 1 upward become nested objects, and index 0 is left out because the leaf is
        // passed on its own below.
        if (scc.certs.size() > 1) {
            chain = new ArrayList<>();

            // Certs above the leaf are only marked as active parents when the leaf itself is active
            CertActiveState chainActiveState = leafActiveState == CertActiveState.ACTIVE ? CertActiveState.ACTIVE_PARENT : CertActiveState.INACTIVE;
            for (int i = 1; i < scc.certs.size(); i++) {
                chain.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, scc.certs.get(i), chainActiveState, null));
            }
        }

        return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, leaf, leafActiveState, chain);
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/download")
    public Response downloadCert() {
        // The result is discarded; the call is kept only for its 404 check on the id.
        fetchCertificate();

        Logic logic = getLogic();
        StoredCertificateChain scc = logic.certificateLogic().getCertificateChain(certificateId);
        if (scc == null) {
            throw new WebApplicationException(createFailedFileDownloadResponse(Status.NOT_FOUND));
        }
        StringBuilder sb = new StringBuilder();
        // Each chain entry is PEM-encoded and appended in list order, so a two-entry chain yields
        // two PEM blocks in one .crt file; the download is recorded with the VMCA download audit
        // template.
        for (StoredCertificate sc : scc.certs) {
            sb.append(CertificateUtil.certToPem(sc.getCertificate()));
        }

        return createFileDownloadResponse(sb.toString(), "certificate-" + certificateId + ".crt", AuditTemplateType.VM_CERT_DOWNLOADED);
    }

    @DELETE
    @PssPermissionRequired(PssPermission.DEVICE_CERTIFICATE_AUTHORITIES_EDIT)
    public void deleteCert() {
        StoredCertificate sc = fetchCertificate();
        VmCertLogic vmCertLogic = getLogic().certificateLogic().vmCertLogic();
        CertActiveState activeState = vmCertLogic.getActiveState(sc);
        // ACTIVE_PARENT blocks deletion as well as ACTIVE; only INACTIVE passes, and anything else
        // gives the client a 400.
        if (activeState != CertActiveState.INACTIVE) {
            throw badRequest("Cannot delete active VMCA certificate");
        }

        vmCertLogic.deleteCertificate(sc, getAuditSession());
    }

    @GET
    @Path("/descendants")
    public List<VmCertificateAdto> getDescendants() {
        StoredCertificate sc = fetchCertificate();
        VmCertLogic vmCertLogic = getLogic().certificateLogic().vmCertLogic();
        return vmCertLogic.getDescendants(sc).stream()
            .map(c -> {
                // Each descendant gets its own active state rather than inheriting this
                // certificate's, and no nested chain is attached.
                CertActiveState active = vmCertLogic.getActiveState(c);
                return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), c, active, null);
            })
            .collect(Collectors.toList());
    }


    private StoredCertificate fetchCertificate() {
        // The read-only context is closed by try-with-resources both on return and when the 404 is
        // thrown.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
            // Missing, withdrawn and non-VM_CA certificates all produce the same 404, so callers
            // cannot tell these cases apart.
            if (sc == null || sc.getWithdrawnDate() != null || sc.getType() != StoredCertificateType.VM_CA) {
                throw new WebApplicationException(Status.NOT_FOUND);
            }
            return sc;
        }
    }
}
