/*
 * Issues a client certificate signed by an existing CA certificate. The constructor fixes the
 * subject name once, from the issuer's name and a public URI. Each generate call makes a fresh key
 * pair and signs a certificate for it with the issuer's private key. That certificate is valid
 * from now until 3650 days later or the issuer's expiry, whichever comes first. Repeated calls
 * give new keys and certificates under the same subject name.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;

public class VmaCaClientCertificateGenerator {
    /**
     * Read only for its expiry date, which caps the end date of each client certificate.
     */
    private final StoredCertificate issuer;
    private final PrivateKey issuerPrivateKey;
    private final X500Name issuerX500Name;
    private final X500Name clientCertificateX500Name;

    public VmaCaClientCertificateGenerator(final StoredCertificate issuer, final PrivateKey issuerPrivateKey, final X500Name issuerX500Name, final String publicUri) {
        this.issuer = issuer;
        this.issuerPrivateKey = issuerPrivateKey;
        // Must be assigned before the name is generated below, because that step reads this field.
        this.issuerX500Name = issuerX500Name;

        this.clientCertificateX500Name = generateClientCertificateX500Name(publicUri);
    }

    private X500Name generateClientCertificateX500Name(final String publicUri) {
        final X500NamePartProvider certNameProvider = new X500NamePartProvider(issuerX500Name, publicUri);
        final VmaCaClientCertificateX500NameGenerator clientCertX500NameGenerator = new VmaCaClientCertificateX500NameGenerator(certNameProvider);
        return clientCertX500NameGenerator.generateX500Name();
    }

    /**
     * Dates are computed first, so start is the moment of the call; key generation and signing
     * failures arrive as CertificateCreateException.
     */
    public KeyPairWithCertificate generate() throws CertificateCreateException {
        final Pair<Instant, Instant> certificateDates = getClientCertificateDates(issuer.getExpiryDate());
        final KeyPair clientKeyPair = generateKeyPair();
        final X509Certificate clientCertificate = createClientCertificate(clientKeyPair.getPublic(), issuerX500Name, issuerPrivateKey, certificateDates.getLeft(), certificateDates.getRight());
        return new KeyPairWithCertificate(clientKeyPair, clientCertificate);
    }

    private static Pair<Instant, Instant> getClientCertificateDates(final Instant rootExpireDate) {
        final Instant startDate = Instant.now();

        // Valid for 3650 days, but never beyond the issuer's expiry
        Instant endDate = startDate.plus(3650, ChronoUnit.DAYS);
        // Example: an issuer expiring in 2 years gives end equal to that expiry rather than now
        // plus 3650 days; if the issuer has already expired, end falls before start.
        if (endDate.isAfter(rootExpireDate)) {
            endDate = rootExpireDate;
        }

        return Pair.of(startDate, endDate);
    }

    private KeyPair generateKeyPair() throws CertificateCreateException {
        try {
            return CertificateUtil.createKeyPair();
        } catch (final GeneralSecurityException e) {
            throw new CertificateCreateException("Failed to generate keypair for client certificate", e);
        }
    }

    private X509Certificate createClientCertificate(final PublicKey publicKey, final X500Name issuerName, final PrivateKey issuerPrivateKey, final Instant start, final Instant end)
            throws CertificateCreateException {

        try {
            // The subject is the name fixed in the constructor, and the certificate is signed with
            // the issuer name and key passed in from this instance's fields.
            return CertificateUtil.createClientCertificate(clientCertificateX500Name, publicKey, issuerName, issuerPrivateKey, start, end);
        } catch (final GeneralSecurityException e) {
            throw new CertificateCreateException("Failed to create client certificate", e);
        }
    }

    public X500Name getClientCertificateX500Name() {
		return clientCertificateX500Name;
	}

}
