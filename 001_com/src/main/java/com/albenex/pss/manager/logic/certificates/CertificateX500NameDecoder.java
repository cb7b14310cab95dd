package com.albenex.pss.manager.logic.certificates;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Decode a certificate to its subject X500 name
 */
public class CertificateX500NameDecoder {

    /**
     * Parse certificate
     * @param bytes certificate bytes
     * @return subject X500 name
     * @throws GeneralSecurityException If something goes wrong
     */
    public X500Name decode(byte[] bytes) throws GeneralSecurityException {
        
        // Any parse failure surfaces as GeneralSecurityException from here, before a holder is
        // built.
        X509Certificate x509 = CertificateUtil.decodeCert(bytes);

        // Wrapping in the Bouncy Castle holder gives the subject as an X500Name rather than the
        // JDK principal form.
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(x509);
        return holder.getSubject();
    }

}
