package com.albenex.pss.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Client certificates for mutual TLS with outside services.
 */
public class CertUtil
{
    /**
     * The private key of a PEM key file (PKCS#8 "PRIVATE KEY", or a PKCS#1/SEC1 "RSA/EC PRIVATE
     * KEY"), as PKCS#8 DER bytes.
     */
    public static byte[] loadKeyFileBytes(File keyFile) throws IOException
    {
        // PEM is ASCII text, so the bytes are read as US-ASCII.
        String pem = new String(IoUtil.readFile(keyFile), StandardCharsets.US_ASCII);
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            // Only the first PEM object is looked at. An empty file, a certificate, or an
            // encrypted key reaches the exception below.
            Object o = parser.readObject();
            // A PEMKeyPair comes from a PKCS#1 RSA or SEC1 EC block. Its private part is
            // re-encoded here as PKCS#8.
            if (o instanceof PEMKeyPair kp)
                return kp.getPrivateKeyInfo().getEncoded();
            if (o instanceof PrivateKeyInfo pki)
                return pki.getEncoded();
            throw new IOException("No unencrypted private key in " + keyFile);
        }
    }

    /**
     * A TLS client context that presents the certificate (PEM or DER, leaf first, chain may follow)
     * with the PKCS#8 key under the given alias, and trusts the JVM's default trust store.
     */
    public static SslContextFactory.Client createSslContextFactory(String alias, byte[] certificate, byte[] key) throws GeneralSecurityException, IOException
    {
        // Reads PEM or DER and one or more certificates, keeping their order. setKeyEntry needs
        // the leaf first.
        Certificate[] chain = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(certificate)).toArray(new Certificate[0]);
        if (chain.length == 0)
            throw new GeneralSecurityException("No certificate for " + alias);
        // key must be PKCS#8 DER, as loadKeyFileBytes returns.
        PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(key));

        // The store exists only in memory, so a fresh random password per call is enough. Jetty is
        // given the same password to open the store.
        char[] password = StringUtil.generateSecureRandom(16).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; load(null, null) makes it empty.
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, privateKey, password, chain);

        SslContextFactory.Client factory = new SslContextFactory.Client();
        factory.setKeyStore(keyStore);
        factory.setKeyStorePassword(new String(password));
        // The store holds only this one entry, and the alias selects it.
        factory.setCertAlias(alias);
        return factory;
    }
}
