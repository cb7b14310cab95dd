/*
 * Command-line program that builds sample certificate sets with CertificateUtil and writes them
 * out as PEM text, PKCS12 key stores, CA certificate files and a CRL. main makes a root CA, an
 * intermediate signed by the root, a server certificate signed by the intermediate, a second root
 * with the same name but new keys, and a server certificate with subject alternative names signed
 * directly by the root. createClientCertificates then builds a separate root, a CRL and a set of
 * client certificates. The public helpers are also used by CertificateUtilDemo, and any failure is
 * printed and ends the run.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.operator.OperatorCreationException;

public class CertificateTest
{
    public static void main(String[] args)
    {
        try
        {
            // Providers must be registered before any key or certificate is made; createPkcs12File
            // asks for the BC provider by name.
            SecurityUtil.setupProviders();

            X500Name rootDN = new X500Name("CN=VideoManager Root");
            X500Name signDN = new X500Name("CN=VideoManager Sign");
            // The derived certificate gets the same subject name as its issuer, so two
            // certificates in this chain share one name.
            X500Name derivedDN = new X500Name("CN=VideoManager Sign");

            KeyPair rootKeys = CertificateUtil.createKeyPair();
            Instant startDate = Instant.now();
            // 1096 days in seconds: 1096 × 24 × 3600 = 94,694,400.
            Instant endDate = startDate.plusSeconds(1096 * 24 * 3600);
            X509Certificate rootCert = CertificateUtil.createSelfSignedCaCertificate(rootDN, null, rootKeys, startDate, endDate);
            System.out.println("root cert");
            writePemCertificate(rootCert);
            System.out.println("root key");
            writePemKey(rootKeys.getPrivate());

            KeyPair signKeys = CertificateUtil.createKeyPair();
            X509Certificate signCert = CertificateUtil.createIntermediateCertificate(signDN, null, signKeys.getPublic(),
                rootDN, rootKeys.getPrivate(), startDate, endDate);
            System.out.println("sign cert");
            writePemCertificate(signCert);
            System.out.println("sign key");
            writePemKey(signKeys.getPrivate());

            KeyPair derivedKeys = CertificateUtil.createKeyPair();
            X509Certificate derivedCert = CertificateUtil.createServerCertificate(derivedDN, null, derivedKeys.getPublic(),
                signDN, signKeys.getPrivate(), startDate, endDate);
            System.out.println("derived cert");
            writePemCertificate(derivedCert);
            System.out.println("derived key");
            writePemKey(derivedKeys.getPrivate());

            KeyPair root2Keys = CertificateUtil.createKeyPair();
            // It has the same name as the first root but new keys, so it cannot verify
            // certificates signed by the first root even though the names match.
            X509Certificate root2Cert = CertificateUtil.createSelfSignedCaCertificate(rootDN, null, root2Keys, startDate, endDate);
            System.out.println("root 2 cert");
            writePemCertificate(root2Cert);

            // SSL cert
            KeyPair sslSignKeys = CertificateUtil.createKeyPair();

            DERSequence sslSubjectAlternativeNames = CertificateUtil.mkSan(new GeneralName(GeneralName.dNSName, "alpha-host.example"),
                new GeneralName(GeneralName.iPAddress, "192.168.1.59"));
            X500Name sslName = new X500Name("CN=alpha-host.example");
            X509Certificate sslCert = CertificateUtil.createServerCertificate(sslName, sslSubjectAlternativeNames,
                sslSignKeys.getPublic(), rootDN, rootKeys.getPrivate(), startDate, endDate);

            // The chain is passed leaf first, so the server certificate's subject becomes the key
            // store alias.
            createPkcs12File("c:\\temp\\sample-user.p12", "CHANGE_ME", sslSignKeys.getPrivate(), sslCert, rootCert);
            createCrtFile("c:\\temp\\sample-user-ca.crt", rootCert);

            // client cert
            createClientCertificates();

            System.out.println("done");
        }
        catch (Throwable t)
        {
            System.out.println("error");
            t.printStackTrace();
        }
    }

    public static void createClientCertificates() throws GeneralSecurityException, IOException,
        OperatorCreationException
    {
        String issuerName = "CN=VideoManager Root Cert";
        X500Name rootDN = new X500Name(issuerName);

        String passphrase = "CHANGE_ME";
        int certsToGenerate = 4;

        KeyPair rootKeys = CertificateUtil.createKeyPair();
        Instant startDate = Instant.now();
        Instant endDate = startDate.plusSeconds(1096 * 24 * 3600);

        DERSequence sslSubjectAlternativeNames = CertificateUtil.mkSan(new GeneralName(GeneralName.dNSName, "beta-host.example"),
            new GeneralName(GeneralName.iPAddress, "127.0.0.1"));
        X509Certificate rootCert = CertificateUtil.createSelfSignedCaCertificate(rootDN, null, sslSubjectAlternativeNames,
            rootKeys, startDate, endDate);
        // The CRL starts empty and signed by the root key; each revocation below replaces it with
        // the returned copy.
        X509CRL crl = CertificateUtil.createEmptyCrl(rootKeys.getPrivate(), rootCert, sslSubjectAlternativeNames, startDate, endDate);

        // Every client certificate carries this same list of CRL locations.
        String[] crlUri = new String[] {"https://127.0.0.1:9080/app-static/vmgr-crl.crl", "https://127.0.0.1:9999/app-static/vmgr-crl.crl",
            "https://127.0.0.1:9090/app-static/vmgr-crl.crl",
            "https://beta-host.example:9080/app-static/vmgr-crl.crl", "https://beta-host.example:9999/app-static/vmgr-crl.crl",
            "https://beta-host.example/app-static/vmgr-crl.crl"};

        String dir = "c:\\temp\\certs";
        new File(dir).mkdirs();

        for (int i = 0; i < certsToGenerate; i++)
        {
            int userIdx = i + 1;

            X500Name userDN = new X500Name("CN=user" + userIdx);

            KeyPair userKeys = CertificateUtil.createKeyPair();
            X509Certificate userCert = CertificateUtil.createClientCertificate(userDN, sslSubjectAlternativeNames, userKeys.getPublic(),
                rootDN, rootKeys.getPrivate(), startDate, endDate, crlUri);

            // revoke some certs
            if (userIdx % 2 == 0)
            {
                crl = CertificateUtil.addRevocationToCRL(rootKeys.getPrivate(), crl, userCert, endDate);
            }

            // Each user gets a PKCS12 file holding their key with the user certificate first and
            // the root second, plus a copy of the root certificate.
            createPkcs12File(dir + "\\user" + userIdx + ".p12", passphrase, userKeys.getPrivate(), userCert, rootCert);
            createCrtFile(dir + "\\user" + userIdx + "_ca.crt", rootCert);
        }

        createCrtFile(dir + "\\vmgr-ca.crt", rootCert);
        createCrlFile(dir + "\\vmgr-crl.crl", crl);
    }

    public static void writePemCertificate(X509Certificate cert)
    {
        System.out.println(CertificateUtil.certToPem(cert));
    }

    public static void createCrtFile(String fileName, X509Certificate cert) throws IOException
    {
        // US-ASCII is enough here because PEM text is base64 plus header lines.
        IoUtil.writeFile(CertificateUtil.certToPem(cert).getBytes(StandardCharsets.US_ASCII), new File(fileName));
        System.out.println("Wrote CA certificate to " + fileName);
    }

    public static void writePemKey(PrivateKey key)
    {
        System.out.println(CertificateUtil.keyToPem(key));
    }

    /**
     * Creates an empty PKCS12 store from the BC provider, with load(null, null) initialising it.
     * The first certificate names the entry and is expected to match privKey. The entry has no
     * password of its own; the whole file is protected by password. An empty chain throws at
     * certChain[0].
     */
    public static void createPkcs12File(String fileName, String password, PrivateKey privKey, X509Certificate... certChain)
        throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException
    {
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        store.setKeyEntry(certChain[0].getSubjectX500Principal().getName(), privKey, null, certChain);
        try (FileOutputStream fos = FileUtils.openOutputStream(new File(fileName)))
        {
            store.store(fos, password.toCharArray());
        }
        System.out.println("Wrote SSL certificate to " + fileName);
    }

    public static void createCrlFile(String fileName, X509CRL crl) throws CRLException, IOException
    {
        // The CRL's DER bytes are converted to PEM before writing.
        String crlPem = CertificateUtil.crlToPem(crl.getEncoded());
        IoUtil.writeFile(crlPem.getBytes(StandardCharsets.US_ASCII), new File(fileName));
        System.out.println("Wrote CRL to " + fileName);
    }
}
