/*
 * Issues an intermediate signing certificate under an existing issuer. The constructor fixes the
 * subject name from the issuer's name and a public URI. Each generate call creates a fresh key
 * pair, and the issuer's private key signs a certificate for it valid from the call time for the
 * configured duration. Failures in key generation or signing are rethrown as
 * CertificateCreateException with their own messages.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

import org.bouncycastle.asn1.x500.X500Name;

public class VmaCaCvmSigningCertificateGenerator {
    /**
     * Validity length added to the start time; for example, a 365-day duration issued now ends
     * exactly 365 days later.
     */
    private final Duration duration;
    private final PrivateKey issuerPrivateKey;
    private final X500Name issuerX500Name;
    private final X500Name signingCertificateX500Name;

    public VmaCaCvmSigningCertificateGenerator(final Duration duration, final PrivateKey issuerPrivateKey, final X500Name issuerX500Name, final String publicUri) {
        this.duration = duration;
        this.issuerPrivateKey = issuerPrivateKey;
        // Assigned before the name generation below, which reads it.
        this.issuerX500Name = issuerX500Name;

        this.signingCertificateX500Name = generateSigningCertificateX500Name(publicUri);
    }

    public KeyPairWithCertificate generate() throws CertificateCreateException {
        final KeyPair keyPair = generateKeyPair();
        final Instant start = Instant.now();
        final Instant end = start.plus(duration);
        return new KeyPairWithCertificate(keyPair, createCertificate(signingCertificateX500Name, keyPair.getPublic(), issuerX500Name, issuerPrivateKey, start, end));
    }

    public X500Name getSingningCertificateX500Name() {
        return signingCertificateX500Name;
    }

    private KeyPair generateKeyPair() throws CertificateCreateException {
        try {
            return CertificateUtil.createKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new CertificateCreateException("Failed to generate keypair for intermediate signing certificate", e);
        }
    }

    private X509Certificate createCertificate(final X500Name signingCertName, final PublicKey publicKey, final X500Name issuerX500Name, final PrivateKey issuerPrivateKey, final Instant start, final Instant end)
            throws CertificateCreateException {
        try {
            return CertificateUtil.createSigningCertificate(signingCertName, publicKey, issuerX500Name, issuerPrivateKey, start, end);
        } catch (final GeneralSecurityException e) {
            throw new CertificateCreateException("Failed to create intermediate signing certificate", e);
        }
    }

    /**
     * Combines the issuer name and public URI into name parts and lets the signing name generator
     * produce the subject.
     */
    private X500Name generateSigningCertificateX500Name(final String publicUri) {
        final X500NamePartProvider certNameProvider = new X500NamePartProvider(issuerX500Name, publicUri);
        final VmaCvmSigningX500NameGenerator signingCertX500NameGenerator = new VmaCvmSigningX500NameGenerator(certNameProvider);
        return signingCertX500NameGenerator.generateX500Name();
    }
}
