/*
 * Turns a header value into X.509 certificates by splitting it on the separator, Base64-decoding
 * each piece and decoding the bytes with CertificateUtil. The first piece that fails either step
 * fails the whole parse with a short reason.
 */
package com.albenex.pss.manager.model.vds.certificate.forwarding;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Parses either a single Base64 certificate, or a list of certificates separated by a separator defined at
 * construction.
 */
public class Base64CertificateParser implements CertificateParser {
    private final String separator;

    public Base64CertificateParser(String separator) {
        this.separator = separator;
    }

    @Override
    public String getDescription() {
        return "base64";
    }

    @Override
    public CertificateParseResult parseCertificate(String value) {
        // The separator is a regular expression for String.split, which drops trailing empty
        // pieces; with separator "," the value "A,B," yields two items, while "A,,B" yields an
        // empty middle item.
        String[] split = value.split(separator);
        ArrayList<X509Certificate> certificates = new ArrayList<>();
        for (String item : split) {
            byte[] data = decodeBase64(item);
            // An empty decoded result stands for both invalid Base64 and an empty piece, so an
            // empty input string fails here rather than with "no data".
            if (data.length == 0) {
                return CertificateParseResult.fail("invalid base64");
            }
            X509Certificate certificate = decodeCertificate(data);
            if (certificate == null) {
                return CertificateParseResult.fail("invalid certificate data");
            }
            certificates.add(certificate);
        }
        if (certificates.isEmpty()) {
            return CertificateParseResult.fail("no data");
        }
        return CertificateParseResult.success(certificates.toArray(certificates.toArray(new X509Certificate[0])));
    }

    private byte[] decodeBase64(String input) {
        try {
            // The basic decoder rejects whitespace and line breaks, and those inputs end up in the
            // catch below.
            return Base64.getDecoder().decode(input);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    private X509Certificate decodeCertificate(byte[] data) {
        try {
            return CertificateUtil.decodeCert(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
