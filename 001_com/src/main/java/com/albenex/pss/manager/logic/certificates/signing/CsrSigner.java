/*
 * Issues an X.509 v3 certificate from a PKCS#10 request. The subject and public key come from the
 * request, the issuer name from the issuer certificate, and the validity from the given instants.
 * Extensions requested in the CSR are copied, except basic constraints, which is replaced with a
 * non-CA value. The result is signed with the issuer's private key and re-read through the JCA
 * CertificateFactory, so callers get a standard X509Certificate. Checked failures from any step
 * are logged and wrapped in CertificateSigningException.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class CsrSigner {
    private static final Log LOG = Log.makeLog();

    public X509Certificate sign(PKCS10CertificationRequest csr, X509Certificate issuer, PrivateKey signingKey,
        Instant validFrom, Instant validTo) throws CertificateLogic.CertificateSigningException {
        try {
            return signCsr(csr, issuer, signingKey, validFrom, validTo);
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            LOG.error(e, "Failed to sign CSR file");
            throw new CertificateLogic.CertificateSigningException("Failed to sign CSR file", e);
        }
    }

    private static X509Certificate signCsr(PKCS10CertificationRequest csr, X509Certificate issuer,
        PrivateKey privateKey, Instant start, Instant end) throws GeneralSecurityException, IOException,
        OperatorCreationException {
        // The serial number comes from CertificateUtil.getNextSerial and is given the validity
        // start.
        long serial = CertificateUtil.getNextSerial(start);
        BigInteger certSerialNumber = BigInteger.valueOf(serial);

        JcaPKCS10CertificationRequest jcaCsr = new JcaPKCS10CertificationRequest(csr);
        // Passing the issuer's X509Certificate makes the builder use that certificate's subject as
        // the new certificate's issuer name.
        JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(issuer, certSerialNumber,
            Date.from(start), Date.from(end), csr.getSubject(), jcaCsr.getPublicKey());

        Extensions extensions = CertificateUtil.getExtensionsFromCsr(csr);
        // A null value means the request has no extension request, and the certificate is issued
        // without extensions.
        if (extensions != null) {
            for (ASN1ObjectIdentifier extensionId : extensions.getExtensionOIDs()) {
                Extension extension = extensions.getExtension(extensionId);
                if (Extension.basicConstraints.equals(extensionId)) {
                    // certificates signed from a CSR are always end-entity certificates
                    certificateBuilder.addExtension(extensionId, extension.isCritical(), new BasicConstraints(false));
                    continue;
                }
                // Every other requested extension is copied as-is, with its criticality. Nothing
                // here filters them.
                certificateBuilder.addExtension(extensionId, extension.isCritical(), extension.getParsedValue());
            }
        }

        // The signature algorithm follows the signing key's algorithm name (for example "RSA" or
        // "EC"), not the key inside the CSR.
        String signatureAlgorithm = CertificateUtil.getSignatureAlgorithmForKey(privateKey.getAlgorithm());
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
        ContentSigner signer = signerBuilder.build(privateKey);
        X509CertificateHolder holder = certificateBuilder.build(signer);

        // The Bouncy Castle holder is re-encoded and parsed by the JCA factory to get a
        // java.security X509Certificate.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        try (InputStream inputStream = new ByteArrayInputStream(holder.getEncoded())) {
            return (X509Certificate) certFactory.generateCertificate(inputStream);
        }
    }
}
