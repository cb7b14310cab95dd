/*
 * Serves one stored VMA certificate authority certificate, chosen by the id passed in by the
 * parent collection resource. It can return the certificate with its issuer chain, send the chain
 * as a PEM download, delete it, or list the certificates issued beneath it. Every operation first
 * looks up the certificate through the VMA certificate logic. The live certificate cache decides
 * each certificate's active state. The shared web request helper builds every returned DTO, always
 * tagged as VMA_CA.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementService;
import com.albenex.pss.manager.model.Logic;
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

@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW)
public class VmaCertificateResource extends PssSubResource {

	/**
	 * Id of the certificate this resource serves. It is fixed at construction, so each request
	 * builds a fresh resource for its id.
	 */
	private final long certificateId;
	/**
	 * Obtained once per instance while fields are initialised, which relies on getLogic() already
	 * working at that point. Used by the DTO-building and delete paths below.
	 */
	private final CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();

	protected VmaCertificateResource(PssResourceContext resourceContext, long certificateId) {
		super(resourceContext);
		this.certificateId = certificateId;
	}

	/**
	 * Returns the certificate as a DTO. Its issuers are nested as the chain, and the chain is left
	 * null when the stored chain holds only the certificate itself.
	 */
	@GET
	public VmCertificateAdto getCertificate() {
		final VmaCertLogic vmaCertLogic = getLogic().certificateLogic().vmaCertLogic();
		final PssVisit visit = getVisit();
		final StoredCertificate leaf = vmaCertLogic.fetchCertificate(certificateId);
		// The leaf's state comes from the live VMA cache and decides the state shown for every
		// issuer below.
		final CertActiveState leafActiveState = vmaCertLogic.getLiveCertificate().getActiveFor(leaf);

		List<VmCertificateAdto> chain = null;
		final StoredCertificateChain scc = getLogic().certificateLogic().getCertificateChain(certificateId);
		// Chain entries after the first are treated as issuers; the first is represented by the
		// fetched leaf. For example, a stored chain of three yields a chain list of two.
		if (scc.certs.size() > 1) {
			chain = new ArrayList<>();
			// Issuers of the active leaf are marked ACTIVE_PARENT. Any other leaf state,
			// ACTIVE_PARENT included, marks them INACTIVE.
			CertActiveState chainActiveState = (leafActiveState == CertActiveState.ACTIVE ? CertActiveState.ACTIVE_PARENT : CertActiveState.INACTIVE);
			for (int i = 1; i < scc.certs.size(); i++) {
				chain.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, scc.certs.get(i), chainActiveState, null, StoredCertificateType.VMA_CA));
			}
		}

		return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, leaf, leafActiveState, chain, StoredCertificateType.VMA_CA);
	}

	/**
	 * Downloads a VMA certificate chain.
	 *
	 * @return the certificate chain as a PEM file download.
	 */
	@GET
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Path("/download")
	public Response downloadCert() {
		final VmaCertLogic vmaCertLogic = getLogic().certificateLogic().vmaCertLogic();
		// Check the VMACA certificate to be downloaded exists.
		vmaCertLogic.fetchCertificate(certificateId);

		final Logic logic =  getLogic();
		final StoredCertificateChain scc = logic.certificateLogic().getCertificateChain(certificateId);
		if(scc == null) {
			throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.NOT_FOUND));
		}

		final StringBuilder sb = new StringBuilder();
		// Appends every certificate in chain order as PEM, so the file holds the whole chain
		// concatenated.
		for(final StoredCertificate sc : scc.certs) {
			sb.append(CertificateUtil.certToPem(sc.getCertificate()));
		}

		// The file name embeds the id, e.g. id 42 gives "certificate-42.crt", and the download is
		// audited as VM_CERT_DOWNLOADED.
		return createFileDownloadResponse(sb.toString(), "certificate-" + certificateId + ".crt", AuditTemplateType.VM_CERT_DOWNLOADED);

	}

	/**
	 * Deletion needs the edit permission on top of the class-level view permission.
	 */
	@DELETE
	@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
	public void deleteCert() {
		final VmaCertLogic vmaCertLogic = getLogic().certificateLogic().vmaCertLogic();
		final StoredCertificate sc = vmaCertLogic.fetchCertificate(certificateId);
		final CertActiveState activeState = vmaCertLogic.getLiveCertificate().getActiveFor(sc);

		// Only an INACTIVE certificate may be deleted. Any other state, such as ACTIVE or
		// ACTIVE_PARENT, is refused with a bad request.
		if (activeState != CertActiveState.INACTIVE) {
			throw badRequest("Cannot delete active VMCA certificate");
		}

		// The management service performs the deletion and records it against the current audit
		// session.
		final CertificateAuthorityManagementService certificateManagementService = certificateWebRequestHelper.buildManagementServiceForVma(getLogic());
		certificateManagementService.deleteCertificate(sc, getAuditSession());
	}

	/**
	 * Gets the certificates issued by this VMACA authority certificate.
	 *
	 * @return a list of {@link VmCertificateAdto} for each certificate descended from this VMACA certificate.
	 */
	@GET
	@Path("/descendants")
	public List<VmCertificateAdto> getDescendants() {
		// This path looks the certificate up through the management service rather than
		// vmaCertLogic, and turns a null result into a 404.
		final CertificateAuthorityManagementService certificateManagementService = certificateWebRequestHelper.buildManagementServiceForVma(getLogic());
		final StoredCertificate certificate = certificateManagementService.fetch(certificateId);

		if (certificate == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		final LiveCertificateCache liveSigningCert = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate();
		// Each descendant becomes a DTO with no nested chain, and its active state is read from
		// the cache fetched above.
		return certificateManagementService.getDescendants(certificate)
				.stream()
				.map(c -> {
					final CertActiveState active = liveSigningCert.getActiveFor(c);
					return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), c, active, null, StoredCertificateType.VMA_CA);
				})
				.toList();
	}

}
