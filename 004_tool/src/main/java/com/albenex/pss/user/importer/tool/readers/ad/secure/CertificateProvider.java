/*
 * Builds an in-memory JKS trust store from the certificate files listed on a LocalActiveDirectory.
 * Each path is read, decoded as an X.509 certificate and added as a trusted entry. The class is a
 * static utility with a private constructor.
 */
package com.albenex.pss.user.importer.tool.readers.ad.secure;

import com.albenex.pss.user.importer.tool.model.ad.CertificateData;
import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateProvider {

    private static final Log LOG = Log.makeLog();

    private CertificateProvider() {
    }

    /**
     * Returns null rather than an empty store when the certificate list is null or empty, so
     * callers must check for null. Any file that cannot be read or decoded aborts the whole build
     * with the exception from parseCertificate.
     */
    public static KeyStore createTrustStore(LocalActiveDirectory localActiveDirectory) throws IOException, GeneralSecurityException {
        if (CollectionUtil.isListNullOrEmpty(localActiveDirectory.getCertificates())) {
            LOG.warn("No certificates found for trust store creation");
            return null;
        }
        KeyStore ks = KeyStore.getInstance("jks");
        // Loading with a null stream initialises an empty keystore, and setCertificateEntry fails
        // on a keystore that was never loaded.
        ks.load(null);
        int i = 1;

        for (CertificateData certificateData : localActiveDirectory.getCertificates()) {
            LOG.info("Adding certificate: " + certificateData.getPath() + " to the trust store");
            X509Certificate cert = parseCertificate(certificateData.getPath());
            // The running counter keeps aliases unique even when two certificates share a subject:
            // two files with subject CN=dc get the aliases CN=dc-1 and CN=dc-2.
            String alias = cert.getSubjectX500Principal().getName() + "-" + i;
            ks.setCertificateEntry(alias, cert);
            i++;
        }
        LOG.info("Trust store created successfully with " + (i - 1) + " certificate(s)");
        return ks;
    }

    /**
     * Logs the failure and rethrows the same exception, so the error reaches the caller of
     * createTrustStore unchanged.
     */
    private static X509Certificate parseCertificate(String fileName) throws IOException, GeneralSecurityException {
        try {
            byte[] byteArray = Files.readAllBytes(Paths.get(fileName));
            return decodeCert(byteArray);
        } catch (IOException e) {
            LOG.error("An error has occurred while reading the certificate: " + e.getMessage());
            throw e;
        } catch (GeneralSecurityException e) {
            LOG.error("An error has occurred while decoding the certificate: " + e.getMessage());
            throw e;
        }
    }

    /**
     * generateCertificate reads one certificate from the bytes in DER or PEM-armoured Base64 form,
     * and the cast relies on the X.509 factory returning an X509Certificate.
     */
    private static X509Certificate decodeCert(byte[] certBytes) throws GeneralSecurityException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
    }
}
