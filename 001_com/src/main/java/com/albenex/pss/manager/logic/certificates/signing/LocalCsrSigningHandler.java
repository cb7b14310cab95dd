/*
 * Signs a CSR with a local CA in a fixed order: decode the issuer certificate, sign, persist the
 * result, then audit it. Each step throws CertificateSigningException on failure, which stops the
 * later steps. A failed save therefore writes no audit entry. Validity starts at the current
 * instant and ends validityDays later.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.DateUtil;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Provides a single class to sign CSRs with a local Certificate Authority
 */
public class LocalCsrSigningHandler {
    private final CsrX509Decoder x509Decoder;
    private final CsrSigner csrSigner;
    private final CsrSignerDbHandler dbHandler;
    private final CsrSignerAuditHandler auditHandler;

    public LocalCsrSigningHandler(
            CsrX509Decoder x509Decoder,
            CsrSigner csrSigner,
            CsrSignerDbHandler dbHandler,
            CsrSignerAuditHandler auditHandler) {
        this.x509Decoder = x509Decoder;
        this.csrSigner = csrSigner;
        this.dbHandler = dbHandler;
        this.auditHandler = auditHandler;
    }

    public StoredCertificateChain sign(
            StoredCertificate issuer,
            PKCS10CertificationRequest csr,
            PrivateKey signingKey,
            int validityDays) throws CertificateLogic.CertificateSigningException {
        X509Certificate issuerX509 = x509Decoder.decode(issuer);
        // ChronoUnit.DAYS on an Instant adds whole 24-hour periods. For example, validityDays 365
        // gives notAfter 365 × 86400 seconds after the second getInstant call.
        X509Certificate signedX509 = csrSigner.sign(
                csr,
                issuerX509,
                signingKey,
                DateUtil.getInstant(),
                DateUtil.getInstant().plus(validityDays, ChronoUnit.DAYS));
        StoredCertificateChain certificateChain = dbHandler.persistSignedCertificate(signedX509);
        // Auditing comes after the commit in persistSignedCertificate, so an audit entry only
        // exists for a stored certificate.
        auditHandler.audit(signedX509);

        return certificateChain;
    }
}
