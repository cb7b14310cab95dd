/*
 * Manages trusted-timestamp certificates as a sub-resource. Upload keeps the raw bytes in the HTTP
 * session under "trustedTimestamp" and returns a dry-run preview. Import, which needs edit
 * permission, reads those session bytes and either previews or really imports them. So an upload
 * must come before an import in the same session. Listing, fetching, deleting and PEM download
 * work on numeric certificate ids.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.TrustedTimestampCertLogic;
import com.albenex.pss.manager.logic.certificates.TrustedTimestampCertLogicException;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto.CertificateUploadResult;
import com.albenex.pss.manager.webserver.api.dto.TrustedTimestampCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.TrustedTimestampCertificateImportResultAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_VIEW)
public class TrustedTimestampCertificatesResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();
    /**
     * The web-request helper is resolved once per resource instance and used to build every
     * certificate DTO.
     */
    private final CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();

    protected TrustedTimestampCertificatesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @POST
    @Path("upload")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public TrustedTimestampCertificateImportResultAdto uploadTrustedTimestampCertificate(byte[] certificateBytes) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        // The bytes are stored before parsing, so even a failed upload replaces the bytes from an
        // earlier one.
        request.getSession().setAttribute("trustedTimestamp", certificateBytes);
        TrustedTimestampCertificateImportResultAdto result = new TrustedTimestampCertificateImportResultAdto();
        try {
            // The first argument is the dry-run flag, as in import, so upload only previews and
            // reports SUCCESS_NOT_IMPORTED.
            StoredCertificate importedCert = getLogic().certificateLogic().trustedTimestampCertLogic().importCertificate(true, certificateBytes, getAuditSession());
            result.result = CertificateUploadResult.SUCCESS_NOT_IMPORTED;
            result.certificate = certificateWebRequestHelper.createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), importedCert);
            return result;
        } catch (TrustedTimestampCertLogicException e) {
            // The logic's message is prefixed with the error key, and its reason is appended when
            // one is given.
            String errorMessage = "errorCertificateImport: " + e.getMessage();
            if (e.getReason() != null)
                errorMessage += " Reason: " + e.getReason();
            LOG.error(e, errorMessage);
            throw new PssWebApplicationException(errorMessage);
        } catch (Throwable t) {
            LOG.error(t, "Failed to import certificate");
            // Any other failure is logged and becomes a generic WebApplicationException, which
            // defaults to status 500.
            throw new WebApplicationException("Failed to import certificate");
        }
    }

    @POST
    @Path("import")
    @PssPermissionRequired(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT)
    public TrustedTimestampCertificateImportResultAdto importTrustedTimestampCertificate(CertificateImportRequestAdto importRequest) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        HttpSession session = request.getSession();
        byte[] certificateBytes = (byte[]) session.getAttribute("trustedTimestamp");
        if (certificateBytes == null) {
            // A 400 is returned when no upload exists in this session or a real import has already
            // consumed it.
            throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
        }
        TrustedTimestampCertificateImportResultAdto result = new TrustedTimestampCertificateImportResultAdto();
        try {
            // If doImport is false, the bytes are only previewed again.
            boolean dryRun = !importRequest.doImport;
            StoredCertificate sc = getLogic().certificateLogic().trustedTimestampCertLogic().importCertificate(dryRun, certificateBytes, getAuditSession());
            result.result = dryRun ? CertificateUploadResult.SUCCESS_NOT_IMPORTED : CertificateUploadResult.SUCCESS;
            result.certificate = certificateWebRequestHelper.createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), sc);
            // The bytes stay after a dry run so the client can still confirm the import. After a
            // real import they are removed, so a second import needs a new upload.
            if (!dryRun)
                session.removeAttribute("trustedTimestamp");
            return result;
        } catch (TrustedTimestampCertLogicException e) {
            var errorMessage = "errorCertificateImport: " + e.getMessage();
            if (e.getReason() != null)
                errorMessage += " Reason: " + e.getReason();
            LOG.error(e, errorMessage);
            throw new PssWebApplicationException(errorMessage);
        }
    }

    @GET
    public List<TrustedTimestampCertificateAdto> getTrustedTimestampCertificates() {
        return getLogic().certificateLogic().trustedTimestampCertLogic().getAllCertificates()
            .stream()
            .map(cert -> certificateWebRequestHelper.createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), cert))
            .toList();
    }


    @GET
    @Path("/{certificateId:\\d+}")
    public TrustedTimestampCertificateAdto getCertificate(@PathParam("certificateId") long certificateId) {
        StoredCertificate storedCertificate = getLogic().certificateLogic().trustedTimestampCertLogic().getCertificate(certificateId);
        if (storedCertificate == null)
            throw notFound();
        return certificateWebRequestHelper.createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), storedCertificate);
    }

    @DELETE
    @PssPermissionRequired(PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT)
    @Path("/{certificateId:\\d+}")
    public void deleteCert(@PathParam("certificateId") long certificateId) {
        TrustedTimestampCertLogic trustedTimestampCertificateLogic = getLogic().certificateLogic().trustedTimestampCertLogic();
        StoredCertificate storedCertificate = trustedTimestampCertificateLogic.getCertificate(certificateId);
        // Checking existence first turns an unknown id into a 404 before deletion is attempted.
        if (storedCertificate == null)
            throw notFound();
        trustedTimestampCertificateLogic.deleteCertificate(trustedTimestampCertificateLogic.getCertificate(certificateId), getAuditSession());
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/download/{certificateId:\\d+}")
    public Response downloadCert(@PathParam("certificateId") long certificateId) {
        StoredCertificate storedCertificate = getLogic().certificateLogic().trustedTimestampCertLogic().getCertificate(certificateId);
        if (storedCertificate == null)
            throw notFound();
        // Sent as PEM under a name built from the id, so id 42 downloads as certificate-42.crt,
        // and the download is audited.
        return createFileDownloadResponse(CertificateUtil.certToPem(storedCertificate.getCertificate()), "certificate-" + certificateId + ".crt", AuditTemplateType.TRUSTED_TIMESTAMP_CERT_DOWNLOADED);
    }

}
