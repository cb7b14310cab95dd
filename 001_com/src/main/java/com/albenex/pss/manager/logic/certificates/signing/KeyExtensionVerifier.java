/*
 * Checks that a CSR carries required extensions with exact values. The map goes from a dotted OID
 * string to the expected hex of the DER encoding of that extension's value. A missing or different
 * extension throws, and requested extensions not in the map are ignored.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

public class KeyExtensionVerifier implements CsrVerifier {
    private static final Log LOG = Log.makeLog();

    /**
     * A null map turns the check off. Values are compared as hex text, so they must match the
     * lowercase output of Hex.toHexString.
     */
    private final Map<String, String> expectedExtensions;

    public KeyExtensionVerifier(Map<String, String> expectedExtensions) {
        this.expectedExtensions = expectedExtensions;
    }

    @Override
    public void verify(PKCS10CertificationRequest request) throws CertificateLogic.CertificateSigningException {
        // Only null skips the check. An empty map still needs the CSR to have an extension
        // request, or the "No extensions found" exception below is thrown.
        if (expectedExtensions == null) {
            return;
        }

        try {
            Extensions extensions = CertificateUtil.getExtensionsFromCsr(request);
            if (extensions == null) {
                throw new CertificateLogic.CertificateSigningException("No extensions found in CSR");
            }

            for (Map.Entry<String, String> entry : expectedExtensions.entrySet()) {
                // A key that is not a valid dotted OID makes this constructor throw
                // IllegalArgumentException, which the catch below does not cover.
                ASN1ObjectIdentifier keyIdentifier = new ASN1ObjectIdentifier(entry.getKey());
                Extension extension = extensions.getExtension(keyIdentifier);
                if (extension == null) {
                    throw new CertificateLogic.CertificateSigningException(
                            "Extension missing from certificate: " + entry.getKey());
                }

                // This is the DER of the extension's inner value, without the OID or critical
                // flag. For example, basic constraints with CA false encodes as an empty SEQUENCE,
                // giving "3000".
                String actualValue = Hex.toHexString(extension.getParsedValue().toASN1Primitive().getEncoded("DER"));
                String expectedValue = entry.getValue();
                if (!ObjectUtil.areEqual(actualValue, expectedValue)) {
                    throw new CertificateLogic.CertificateSigningException(
                            "Invalid extension " + keyIdentifier.getId() + ": expected " + expectedValue
                                    + " and got " + actualValue);
                }
            }
        } catch (GeneralSecurityException | IOException e) {
            LOG.error(e, "Failed to extract extensions from CSR");
            // The cause is logged but not attached to the thrown exception.
            throw new CertificateLogic.CertificateSigningException("Failed to read extensions from CSR");
        }
    }
}
