/*
 * Serves the server trust root certificates over REST: it lists them, routes numeric ids to a
 * per-certificate sub-resource, and adds a new one in two steps. A POST to upload parses the raw
 * bytes through the trust anchor manager and returns a preview, and it also keeps the bytes in the
 * HTTP session under "serverTrustAnchor". A later POST to import reads those bytes back from the
 * same session and stores them with an audit session. Import therefore answers 400 unless an
 * upload's bytes are still in the session.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.SERVER_TRUST_ANCHOR_VIEW)
public class ServerTrustAnchorsResource extends PssSubResource {

	private final static Log LOG = Log.makeLog();

	private final CertificateWebRequestHelper certificateWebRequestHelper;
	private final TrustAnchorsManager serverTrustAnchorManager;

	protected ServerTrustAnchorsResource(PssResourceContext resourceContext) {
		super(resourceContext);
		certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
		serverTrustAnchorManager = getLogic().getTrustAnchorManager(StoredCertificateType.SERVER_TRUST_ROOT);
	}

	/**
	 * The regex admits only digits, so non-numeric ids never reach this locator; an id of 0, as
	 * from "/0" or "/00", yields null instead of a sub-resource.
	 */
	@Path("/{certificateId:\\d+}")
	public ServerTrustAnchorResource getCertificateResource(@PathParam("certificateId") long certificateId) {
		if (certificateId != 0) {
			return new ServerTrustAnchorResource(getResourceContext(), certificateId);
		}
		return null;
	}

	@GET
	public List<VmCertificateAdto> getServerTrustAnchors() {
		// Every anchor is reported with INACTIVE state and a null fourth argument; an empty
		// manager list gives an empty list.
		return serverTrustAnchorManager.getAllTrustAnchors().stream().map(
			(cert) -> certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), cert, CertActiveState.INACTIVE, null, StoredCertificateType.SERVER_TRUST_ROOT)).collect(Collectors.toList());
	}

	@POST
	@Path("upload")
	@Consumes("application/octet-stream")
	public CertificateImportResultAdto uploadServerTrustAnchor(byte[] certificateBytes) {

		HttpServletRequest request = getResourceContext().getHttpRequest();
		CertificateImportResultAdto result = new CertificateImportResultAdto();

		try {
			// The bytes go into the session before parsing, so each upload replaces what the
			// import endpoint will read, even when the parse below then fails.
			request.getSession().setAttribute("serverTrustAnchor", certificateBytes);
			StoredCertificate uploadedCert = serverTrustAnchorManager.uploadTrustAnchor(certificateBytes);
			// SUCCESS_NOT_IMPORTED marks a parsed preview; nothing is stored until
			// importServerTrustAnchor runs.
			result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
			result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), uploadedCert, null, null, StoredCertificateType.SERVER_TRUST_ROOT);
			return result;
		} catch (GeneralSecurityException e) {
			// A parse failure is answered with a normal response whose result is FAIL, whereas
			// import errors and any other throwable are raised as exceptions.
			LOG.error(e, "Failed to parse uploaded certificate");
			result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
			return result;
		} catch (CertificateImportException e) {
			LOG.error(e, "Failed to upload, Certificate: %s, %s", e.getReason(), e.getMessage());
			// The error key is the fixed prefix with the reason appended, so each reason maps to
			// its own message key.
			throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
		} catch (Throwable t) {
			LOG.error(t, "Failed to upload certificate");
			throw new WebApplicationException("Failed to upload certificate");
		}
	}

	/**
	 * Only this endpoint carries the EDIT permission annotation; upload has just the class-level
	 * VIEW one.
	 */
	@POST
	@Path("import")
	@PssPermissionRequired(PssPermission.SERVER_TRUST_ANCHOR_EDIT)
	public CertificateImportResultAdto importServerTrustAnchor() {

		HttpServletRequest request = getResourceContext().getHttpRequest();
		HttpSession session = request.getSession();
		byte[] certificateBytes = (byte[]) session.getAttribute("serverTrustAnchor");
		if (certificateBytes == null) {
			throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
		}
		CertificateImportResultAdto result = new CertificateImportResultAdto();

		try {
			StoredCertificate sc = serverTrustAnchorManager.importTrustAnchor(certificateBytes, getAuditSession());
			result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
			result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, null, null, StoredCertificateType.SERVER_TRUST_ROOT);
			// The session copy is cleared only after a successful import, so after any exception
			// the uploaded bytes remain for another attempt.
			session.removeAttribute("serverTrustAnchor");
			return result;
		} catch (CertificateImportException e) {
			LOG.error(e, "Could not import certificate: %s, %s", e.getReason(), e.getMessage());
			throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
		} catch (GeneralSecurityException e) {
			LOG.error(e, "Failed to import certificate");
			throw new PssWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, "errorCertificateImport");
		}
	}
}
