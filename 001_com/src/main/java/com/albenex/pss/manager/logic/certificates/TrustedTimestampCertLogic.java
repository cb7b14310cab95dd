/*
 * Verifies the trusted timestamps attached to stored files, and manages the TRUSTED_TIMESTAMP_CA
 * certificates that this check relies on. Verification parses the stored response and compares its
 * message imprint with the file digest. It then requires the token's signer to be an imported,
 * non-withdrawn timestamp CA whose stored chain validates at the generation time, and only after
 * that checks the token signature. Import decodes one or more certificates and links each to its
 * issuer by subject/issuer names. Unless dryRun is set, it persists them through writable contexts
 * and writes an audit entry.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.StoredCertificateUtil;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TrustedTimestampCertLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public TrustedTimestampCertLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }


    /**
     * Verifies the trusted timestamp of the provided file.
     */
    public TimestampVerificationState verifyTimestamp(LockedFileStoreFile f,
                                                      VideoFileTrustedTimestamp trustedTimestamp, 
                                                      Digest digest) {

        /* retrieve timestamp to verify */
        TimeStampResponse timestamp = null;
        // Checks run in a fixed order and the first failure returns a failed state with its reason
        // code. Later helpers rely on this: the digest and certificate checks dereference the
        // token and its info without null checks of their own.
        if (trustedTimestamp == null || trustedTimestamp.getTrustedTimestampResponse() == null) {
            LOG.error("No trusted timestamp found for file: %s", f);
            return TimestampVerificationState
                    .failed("NO_PROVIDED_FILE_MATCH");
        }
        // The raw bytes are parsed as an RFC 3161 response; a parse error maps to FILE_MALFORMED
        // and an I/O error to UNABLE_TO_READ_FILE.
        try {
            timestamp = new TimeStampResponse(trustedTimestamp.getTrustedTimestampResponse());
        } catch (TSPException e) {
            LOG.error("Timestamp is malformed for file " + "%s", f.getFileName());
            return TimestampVerificationState
                    .failed("FILE_MALFORMED");
        } catch (IOException e) {
            LOG.error("Timestamp could not be read for file " + "%s", f.getFileName());
            return TimestampVerificationState
                    .failed("UNABLE_TO_READ_FILE");
        }

        if (timestamp.getTimeStampToken() == null
                || timestamp.getTimeStampToken().getTimeStampInfo() == null) {
            LOG.error("Incompatible structure of the timestamp response");
            return TimestampVerificationState
                    .failed("STRUCTURE_INCOMPATIBLE");
        }

        // The generation time is both the success payload and, in isCertificateChainValid, the
        // date against which the certificate chain is validated.
        Date genTime = timestamp.getTimeStampToken().getTimeStampInfo().getGenTime();
        if (genTime == null) {
            LOG.error("Failed to read timestamp generation time for file " + "%s", f.getFileName());
            return TimestampVerificationState
                    .failed("NO_GENERATION_DATE");
        }

        // The digest comparison needs no database access or signature work, so it runs before the
        // certificate checks.
        if (!isTimestampDigestValid(timestamp, digest)) {
            return TimestampVerificationState
                    .failed("NO_DIGEST_MATCH");
        }

        if (!isTimestampCertificateValid(timestamp)) {
            return TimestampVerificationState
                    .failed("NO_CERTIFICATE_MATCH");
        }

        // Date.toString() renders the generation time in the JVM's default time zone.
        return TimestampVerificationState
                .success(genTime.toString());
    }

    //============================================
    // Importing certificates
    //============================================

    public StoredCertificate importCertificate(boolean dryRun, byte[] certificate, AuditSession auditSession) throws TrustedTimestampCertLogicException {
        // One decoded certificate goes through the single path, which links it to already stored
        // parents and children; any other count goes through the chain path, where an empty decode
        // result ends in NO_ROOT. The returned record is the first stored one: the certificate
        // itself, or the root for a chain, because chains are sorted root first. Import failures
        // keep their reason, while other security errors are rethrown with a null reason.
        try {
            List<StoredCertificate> storedCertificates = new ArrayList<>();
            List<X509Certificate> certificates = CertificateUtil.decodeCerts(certificate);
            if (certificates.size() == 1) {
                storedCertificates.add(
                        handleSingleCertificate(dryRun, certificates.get(0), auditSession)
                );
            } else {
                storedCertificates = handleCertificateChain(dryRun, certificates, auditSession);
            }
            return storedCertificates.get(0);
        } catch (CertificateImportException e) {
            throw new TrustedTimestampCertLogicException("Failed to import certificate", e, e.getReason());
        } catch (GeneralSecurityException e) {
            throw new TrustedTimestampCertLogicException(
                    "Failed to import certificate", e, null
            );
        }
    }

    private StoredCertificate handleSingleCertificate(boolean dryRun, X509Certificate certificate, AuditSession auditSession) throws CertificateImportException, GeneralSecurityException {
        // If a record with the same thumbprint exists, it is reused instead of the new one: it
        // gains the TSA type or loses its withdrawal, and an already active TSA record is rejected
        // as DUPLICATE.
        StoredCertificate sc = verifyAndHandleImportDuplicate(
                new StoredCertificate(
                        StoredCertificateType.TRUSTED_TIMESTAMP_CA,
                        null, certificate, null, null));

        StoredCertificate parentCertificate = null;
        List<StoredCertificate> childCertificates = new ArrayList<>();
        // Every active TSA certificate is checked in both directions. A stored certificate whose
        // subject equals the new issuer and whose key verifies the new certificate becomes the
        // parent. One whose issuer equals the new subject and which the new key verifies becomes a
        // child. If several parents qualify, the last one found wins; name matches without a valid
        // signature are only logged.
        try (var ctxt = getReadOnlyContext()) {
            List<StoredCertificate> allValid = ctxt.db.certificates.findAllValid(
                    StoredCertificateType.TRUSTED_TIMESTAMP_CA);

            for (StoredCertificate storedCertificate : allValid) {
                X509Certificate cert = CertificateUtil.decodeCert(
                        storedCertificate.getCertificate());

                if (certificate.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                    X509Certificate c = CertificateUtil.decodeCert(storedCertificate.getCertificate());
                    boolean isSigned = isCertificateSignedByParent(c, certificate);
                    if (isSigned) {
                        parentCertificate = storedCertificate;
                    } else {
                        LOG.warn("Found parent certificate that was not used to sign the imported certificate: certificate Id %s",
                                storedCertificate.getId());
                    }
                }
                if (certificate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    X509Certificate c = CertificateUtil.decodeCert(storedCertificate.getCertificate());
                    boolean isSigned = isCertificateSignedByParent(certificate, c);
                    if (isSigned) {
                        childCertificates.add(storedCertificate);
                    } else {
                        LOG.warn("Found child certificate that was not signed by imported certificate: %s",
                                storedCertificate.getId());
                    }
                }
            }
        }

        // Without a verified parent, the issuer is left untouched, so a reused duplicate keeps
        // whatever issuer it already had.
        if (parentCertificate != null) {
            sc.setIssuer(parentCertificate);
        }

        // The imported certificate is saved before the children, so it is already stored when they
        // are updated to reference it.
        saveCertificate(dryRun, auditSession, sc, certificate);

        // Each verified child is re-pointed at the imported certificate and saved again, which
        // also writes one more import audit entry per child.
        if (!childCertificates.isEmpty()) {
            for (StoredCertificate childCertificate : childCertificates) {
                childCertificate.setIssuer(sc);
                X509Certificate childCert = CertificateUtil.decodeCert(
                        childCertificate.getCertificate());
                saveCertificate(dryRun, auditSession, childCertificate, childCert);
            }
        }
        return sc;
    }

    /**
     * Walks the sorted chain root first, carrying the previous certificate and its record so each
     * certificate can be linked to the one before it. Unlike the single path, an already stored
     * certificate is not an error: it is reused and saved only if something on it changed.
     */
    private List<StoredCertificate> handleCertificateChain(boolean dryRun, List<X509Certificate> certificates, AuditSession auditSession)throws CertificateImportException, GeneralSecurityException {
        List<StoredCertificate> storedCertificates = new ArrayList<>();
        // Sorting keeps only certificates reachable from a self-signed root, so an empty result
        // means no root was found.
        certificates = sortCertificates(certificates);
        if (certificates.isEmpty()) {
            throw new CertificateImportException(
                    CertificateImportException.CertificateImportExceptionReason.NO_ROOT,
                    "No root certificate found in chain"
            );
        }
        StoredCertificate previousSc = null;
        // previousCert starts as the root itself, so on the first pass the subject inequality test
        // fails and the root never becomes its own issuer; previousSc is still null at that point.
        X509Certificate previousCert = certificates.get(0);
        for (X509Certificate certificate : certificates) {
            StoredCertificate sc = new StoredCertificate(StoredCertificateType.TRUSTED_TIMESTAMP_CA,
                    null,
                    certificate,
                    null, null);
            StoredCertificate duplicate = findDuplicate(sc);
            // A stored duplicate is reactivated if withdrawn, given the previous record as issuer
            // only when it has none and the names chain, and given the TSA type if it lacks it.
            if (duplicate != null) {
                boolean updated = false;
                if (duplicate.getWithdrawnDate() != null) {
                    duplicate.setWithdrawnDate(null);
                    updated = true;
                }
                if (duplicate.getIssuer() == null
                        && previousSc != null
                        && !certificate.getSubjectX500Principal().equals(previousCert.getSubjectX500Principal())
                        && certificate.getIssuerX500Principal().equals(previousCert.getSubjectX500Principal())
                ) {
                    duplicate.setIssuer(previousSc);
                    updated = true;
                }
                if (!duplicate.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                    duplicate.addType(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
                    updated = true;
                }
                if (updated) {
                    X509Certificate cert = CertificateUtil.decodeCert(duplicate.getCertificate());
                    saveCertificate(dryRun, auditSession, duplicate, cert);
                }
                // previousSc advances whether or not the duplicate was saved, so the next
                // certificate links to the stored record rather than to the discarded new one.
                previousSc = duplicate;
                storedCertificates.add(duplicate);
            } else {
                // A new record is linked to the previous one under the same name test used for
                // duplicates.
                if (!certificate.getSubjectX500Principal().equals(previousCert.getSubjectX500Principal())
                        && certificate.getIssuerX500Principal().equals(previousCert.getSubjectX500Principal())
                ) {
                    sc.setIssuer(previousSc);
                }

                saveCertificate(dryRun, auditSession, sc, certificate);
                previousSc = sc;
                storedCertificates.add(sc);
            }
            previousCert = certificate;
        }
        return storedCertificates;
    }

    /**
     * Sorts a list of X509 certificates in a way that the root certificate is first
     * (the one where subject and issuer are the same)
     * Then the certificates are sorted one-by-one so that each certificate in the list is
     * issued by the previous certificate.
     *
     * @param certificates a list of unordered X509 certificates
     * @return a list of ordered X509 certificates
     */
    private List<X509Certificate> sortCertificates(List<X509Certificate> certificates) {
        // Non-root certificates are keyed by issuer name, so the child of a certificate is found
        // by looking up that certificate's subject. Two certificates with the same issuer share a
        // key, and only the later one is kept.
        List<X509Certificate> sortedCertificates = new ArrayList<>();
        Map<X500Principal, X509Certificate> certIssuerMap = new HashMap<>();

        for (X509Certificate certificate : certificates) {
            // Every self-issued certificate is placed first; when there are several, the chain is
            // extended from the last one added.
            if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                sortedCertificates.add(certificate);
            } else {
                certIssuerMap.put(certificate.getIssuerX500Principal(), certificate);
            }
        }

        // An empty list signals a missing root, which handleCertificateChain turns into a NO_ROOT
        // failure.
        if (sortedCertificates.isEmpty()) {
            LOG.error("No root certificate found in chain");
            return List.of();
        }

        // Each pass appends the certificate issued by the current tail, and the loop ends when all
        // are placed or no child is found. Example: input [L, R, I] gives roots [R] and map {R→I,
        // I→L}, producing the order R, I, L.
        while (sortedCertificates.size() < certificates.size()) {
            X509Certificate prevCert = sortedCertificates.get(sortedCertificates.size() - 1);
            if (certIssuerMap.containsKey(prevCert.getSubjectX500Principal())) {
                X509Certificate certificate = certIssuerMap.get(prevCert.getSubjectX500Principal());
                sortedCertificates.add(certificate);
                certIssuerMap.remove(certificate);
            } else {
                break;
            }
        }
        // Certificates left over are only logged; they are not returned and so are not imported.
        if (sortedCertificates.size() < certificates.size()) {
            LOG.error(
                    "Not every certificate is a part of the chain. Chain size: %s, certificates provided size: %s",
                    sortedCertificates.size(), certificates.size()
            );
        }
        return sortedCertificates;
    }

    /**
     * In a dry run nothing is written and no audit entry is made. Otherwise a transient record is
     * inserted, a persisted one is updated, each in its own committed context. One
     * TRUSTED_TIMESTAMP_CERT_IMPORTED entry is logged with thumbprint and subject, also for
     * records that were only updated.
     */
    private void saveCertificate(boolean dryRun, AuditSession auditSession, StoredCertificate sc, X509Certificate certificate) {
        if (!dryRun) {
            try (var ctxt = getContext()) {
                if (sc.isTransient()) {
                    ctxt.db.certificates.save(sc);
                } else {
                    ctxt.db.certificates.update(sc);
                }
                ctxt.commit();
            }
            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession),
                    AuditTemplateType.TRUSTED_TIMESTAMP_CERT_IMPORTED,
                    sc.getThumbprint(),
                    certificate.getSubjectX500Principal()
            );
        }
    }

    //============================================
    // Getting certificates
    //============================================


    public List<StoredCertificate> getAllCertificates() {
        // Unlike getCertificate, no withdrawn-date filter is applied in this method.
        try (var ctxt = getReadOnlyContext()) {
            return ctxt.db.certificates.findAll(
                    StoredCertificateType.TRUSTED_TIMESTAMP_CA);
        }
    }

    //============================================
    // Delete certificates
    //============================================


    public void deleteCertificate(StoredCertificate certificate, AuditSession auditSession) {
        try (var ctxt = getContext()) {


            // Only the TRUSTED_TIMESTAMP_CA type is removed and the record updated; the row and
            // any other types stay. Afterwards getCertificate returns null for it, and timestamps
            // signed by it fail the chain lookup.
            certificate.removeType(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
            ctxt.db.certificates.update(certificate);



            ctxt.commit();
        }

        getLogic().auditLogic().logAudit(
                AuditEntryBuilder.create(auditSession),
                AuditTemplateType.TRUSTED_TIMESTAMP_CERT_DELETED,
                certificate.getThumbprint()
        );
    }


    //============================================
    // helpers
    //============================================
    /**
     * Retrieves a certificate by its ID.
     *
     * @param certificateId the ID of the certificate to retrieve
     * @return the {@link StoredCertificate} instance if found and is a TSA,
     * or {@code null} if the certificate does not exist, is withdrawn, or is not a TSA
     */
    public StoredCertificate getCertificate(long certificateId) {
        try (var ctxt = logic.getReadOnlyContext()) {
            var sc = ctxt.db.certificates.getById(certificateId);
            if (sc == null
                    || sc.getWithdrawnDate() != null
                    || !sc.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                return null;
            }
            return sc;
        }
    }

    /**
     * There are three outcomes by thumbprint. With no record, sc is returned unchanged. A record
     * without the TSA type gets the type added and its withdrawal state is left as is. An active
     * TSA record throws DUPLICATE, while a withdrawn one is reactivated. Changes stay in memory
     * until the caller saves.
     */
    private StoredCertificate verifyAndHandleImportDuplicate(StoredCertificate sc)
            throws CertificateImportException {
        StoredCertificate duplicate = findDuplicate(sc);
        if (duplicate != null) {
            if (!duplicate.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                duplicate.addType(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
            } else {
                if (duplicate.getWithdrawnDate() == null) {
                    throw new CertificateImportException(
                            CertificateImportException.CertificateImportExceptionReason.DUPLICATE,
                            "This certificate has already been imported"
                    );
                }
                duplicate.setWithdrawnDate(null);
            }
            return duplicate;
        }
        return sc;
    }

    /**
     * Duplicates are identified by thumbprint alone, regardless of type or withdrawal state.
     */
    private StoredCertificate findDuplicate(StoredCertificate sc) {
        try (var ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
        }
    }

    //============================================
    // Verify trusted timestamp
    //============================================
    /**
     * Verifies that the digest from the trusted timestamp matches the digest of the file.
     *
     * @param timeStampResponse the response that was received from the timestamp server
     * @param fileDigest        digest of the file
     * @return true if the trusted timestamp is valid, false otherwise.
     */
    private boolean isTimestampDigestValid(TimeStampResponse timeStampResponse, Digest fileDigest) {
        // A missing digest counts as a mismatch. MessageDigest.isEqual is false when the lengths
        // differ, and its running time does not depend on where the bytes differ.
        if (fileDigest == null || fileDigest.digest == null) {
            LOG.error("File digest is null");
            return false;
        }
        byte[] messageImprintDigest = timeStampResponse.getTimeStampToken().getTimeStampInfo()
                .getMessageImprintDigest();
        if (MessageDigest.isEqual(messageImprintDigest, fileDigest.digest)) {
            return true;
        }
        LOG.error("File digest does not match the timestamp digest");
        return false;
    }

    /**
     * Verifies that the certificate with the signature that was used to verify the trusted timestamp
     * is valid.
     *
     * @param response the response that was received from the timestamp server
     * @return true if the certificate is valid, false otherwise.
     */
    private boolean isTimestampCertificateValid(TimeStampResponse response) {
        // The steps are layered: the signer must be embedded in the token, it must be a stored
        // active TSA certificate with a chain, and the chain must validate. Only then is the token
        // signature checked against the signer's key, and any exception from that check counts as
        // invalid.
        X509Certificate signingCertificate = findSigningCertificate(response);
        if (signingCertificate == null) {
            LOG.error("No signing certificate found - cannot continue verification");
            return false;
        }

        List<X509Certificate> certificateChain = findCertificateChain(signingCertificate);
        if (certificateChain.isEmpty()) {
            LOG.error("No certificate chain found - cannot continue verification.");
            return false;
        }

        if (isCertificateChainValid(certificateChain, response)) {
            try {
                SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder().build(signingCertificate);
                response.getTimeStampToken().validate(verifier);
                LOG.info("Timestamp response certificate is valid");
                return true;
            } catch (Exception e) {
                LOG.error("Timestamp verification failed - reason %s", e.getMessage());
            }
        }
        return false;
    }

    private List<X509Certificate> findCertificateChain(X509Certificate signingCertificate) {
        try {
            try (var ctxt = logic.getReadOnlyContext()) {
                // The signer is looked up by the thumbprint of its encoded form, so it must have
                // been imported itself. Records that are withdrawn or have lost the TSA type are
                // rejected.
                String thumbprint = CertificateUtil.createThumbprint(signingCertificate.getEncoded());
                StoredCertificate firstLeafCert = ctxt.db.certificates.findByThumbprint(thumbprint);
                if(firstLeafCert == null
                        || firstLeafCert.getWithdrawnDate() != null
                        || !firstLeafCert.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                    LOG.error("No certificate found for thumbprint %s", thumbprint);
                    return List.of();
                }
                // The chain follows the issuer links stored at import time;
                // isCertificateChainValid treats its last element as the root.
                StoredCertificateChain from = StoredCertificateChain.from(
                        firstLeafCert
                );
                List<X509Certificate> certificateChain = StoredCertificateUtil.convertStoredCertificateChainToX509(from);
                LOG.trace("Certificate chain found, length: %d", certificateChain.size());
                return certificateChain;
            }
        } catch (Exception e) {
            LOG.error("Certificate chain not found - reason %s", e.getMessage());
            return List.of();
        }
    }

    private X509Certificate findSigningCertificate(TimeStampResponse response) {

        // The embedded certificate matching the token's signer identifier is taken as the
        // signer. A token without such a certificate yields null.
        Collection<X509CertificateHolder> certificates = response.getTimeStampToken().getCertificates()
                .getMatches(response.getTimeStampToken().getSID());
        if (!certificates.isEmpty()) {
            try {
                // Only the first matching certificate is used; a conversion error is logged and
                // the method falls through to null.
                X509CertificateHolder certificateHolder = certificates.iterator().next();
                return new JcaX509CertificateConverter().getCertificate(certificateHolder);
            } catch (Exception e) {
                LOG.error(
                        "error while obtaining signing certificate from timestamp response: %s",
                        e.getMessage()
                );
            }
        }

        return null;
    }

    private boolean isCertificateChainValid(List<X509Certificate> certificateChain, TimeStampResponse response) {
        //the root certificate is the last one in the chain
        X509Certificate root = certificateChain.get(certificateChain.size() - 1);

        Set<TrustAnchor> trustAnchors = new HashSet<>();
        // Only the chain's own root is trusted, so trust comes from that root having been
        // imported, and the timestamp's generation time is passed as the validation date.
        trustAnchors.add(new TrustAnchor(root, null));

        try {
            Date genDate = response.getTimeStampToken().getTimeStampInfo().getGenTime();
            JwsUtil.verifyX509CertificateChain(certificateChain, trustAnchors, genDate);
            LOG.trace("Certificate chain is valid");
            return true;
        } catch (Exception e) {
            LOG.error("Certificate chain is not valid - reason: %s", e.getMessage());
            return false;
        }
    }


    /**
     * Returns true when the child's signature verifies with the parent's public key. Any
     * exception, whether a bad signature, an unsupported algorithm or a wrong key type, yields
     * false.
     */
    private boolean isCertificateSignedByParent(X509Certificate parent, X509Certificate child) {
        try {
            child.verify(parent.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
