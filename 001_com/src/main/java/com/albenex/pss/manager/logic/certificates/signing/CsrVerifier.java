package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Verifiers will either complete quietly or throw an exception describing the reason why validation failed.
 */
public interface CsrVerifier {
    /**
     * Throws to reject the request. Returning normally means the request passes.
     */
    void verify(PKCS10CertificationRequest request) throws CertificateLogic.CertificateSigningException;
}
