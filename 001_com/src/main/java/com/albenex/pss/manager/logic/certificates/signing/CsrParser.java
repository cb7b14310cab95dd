/*
 * Reads the first PEM block from a string and builds a PKCS#10 request from its bytes. Any
 * IOException, whether the input has no PEM block or the bytes are not a valid request, is logged
 * and rethrown as CertificateSigningException.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Decode and parse the Certificate Signing Request (CSR) from PEM to an object suitable for further processing.
 */
public class CsrParser {
    private static final Log LOG = Log.makeLog();

    public PKCS10CertificationRequest parse(String csrPem) throws CertificateLogic.CertificateSigningException {
        try {
            return decodeCsr(csrPem);
        } catch (IOException e) {
            LOG.error(e, "Failed to decode CSR file");
            throw new CertificateLogic.CertificateSigningException("Failed to decode CSR file", e);
        }
    }

    private static PKCS10CertificationRequest decodeCsr(String pemCsr) throws IOException {
        try (StringReader stringReader = new StringReader(pemCsr); PemReader pemReader = new PemReader(stringReader)) {
            PemObject pemObject = pemReader.readPemObject();
            // readPemObject gives null when no PEM block is found, for example on an empty string.
            // That case is turned into an IOException so parse reports it like any other decode
            // failure, and the message contains the whole input.
            if (pemObject == null) {
                throw new IOException("Failed to parse PEM CSR from input: " + pemCsr);
            }

            // The block's type header is not checked, so the bytes of whatever block came first go
            // to the PKCS#10 parser.
            return new PKCS10CertificationRequest(pemObject.getContent());
        }
    }
}
