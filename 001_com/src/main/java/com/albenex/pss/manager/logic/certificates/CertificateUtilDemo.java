/*
 * Command-line program that makes one self-signed CA and client certificates for a list of names,
 * then writes a PKCS12 file and the CA certificate through CertificateTest's helpers. Exactly five
 * arguments replace, in order, the CA name, the store passphrase, a single client name, the PKCS12
 * path and the CA certificate path. Any other count uses the built-in defaults.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.util.SecurityUtil;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;

public class CertificateUtilDemo
{
    public static void main(String[] args)
    {
        try
        {
            SecurityUtil.setupProviders();

            List<X509Certificate> certificates = new ArrayList<>();
            String masterDNName = "CN=company.example";
            String passphrase = "CHANGE_ME";
            String[] clientDNs = new String[]{"CN=test.user,OU=R&D,DC=example,DC=com"};
            String p12FilePath = "c:\\temp\\vmgr-certificate-example.p12";
            String crtFilePath = "c:\\temp\\vmgr-certificate-example-ca.crt";
            if (args.length == 5)
            {
                masterDNName = args[0];
                passphrase = args[1];
                clientDNs = new String[]{args[2]};
                p12FilePath = args[3];
                crtFilePath = args[4];
            }

            X500Name masterDN = new X500Name(masterDNName);

            KeyPair masterKeys = CertificateUtil.createKeyPair();
            Instant startDate = Instant.now();
            // 1096 days in seconds: 1096 × 24 × 3600 = 94,694,400.
            Instant endDate = startDate.plusSeconds(1096 * 24 * 3600);
            X509Certificate masterCert = CertificateUtil
                .createSelfSignedCaCertificate(masterDN, null, masterKeys, startDate, endDate);
            System.out.println("master cert");
            CertificateTest.writePemCertificate(masterCert);
            System.out.println("master key");
            CertificateTest.writePemKey(masterKeys.getPrivate());

            // client cert
            KeyPair sslSignKeys = CertificateUtil.createKeyPair();
            for (String clientDN : clientDNs)
            {
                System.out.println("client cert " + clientDN);
                X500Name clientName = new X500Name(clientDN);
                X509Certificate sslCert = CertificateUtil.createClientCertificate(clientName, sslSignKeys.getPublic(),
                    masterDN, masterKeys.getPrivate(), startDate, endDate);
                certificates.add(sslCert);
            }

            // The CA certificate is appended after the client certificates, so the stored chain
            // runs clients first and CA last. The first client's subject becomes the entry alias.
            certificates.add(masterCert);
            CertificateTest.createPkcs12File(p12FilePath, passphrase, sslSignKeys.getPrivate(),
                certificates.toArray(new X509Certificate[0]));
            CertificateTest.createCrtFile(crtFilePath, masterCert);

            System.out.println("done");
        }
        catch (Throwable t)
        {
            System.out.println("error");
            t.printStackTrace();
        }
    }
}
