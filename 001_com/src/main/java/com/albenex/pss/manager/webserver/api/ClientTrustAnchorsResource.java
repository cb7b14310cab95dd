/*
 * Collection resource for client trust-root certificates: it lists them all, routes numeric ids to
 * ClientTrustAnchorResource, and offers a two-step upload and import. Upload stores the raw bytes
 * in the HTTP session under "clientTrustAnchor" and returns a parsed preview marked
 * SUCCESS_NOT_IMPORTED. Import needs edit permission; it reads those bytes back, imports them with
 * an audit session and removes the attribute. Upload must therefore come before import within the
 * same session.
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.util.List;

@PssPermissionRequired(PssPermission.CLIENT_TRUST_ANCHOR_VIEW)
public class ClientTrustAnchorsResource extends PssSubResource
{
    private static final Log LOG = Log.makeLog();

    private final CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
    private final TrustAnchorsManager clientTrustAnchorManager = getLogic().getTrustAnchorManager(StoredCertificateType.CLIENT_TRUST_ROOT);

    protected ClientTrustAnchorsResource(PssResourceContext resourceContext)
    {
        super(resourceContext);
    }

    /**
     * The path pattern accepts digits only, so negative ids never match; a number too large for a
     * long fails conversion before this method runs.
     */
    @Path("/{certificateId:\\d+}")
    public ClientTrustAnchorResource getCertificateResource(@PathParam("certificateId") long certificateId)
    {
        // Id zero yields no sub-resource.
        if (certificateId != 0)
        {
            return new ClientTrustAnchorResource(getResourceContext(), certificateId);
        }
        else
        {
            return null;
        }
    }

    @GET
    public List<VmCertificateAdto> getClientTrustAnchors()
    {
        // Each certificate is converted with the INACTIVE state, and the visit is fetched again
        // for each element.
        return clientTrustAnchorManager.getAllTrustAnchors()
                .stream()
                .map(cert -> certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), cert, CertActiveState.INACTIVE, null, StoredCertificateType.CLIENT_TRUST_ROOT))
                .toList();
    }

    @POST
    @Path("upload")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public CertificateImportResultAdto uploadClientTrustAnchor(byte[] certificateBytes)
    {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try
        {
            // The bytes go into the session before parsing and replace any earlier upload;
            // getSession() creates a session if the request has none.
            request.getSession().setAttribute("clientTrustAnchor", certificateBytes);
            // The result is reported as SUCCESS_NOT_IMPORTED; the import endpoint later reads the
            // session bytes to complete the operation.
            StoredCertificate uploadedCert = clientTrustAnchorManager.uploadTrustAnchor(certificateBytes);
            result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), uploadedCert, null, null, StoredCertificateType.CLIENT_TRUST_ROOT);
            return result;
        }
        catch (GeneralSecurityException e)
        {
            // A parse failure is not an error response: it returns a normal result marked FAIL.
            LOG.error(e, "Failed to parse uploaded certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        }
        catch (CertificateImportException e)
        {
            LOG.error(e, "Failed to upload, Certificate: %s, %s", e.getReason(), e.getMessage());
            // The string form of the failure reason is appended to errorCertificateImport to form
            // the message key.
            throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
        }
        catch (Throwable t)
        {
            LOG.error(t, "Failed to upload certificate");
            // Any other failure gives a WebApplicationException with only a message, which JAX-RS
            // sends as a 500.
            throw new WebApplicationException("Failed to upload certificate");
        }
    }

    @POST
    @Path("import")
    @PssPermissionRequired(PssPermission.CLIENT_TRUST_ANCHOR_EDIT)
    public CertificateImportResultAdto importClientTrustAnchor()
    {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        HttpSession session = request.getSession();
        byte[] certificateBytes = (byte[]) session.getAttribute("clientTrustAnchor");
        // If there was no earlier upload in this session, the request is refused with 400.
        if (certificateBytes == null)
        {
            throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
        }
        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try
        {
            StoredCertificate sc = clientTrustAnchorManager.importTrustAnchor(certificateBytes, this.getAuditSession());
            result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, null, null, StoredCertificateType.CLIENT_TRUST_ROOT);
            // The attribute is removed only after a successful import, so a failed import leaves
            // the bytes in place for another attempt.
            session.removeAttribute("clientTrustAnchor");
            return result;
        }
        catch (CertificateImportException e)
        {
            LOG.error(e, "Could not import certificate: %s, %s", e.getReason(), e.getMessage());
            throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
        }
        catch (GeneralSecurityException e)
        {
            LOG.error(e, "Failed to import certificate");
            // A security failure during import gives a 500 with the plain errorCertificateImport
            // key and no reason appended.
            throw new PssWebApplicationException(Response.Status.INTERNAL_SERVER_ERROR, "errorCertificateImport");
        }
    }
}
