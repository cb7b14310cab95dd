/*
 * Handles the collection of VMA certificate authority certificates. It lists them, creates a new
 * root, suggests a subject for one, and imports one in two steps, and it hands single certificates
 * to VmaCertificateResource. Import first uploads raw bytes, which are kept in the HTTP session
 * under "vma". A later import call reads them back, either to preview with a password or to store
 * them for real. The two calls must come in that order within one session. Listing puts the live
 * certificate first, then the other active ones, then the inactive ones, each group sorted by the
 * comparator below.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateProvider;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssDatabaseProviderImpl;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaCreateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SortedList;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW)
public class VmaCertificatesResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();
	/**
	 * Shared helper that turns stored certificates into DTOs and validates create requests. It is
	 * taken from the logic as the instance is built.
	 */
	private final CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();

	protected VmaCertificatesResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	/**
	 * The regex admits only digits. An id of 0 yields null, so no sub-resource is created for it.
	 */
	@Path("/{certificateId:\\d+}")
	public VmaCertificateResource getCertificateResource(@PathParam("certificateId") long certificateId) {
		return (certificateId != 0) ? new VmaCertificateResource(getResourceContext(), certificateId) : null;
	}

	@GET
	public List<VmCertificateAdto> getVmaCaCertificates() {
		final VmaCertLogic vmaCertificateLogic = getLogic().certificateLogic().vmaCertLogic();
		final List<VmCertificateAdto> adtos = new ArrayList<>();

		final LiveCertificateCache liveCert = vmaCertificateLogic.getLiveCertificate();

		final StoredCertificate active;
		// The live chain's leaf is listed first as ACTIVE. With no live chain, nothing is put
		// ahead of the sorted groups.
		final StoredCertificateChain activeChain = liveCert.get();
		if (activeChain != null) {
			active = activeChain.getLeafCert();
			adtos.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), active, CertActiveState.ACTIVE, null, StoredCertificateType.VMA_CA));
		} else {
			active = null;
		}

		// Two sorted lists keep each state group ordered independently, so no inactive certificate
		// ever sorts ahead of an active one.
		final SortedList<VmCertificateAdto> activeTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
		final SortedList<VmCertificateAdto> inactiveTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);

		final CertificateProvider certificateProvider = new CertificateProvider(StoredCertificateType.VMA_CA, new PssDatabaseProviderImpl(getLogic()));
		for (StoredCertificate sc : certificateProvider.getList()) {
			// Skips the live leaf, which was already added above, so it is not listed twice.
			if (! ObjectUtil.areEqual(active, sc)) {
				final CertActiveState activeState = liveCert.getActiveFor(sc);
				final VmCertificateAdto adto = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, activeState, null, StoredCertificateType.VMA_CA);
				// Any state other than INACTIVE, such as ACTIVE_PARENT, goes into the active
				// group.
				if (activeState == CertActiveState.INACTIVE) {
					inactiveTrustRoots.add(adto);
				} else {
					activeTrustRoots.add(adto);
				}
			}
		}
		adtos.addAll(activeTrustRoots);
		adtos.addAll(inactiveTrustRoots);

		return adtos;
	}

	/**
	 * Creates a new root CA from a validated subject and expiry date. The result is reported as
	 * ACTIVE.
	 */
	@POST
	@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
	public VmCertificateAdto createVmaCaCertificate(VmCaCreateAdto request) {
		// Runs before anything is created, so a request that fails validation creates nothing.
		certificateWebRequestHelper.sanitiseAndVerifyCreateAdto(request);

		try {
			final StoredCertificate sc = getLogic().certificateLogic().vmaCertLogic().createRootCAAndSingingCert(request.subject, request.expiryDate, getAuditSession());
			return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, CertActiveState.ACTIVE, null, StoredCertificateType.VMA_CA);
		} catch (CertificateCreateException e) {
			LOG.error(e, "Failed to generate new VM Agency (VMACA) certificate");
			throw new WebApplicationException("Failed to generate VM Agency (VMACA) certificate", e, Response.Status.BAD_REQUEST);
		}
	}

	/**
	 * Suggests a distinguished name for a new root. It is derived from the live certificate's
	 * X.500 name and the configured public web URI, which may be absent and is then passed as
	 * null.
	 */
	@GET
	@Path("subject-template")
	public VmCertificateDistinguishedNameAdto getSubjectTemplate() {
		final Logic logic = getLogic();
		final X500NamePartProvider x500NamePartProvider = new X500NamePartProvider(
				logic.certificateLogic().vmaCertLogic().getLiveCertificate().getX500Name(),
				logic.getSettings().getPublicWebUri().orElse(null)
		);

		final VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
		final String organisation = x500NamePartProvider.getX500Organisation();
		// For example, an organisation of "Example" gives the common name "Example root CA".
		subject.commonName = String.format("%s root CA", organisation);
		subject.org = organisation;
		// A blank organisational unit becomes null rather than an empty string.
		subject.orgUnit = StringUtil.trimToNull(x500NamePartProvider.getX500OrganisationalUnit());

		return subject;
	}

	/**
	 * Sorts {@link VmCertificateAdto}s by their natural order, with nulls last.
	 */
	private static final Comparator<VmCertificateAdto> VM_CERTIFICATE_ADTO_COMPARATOR = (c1, c2) -> {
		if (c1 == null) {
			return (c2 == null) ? 0 : 1;
		} else if (c2 == null) {
			return -1;
		}
		return c1.compareTo(c2);
	};

	/**
	 * First step of an import. It parses the uploaded bytes as a dry run with an empty password
	 * and reports what would be imported, without storing anything.
	 */
	@POST
	@Path("upload")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public CertificateImportResultAdto uploadVmaCaCertificate(byte[] certificateBytes) {
		final HttpServletRequest request = getResourceContext().getHttpRequest();
		// The bytes go into the session before parsing, so they are kept even when parsing fails,
		// and the import step reads them from there.
		request.getSession().setAttribute("vma", certificateBytes);

		final CertificateImportResultAdto result = new CertificateImportResultAdto();
		try {
			final StoredCertificate importedCert = getLogic().certificateLogic().vmaCertLogic().importCertificate(true, certificateBytes, "", getAuditSession());
			// A successful parse is a preview only, so the result is SUCCESS_NOT_IMPORTED and the
			// DTO carries no active state.
			result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
			result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), importedCert, null, null, StoredCertificateType.VMA_CA);
			return result;
		} catch (CertificateImportException e) {
			LOG.error(e, "Certificate not suitable for import: %s (%s)", e.getReason(), e.getMessage());
			// The import failure's reason is appended to the "errorCertificateImport" key to form
			// the error key sent to the client.
			throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
		} catch (CertificateUtil.DecodeP12Exception e) {
			// A file that is a valid PKCS#12 but could not be opened without a password is
			// reported as NEEDS_PASSWORD. Anything else that fails to decode is reported as FAIL.
			result.result = e.isValidP12() ? CertificateImportResultAdto.CertificateUploadResult.NEEDS_PASSWORD : CertificateImportResultAdto.CertificateUploadResult.FAIL;
			return result;
		} catch (GeneralSecurityException e) {
			LOG.error(e, "Failed to parse uploaded certificate");
			result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
			return result;
		} catch (CertificateCreateException e) {
			LOG.error(e, "Failed creating intermediate VM certificates");
			result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
			return result;
		} catch (Throwable t) {
			LOG.error(t, "Failed to import certificate");
			throw new WebApplicationException("Failed to import certificate");
		}
	}

	/**
	 * Second step of an import. It re-parses the bytes stored by the upload with the given
	 * password, storing them only when doImport is true.
	 */
	@POST
	@Path("import")
	@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
	public CertificateImportResultAdto importVmaCa(CertificateImportRequestAdto importRequest) {
		final HttpServletRequest request = getResourceContext().getHttpRequest();
		final HttpSession session = request.getSession();
		final byte[] certificateBytes = (byte[]) session.getAttribute("vma");
		// Calling import with no prior upload in this session is a bad request.
		if (certificateBytes == null) {
			throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
		}

		final CertificateImportResultAdto result = new CertificateImportResultAdto();
		try {
			// With doImport false this repeats the dry run, e.g. to check a password, and leaves
			// the session bytes in place.
			final boolean dryRun = !importRequest.doImport;
			final StoredCertificate sc = getLogic().certificateLogic().vmaCertLogic().importCertificate(dryRun, certificateBytes, importRequest.password, getAuditSession());

			result.result = dryRun ? CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED : CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
			result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, null, null, StoredCertificateType.VMA_CA);
			// The stored bytes are cleared only after a real import, so a preview can be followed
			// by the actual import, and a completed import cannot be repeated from the same
			// session.
			if (!dryRun) {
				session.removeAttribute("vma");
			}
			return result;
		} catch (CertificateImportException e) {
			LOG.error(e, "Could not import certificate: %s (%s)", e.getReason(), e.getMessage());
			throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
		} catch (CertificateUtil.DecodeP12Exception e) {
			LOG.error(e, "Failed to decode file as PKCS12");
			// Here the password was supplied, so a valid PKCS#12 that fails to decode is reported
			// as WRONG_PASSWORD rather than NEEDS_PASSWORD.
			result.result = e.isValidP12() ? CertificateImportResultAdto.CertificateUploadResult.WRONG_PASSWORD : CertificateImportResultAdto.CertificateUploadResult.FAIL;
			return result;
		} catch (GeneralSecurityException e) {
			LOG.error(e, "Failed to import certificate");
			result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
			return result;
		} catch (ScrambleKeyMissingException e) {
			LOG.error(e, "Failed to encrypt password for imported certificate");
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		} catch (KeyInvalidException | DecryptionFailureException e) {
			LOG.error(e, "Failed to issue required intermediate certificates");
			throw new WebApplicationException("Failed to issue required intermediate certificates", e, Response.Status.INTERNAL_SERVER_ERROR);
		} catch (EncryptionKeyException | EncryptionFailureException | CertificateCreateException e) {
			LOG.error(e, "Failed to generate required child certificates");
			throw new WebApplicationException("Failed to generate required child certificates", e, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}
}
