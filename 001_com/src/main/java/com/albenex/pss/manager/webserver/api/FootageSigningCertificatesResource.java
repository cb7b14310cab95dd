/*
 * Collection resource for footage signing CA certificates. It lists them with the live one first,
 * passes numeric ids to FootageSigningCertificateResource, creates root CAs and offers a subject
 * template for new ones. Upload and import are two steps: upload stores the raw bytes in the HTTP
 * session under "vmca" and runs a dry-run import to classify them, and import reads those bytes
 * back, so both calls must come in that order within one session. Every DTO is built by the shared
 * web request helper with the FOOTAGE_SIGNING_CA type.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateProvider;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.FootageSigningCertLogic;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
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
import com.albenex.pss.manager.webserver.api.dto.VmCaImportRemoteAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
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
import java.util.Locale;
import java.util.TimeZone;

@PssPermissionRequired(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW)
public class FootageSigningCertificatesResource extends PssSubResource {

    private static final Log LOG = Log.makeLog();
    private final CertificateWebRequestHelper certificateWebRequestHelper;

    protected FootageSigningCertificatesResource(PssResourceContext resourceContext) {
        super(resourceContext);
        certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
    }

    /**
     * The pattern accepts digits only, so the id is never negative; id 0 gets null, so no
     * sub-resource handles that path.
     */
    @Path("/{certificateId:\\d+}")
    public FootageSigningCertificateResource getCertificateResource(@PathParam("certificateId") long certificateId) {
        if (certificateId != 0)
            return new FootageSigningCertificateResource(getResourceContext(), certificateId);
        return null;
    }

    @GET
    public List<VmCertificateAdto> getFootageSigningCertificates() {
        // Order of the result: the live leaf as ACTIVE, then every other non-INACTIVE certificate,
        // sorted, then the INACTIVE ones, sorted. Example: live leaf L, its parent P in
        // ACTIVE_PARENT state and an old root R in INACTIVE state give [L, P, R].
        FootageSigningCertLogic footageSigningCertificateLogic = getLogic().certificateLogic().footageSigningCertLogic();
        List<VmCertificateAdto> adtos = new ArrayList<>();
        LiveCertificateCache liveCert = footageSigningCertificateLogic.getLiveCertificate();
        StoredCertificateChain activeChain = liveCert.get();
        final StoredCertificate active;
        // Without a live chain no entry is marked ACTIVE up front, and active stays null for the
        // comparison in the loop below.
        if (activeChain != null) {
            active = activeChain.getLeafCert();
            adtos.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), active, CertActiveState.ACTIVE, null, StoredCertificateType.FOOTAGE_SIGNING_CA));
        } else {
            active = null;
        }
        // Each group is kept sorted by the comparator below, so only the order inside a group
        // depends on the DTOs and the group order never changes.
        SortedList<VmCertificateAdto> activeTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        SortedList<VmCertificateAdto> inactiveTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        CertificateProvider certificateProvider = new CertificateProvider(StoredCertificateType.FOOTAGE_SIGNING_CA,
                new PssDatabaseProviderImpl(getLogic()));
        for (StoredCertificate sc : certificateProvider.getList()) {
            // The live leaf was already added first, so it is skipped here to list it only once.
            if (!ObjectUtil.areEqual(active, sc)) {
                CertActiveState activeState = liveCert.getActiveFor(sc);
                VmCertificateAdto adto = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, activeState, null, StoredCertificateType.FOOTAGE_SIGNING_CA);
                // Any state other than INACTIVE, such as ACTIVE_PARENT, goes in the first group.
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
     * Null entries sort after all non-null ones, and two nulls are equal; otherwise the DTO's own
     * compareTo decides. Example: comparing null with a DTO returns 1, placing the null second.
     */
    private static final Comparator<VmCertificateAdto> VM_CERTIFICATE_ADTO_COMPARATOR = (c1, c2) -> {
        if (c1 == null) {
            return c2 == null ? 0 : 1;
        }
        if (c2 == null) return -1;
        return c1.compareTo(c2);
    };

    @POST
    @Path("create")
    @PssPermissionRequired(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto createFootageSigningCaCertificate(VmCaCreateAdto request) {
        // The helper checks the request before anything is created; whatever it throws is not
        // caught here.
        certificateWebRequestHelper.sanitiseAndVerifyCreateAdto(request);
        try {
            StoredCertificate sc = getLogic().certificateLogic()
                    .footageSigningCertLogic()
                    .createRootCA(request.subject, request.expiryDate, getAuditSession());
            // The new root CA is reported as ACTIVE directly, without asking the live certificate
            // cache.
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, CertActiveState.ACTIVE, null, StoredCertificateType.FOOTAGE_SIGNING_CA);
        } catch (CertificateCreateException e) {
            LOG.error(e, "Failed to generate new footage signing CA certificate");
            // A creation failure is logged and reported as 400 with the same message.
            throw new WebApplicationException("Failed to generate new footage signing CA certificate", e, Response.Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("import-remote")
    @PssPermissionRequired(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto importRemoteFootageSigningCaCertificate(VmCaImportRemoteAdto request) {
        // Only the presence of the UID and passphrase is checked. A root CA is then created from
        // the subject template, with an expiry computed below.
        sanitiseAndVerifyImportRemoteAdto(request);
        try {
            VmCertificateDistinguishedNameAdto template = getSubjectTemplate();
            StoredCertificate sc = getLogic().certificateLogic()
                    .footageSigningCertLogic()
                    .createRootCA(template, DateUtil.nDaysAfter(DateUtil.getNow(), 30, TimeZone.getDefault(), Locale.ROOT).toInstant(), getAuditSession());
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, CertActiveState.ACTIVE, null, StoredCertificateType.FOOTAGE_SIGNING_CA);
        } catch (CertificateCreateException e) {
            LOG.error(e, "Failed to generate new footage signing CA certificate");
            throw new WebApplicationException("Failed to generate new footage signing CA certificate", e, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * These are null checks only; empty strings pass.
     */
    private void sanitiseAndVerifyImportRemoteAdto(VmCaImportRemoteAdto importRemoteAdto) {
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
        // The subject is derived from the live certificate's X.500 name and the public web URI, or
        // from null when no URI is set.
        Logic l = getLogic();
        X500NamePartProvider x500NamePartProvider = new X500NamePartProvider(l.certificateLogic().footageSigningCertLogic().getLiveCertificate().getX500Name(),
                l.getSettings().getPublicWebUri().orElse(null));
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        String organisation = x500NamePartProvider.getX500Organisation();
        // Example: organisation "Org" gives common name "Org root CA"; a blank organisational unit
        // becomes null through trimToNull.
        subject.commonName = String.format("%s root CA", organisation);
        subject.org = organisation;
        subject.orgUnit = StringUtil.trimToNull(x500NamePartProvider.getX500OrganisationalUnit());
        return subject;
    }

    @POST
    @Path("upload")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public CertificateImportResultAdto uploadFootageSigningCaCertificate(byte[] certificateBytes) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        // The bytes are stored before parsing, and any earlier upload in the session is replaced.
        // That lets the later import call reuse them, for example after this step reports that a
        // password is needed.
        request.getSession().setAttribute("vmca", certificateBytes);
        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try {
            StoredCertificate importedCert = getLogic().certificateLogic().footageSigningCertLogic().importCertificate(
                    true, certificateBytes, "", getAuditSession());
            result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), importedCert,
                    null, null, StoredCertificateType.FOOTAGE_SIGNING_CA);
            return result;
        } catch (CertificateImportException e) {
            LOG.error(e, "Certificate not suitable for import: %s (%s)", e.getReason(), e.getMessage());
            // The import failure reason is appended to "errorCertificateImport" to form the error
            // key sent to the client.
            throw new PssWebApplicationException("errorCertificateImport"+e.getReason());
        } catch (CertificateUtil.DecodeP12Exception e) {
            // A file that is valid PKCS12 but could not be opened without a password is answered
            // with NEEDS_PASSWORD; anything else gives FAIL, in a normal response body rather than
            // an error status.
            result.result = e.isValidP12() ?
                    CertificateImportResultAdto.CertificateUploadResult.NEEDS_PASSWORD :
                    CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to parse uploaded certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        } catch (Throwable t) {
            // Any other throwable is logged and becomes a WebApplicationException, which JAX-RS
            // answers with status 500 by default.
            LOG.error(t, "Failed to import certificate");
            throw new WebApplicationException("Failed to import certificate");
        }
    }

    @POST
    @Path("import")
    @PssPermissionRequired(PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public CertificateImportResultAdto importFootageSigningCa(CertificateImportRequestAdto importRequest) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        HttpSession session = request.getSession();
        // These are the bytes left by upload; without a prior upload in this session, or after a
        // completed import, the request gets 400.
        byte[] certificateBytes = (byte[]) session.getAttribute("vmca");
        if (certificateBytes == null)
            throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try {
            // With doImport false the supplied password is checked and the certificate is parsed
            // without being saved.
            boolean dryRun = !importRequest.doImport;
            StoredCertificate sc = getLogic().certificateLogic().footageSigningCertLogic().importCertificate(
                    dryRun, certificateBytes, importRequest.password, getAuditSession());
            result.result = dryRun ?
                    CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED :
                    CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc,
                    null, null, StoredCertificateType.FOOTAGE_SIGNING_CA);
            // After a dry run the session bytes stay, so the client can repeat the call with
            // doImport true; they are cleared only after a real import.
            if (!dryRun) session.removeAttribute("vmca");
            return result;
        } catch (CertificateImportException e) {
            LOG.error(e, "Could not import certificate: %s (%s)", e.getReason(), e.getMessage());
            throw new PssWebApplicationException("errorCertificateImport"+e.getReason());
        } catch (CertificateUtil.DecodeP12Exception e) {
            LOG.error(e, "Failed to decode file as PKCS12");
            // In this step a valid PKCS12 that fails to decode is reported as WRONG_PASSWORD,
            // where upload reported NEEDS_PASSWORD.
            result.result = e.isValidP12() ?
                    CertificateImportResultAdto.CertificateUploadResult.WRONG_PASSWORD :
                    CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to import certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        } catch (ScrambleKeyMissingException e) {
            LOG.error(e, "Failed to encrypt password for imported certificate");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }
}
