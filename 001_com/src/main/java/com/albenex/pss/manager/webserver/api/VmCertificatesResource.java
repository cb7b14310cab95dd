/*
 * Serves the VMCA certificate collection: listing trust roots, creating a replacement trust
 * anchor, importing uploaded certificate files and routing numeric ids to a per-certificate
 * resource. Upload and import form a two-step flow that shares state through the HTTP session:
 * upload stores the raw bytes under the "vmca" attribute and tries a dry-run parse, then import
 * reads those bytes back with an optional password and either dry-runs again or imports for real.
 * Failures from the certificate logic become either result codes the client can act on (needs
 * password, wrong password, fail) or web exceptions. The class-level annotation requires view
 * permission, and the create, import-remote and import endpoints also require edit.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.BaseCertificateAuthorityLogic.CertActiveState;
import com.albenex.pss.manager.logic.certificates.BaseCertificateAuthorityLogic.CertificateImportException;
import com.albenex.pss.manager.logic.certificates.CertificateUtil.DecodeP12Exception;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmCertLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaCreateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaImportRemoteAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ScrambleKeyMissingException;
import com.albenex.pss.util.SortedList;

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
import jakarta.ws.rs.core.Response.Status;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@PssPermissionRequired(PssPermission.DEVICE_CERTIFICATE_AUTHORITIES_VIEW)
public class VmCertificatesResource extends PssSubResource {

    private static final Log LOG = Log.makeLog();

    private final CertificateWebRequestHelper certificateWebRequestHelper;

    protected VmCertificatesResource(PssResourceContext resourceContext) {
        super(resourceContext);
        certificateWebRequestHelper = getLogic().certificateLogicDependencyProvider().getWebRequestHelper();
    }

    /**
     * The path pattern accepts digits only, so the id is never negative; id 0 returns null, which
     * JAX-RS treats as no matching resource (404).
     */
    @Path("/{certificateId:\\d+}")
    public VmCertificateResource getCertificateResource(@PathParam("certificateId") long certificateId) {
        if (certificateId != 0) {
            return new VmCertificateResource(getResourceContext(), certificateId);
        }

        return null;
    }

    @GET
    public List<VmCertificateAdto> getVmCaCertificates() {
        VmCertLogic vmCertificateLogic = getLogic().certificateLogic().vmCertLogic();

        List<VmCertificateAdto> adtos = new ArrayList<>();
        // The live root, when one exists, is put first and marked ACTIVE directly instead of going
        // through getActiveState.
        StoredCertificateChain activeChain = vmCertificateLogic.findLiveRootCert();
        StoredCertificate active;
        if (activeChain != null) {
            active = activeChain.getLeafCert();
            adtos.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), active, CertActiveState.ACTIVE, null));
        } else {
            active = null;
        }

        // Two sorted lists make every non-inactive trust root come before every inactive one after
        // the live root, each group ordered by the comparator below.
        SortedList<VmCertificateAdto> activeTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        SortedList<VmCertificateAdto> inactiveTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        for (StoredCertificate sc : vmCertificateLogic.getTrustRoots()) {
            // Skips the live root already added above so it is not listed twice; active is null
            // here when no live root was found.
            if (ObjectUtil.areEqual(active, sc)) {
                continue;
            }
            CertActiveState activeState = vmCertificateLogic.getActiveState(sc);
            VmCertificateAdto adto = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, activeState, null);
            if (activeState == CertActiveState.INACTIVE) {
                inactiveTrustRoots.add(adto);
            } else {
                activeTrustRoots.add(adto);
            }
        }
        adtos.addAll(activeTrustRoots);
        adtos.addAll(inactiveTrustRoots);

        return adtos;
    }

    /**
     * Orders nulls after every non-null entry and otherwise uses VmCertificateAdto's natural
     * order; for example, comparing null with any object returns 1, which moves the null later.
     */
    private static final Comparator<VmCertificateAdto> VM_CERTIFICATE_ADTO_COMPARATOR = (c1, c2) -> {
        if (c1 == null) {
            return c2 == null ? 0 : 1;
        } else if (c2 == null) {
            return -1;
        } else {
            return c1.compareTo(c2);
        }
    };

    @POST
    @Path("create")
    @PssPermissionRequired(PssPermission.DEVICE_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto createVmCaCertificate(VmCaCreateAdto request) {
        // The request is checked by the shared helper first, and only then are its subject and
        // expiry date passed to the logic call.
        certificateWebRequestHelper.sanitiseAndVerifyCreateAdto(request);

        try {
            StoredCertificate sc = getLogic().certificateLogic().vmCertLogic().createReplacementTrustAnchor(request.subject, request.expiryDate, getAuditSession());

            // The new anchor is reported as ACTIVE straight away, without a state lookup.
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, CertActiveState.ACTIVE, null);
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to generate new VMCA certificate");
            throw new WebApplicationException("Failed to generate new VMCA certificate", e, Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("import-remote")
    @PssPermissionRequired(PssPermission.DEVICE_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto importRemoteVmCaCertificate(VmCaImportRemoteAdto request) {
        sanitiseAndVerifyImportRemoteAdto(request);
        try {
            // The subject comes from the same template the subject-template endpoint returns, and
            // the expiry is set to 30 days after the current time in the server's default time
            // zone.
            VmCertificateDistinguishedNameAdto template = getSubjectTemplate();
            StoredCertificate sc = getLogic().certificateLogic().vmCertLogic().createReplacementTrustAnchor(template, DateUtil.nDaysAfter(DateUtil.getNow(), 30, TimeZone.getDefault(), Locale.ROOT).toInstant(), getAuditSession());
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, CertActiveState.ACTIVE, null);
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to generate new VMCA certificate");
            throw new WebApplicationException("Failed to generate new VMCA certificate", e, Status.BAD_REQUEST);
        }
    }

    private void sanitiseAndVerifyImportRemoteAdto(VmCaImportRemoteAdto importRemoteAdto) {
        // Only presence is checked: a missing field gives a 400 whose message names that field.
        if (importRemoteAdto.certificateUid == null) {
            throw badRequest("Request requires a certificate UID");
        }
        if (importRemoteAdto.certificatePassphrase == null) {
            throw badRequest("Request requires a certificate passphrase");
        }
    }

    @GET
    @Path("subject-template")
    public VmCertificateDistinguishedNameAdto getSubjectTemplate() {
        return getLogic().certificateLogic().vmCertLogic().getSubjectTemplate();
    }

    @POST
    @Path("upload")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public CertificateImportResultAdto uploadVmCaCertificate(byte[] certificateBytes) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        // The bytes are stored in the session before parsing, so the import endpoint can still
        // reach them when this parse fails or asks for a password; a later upload in the same
        // session replaces them.
        request.getSession().setAttribute("vmca", certificateBytes);

        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try {
            // Always a dry run with no user-supplied password, so nothing is persisted here;
            // success is reported as SUCCESS_NOT_IMPORTED and the certificate is returned with no
            // active state.
            StoredCertificate importedCert = getLogic().certificateLogic().vmCertLogic().importTrustRoot(true, certificateBytes, "", getAuditSession());

            result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), importedCert, null, null);
        } catch (CertificateImportException e) {
            // The import reason is appended to a fixed prefix to form the error key the client
            // receives.
            LOG.error(e, "Certificate not suitable for import: %s (%s)", e.reason, e.getMessage());
            throw new PssWebApplicationException("errorCertificateImport" + e.reason);
        } catch (DecodeP12Exception e) {
            // A file that decodes as PKCS#12 but cannot be opened yields NEEDS_PASSWORD, prompting
            // the client to call import with a password; any other decoding failure gives FAIL.
            result.result = e.isValidP12() ? CertificateImportResultAdto.CertificateUploadResult.NEEDS_PASSWORD : CertificateImportResultAdto.CertificateUploadResult.FAIL;
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to parse uploaded certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
        } catch (Throwable t) {
            LOG.error(t, "Failed to import certificate");
            throw new WebApplicationException("Failed to import certificate");
        }
        return result;
    }

    @POST
    @Path("import")
    @PssPermissionRequired(PssPermission.DEVICE_CERTIFICATE_AUTHORITIES_EDIT)
    public CertificateImportResultAdto importVMCa(CertificateImportRequestAdto importRequest) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        HttpSession session = request.getSession();
        // Reads the bytes left by upload; if there was no prior upload in this session, the
        // request is rejected with 400.
        byte[] certificateBytes = (byte[]) session.getAttribute("vmca");
        if (certificateBytes == null) {
            throw new WebApplicationException("No uploaded certificate to import", Status.BAD_REQUEST);
        }

        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try {
            // With doImport false, the upload check is repeated with the supplied password and
            // nothing is stored; with doImport true, the certificate is imported for real.
            boolean dryRun = !importRequest.doImport;
            StoredCertificate sc = getLogic().certificateLogic().vmCertLogic().importTrustRoot(dryRun, certificateBytes, importRequest.password, getAuditSession());

            result.result = dryRun ? CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED : CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, null, null);
            // The session bytes are cleared only after a real import succeeds, so dry runs and
            // failed attempts can be retried with another password without uploading again.
            if (!dryRun) {
                session.removeAttribute("vmca");
            }
        } catch (CertificateImportException e) {
            LOG.error(e, "Could not import certificate: %s (%s)", e.reason, e.getMessage());
            throw new PssWebApplicationException("errorCertificateImport" + e.reason);
        } catch (DecodeP12Exception e) {
            LOG.error(e, "Failed to decode file as PKCS12");
            // Here a valid PKCS#12 file that still fails means the supplied password was wrong,
            // hence WRONG_PASSWORD instead of upload's NEEDS_PASSWORD.
            result.result = e.isValidP12() ? CertificateImportResultAdto.CertificateUploadResult.WRONG_PASSWORD : CertificateImportResultAdto.CertificateUploadResult.FAIL;
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to import certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
        } catch (ScrambleKeyMissingException e) {
            // Storing the certificate's password encrypted needs a scramble key; when the key is
            // missing, the request fails with 500.
            LOG.error(e, "Failed to encrypt password for imported certificate");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }

        return result;
    }
}
