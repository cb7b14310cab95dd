/*
 * Reads every PEM block in a header value with a Bouncy Castle PemReader and decodes each block's
 * content as an X.509 certificate. It returns either all of the certificates or one failure
 * reason.
 */
package com.albenex.pss.manager.model.vds.certificate.forwarding;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Parses a PEM-formatted certificate(s).
 */
public class PemCertificateParser implements CertificateParser {
    @Override
    public String getDescription() {
        return "PEM";
    }

    @Override
    public CertificateParseResult parseCertificate(String value) {
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        try (PemReader pemReader = new PemReader(new StringReader(value))) {
            PemObject pemObject;
            // readPemObject returns null once no further block exists; the block type is not
            // checked, so every block's bytes go to decodeCert.
            while ((pemObject = pemReader.readPemObject()) != null) {
                certificates.add(CertificateUtil.decodeCert(pemObject.getContent()));
            }
        } catch (IOException | GeneralSecurityException e) {
            // One bad block fails the whole value; text with no PEM block at all falls through to
            // the empty check below.
            return CertificateParseResult.fail("invalid pem");
        }
        if (certificates.isEmpty()) {
            return CertificateParseResult.fail("no certificate data");
        }
        return CertificateParseResult.success(certificates.toArray(new X509Certificate[0]));
    }
}
