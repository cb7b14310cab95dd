/*
 * Decodes an issuer's stored certificate bytes into an X509Certificate for signing. Decode
 * failures are logged and rethrown as CertificateSigningException.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class CsrX509Decoder {
    private static final Log LOG = Log.makeLog();

    public X509Certificate decode(StoredCertificate storedCertificate) throws
        CertificateLogic.CertificateSigningException {
        try {
            return CertificateUtil.decodeCert(storedCertificate.getCertificate());
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to decode issuer certificate");
            // Only the cause's message is put into the new exception, and the full stack trace is
            // available only in the log.
            throw new CertificateLogic.CertificateSigningException("Failed to decode issuer certificate: "
                + e.getMessage());
        }
    }
}
