/*
 * Shared base for certificate logic: it generates key pairs with self-signed CA certificates,
 * wraps them with an encrypted private key into StoredCertificate objects, saves them in one
 * database transaction, and checks cached or parent-signed certificates. Subclasses supply the
 * KeyEncryptor, which encrypts keys on the way in and decrypts them in getIssuerPrivateKey, and
 * may override addNewCertificateTransactionEvents to add work inside the save transaction. The
 * usual flow is to generate, then call getCertificateToStoreInDb, then
 * saveCertificateAndKeyPairInDb.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX500NameUtil;

/**
 * Common logic for certificate generation and storage
 */
public abstract class BaseCertLogic extends BaseLogic {

    protected final KeyEncryptor keyEncryptor;

    protected BaseCertLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
        super(logic, listeners);
        this.keyEncryptor = keyEncryptor;
    }

    /**
     * Empty hook called once per saved certificate inside the open context before commit, so
     * anything an override writes is committed along with it.
     */
    protected void addNewCertificateTransactionEvents(PssHibernateThreadContext ctxt, StoredCertificate sc) {
    }

    /**
     * Notifies listeners with a change record that has companionAppCaKeysUpdated set.
     */
    void fireCompanionAppCaChange() {
        var cci = new ConfigChangeInfo();
        cci.companionAppCaKeysUpdated = true;
        listeners.fireConfigurationChanged(cci);
    }

    // ensure the cert is unexpired and valid for the specified type, user and length of time specified
    protected boolean isCertValid(CachedCert cert, StoredCertificateType type, PssUserOrGroup operator,
        Instant expiryThreshold, boolean allowEmpty) {
        // A missing cache entry is never valid, while an entry without a chain counts as valid
        // only when allowEmpty is true.
        if (cert == null)
            return false;
        if (cert.chain == null)
            return allowEmpty;
        StoredCertificate cachedCert = cert.chain.getLeafCert();
        // Expiry must be strictly after the threshold, so a certificate expiring exactly at
        // expiryThreshold fails.
        return cachedCert.isType(type)
            && ObjectUtil.areEqual(cachedCert.getUser(), operator)
            && cachedCert.getExpiryDate().isAfter(expiryThreshold)
            && cachedCert.getWithdrawnDate() == null;
    }

    /**
     * Generates a new keypair and a self-signed CA certificate
     *
     * @param x500Name the identity the certificate is identifying
     * @param keyPurposeId the purpose this keypair should be limited to
     * @param start the not-valid-before date
     * @param end the not-valid-after date
     *
     * @return a newly generated certificate and keypair
     */
    public KeyPairWithCertificate generateKeyPairAndSelfSingedCertificate(X500Name x500Name, KeyPurposeId keyPurposeId, Instant start, Instant end)
        throws GeneralSecurityException {
        KeyPair keyPair = CertificateUtil.createKeyPair();
        X509Certificate certificate = CertificateUtil.createSelfSignedCaCertificate(x500Name, keyPurposeId, keyPair, start, end);
        return new KeyPairWithCertificate(keyPair, certificate);
    }

    public void saveCertificateAndKeyPairInDb(StoredCertificate storedCertsAndPrivateKey) {
        saveCertificateAndKeyPairInDb(List.of(storedCertsAndPrivateKey));
    }

    public void saveCertificateAndKeyPairInDb(List<StoredCertificate> storedCertsAndPrivateKey) {
        // Each private key is saved before the certificate that refers to it, and one commit
        // covers the whole list; if anything throws, the commit is skipped and try-with-resources
        // still closes the context.
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (var scpk : storedCertsAndPrivateKey) {
                ctxt.db.privateKeys.save(scpk.getPrivateKey());
                ctxt.db.certificates.save(scpk);
                addNewCertificateTransactionEvents(ctxt, scpk);
            }
            ctxt.commit();
        };
    }

    /**
     * Get KeyPair as a StoredCertificate with encrypted private key
     */
    public StoredCertificate getCertificateToStoreInDb(KeyPairWithCertificate keyPairWithCertificate, StoredCertificateType type, PssUserOrGroup operator, StoredCertificate issuer)
        throws GeneralSecurityException {
        // Encryption and encoding failures are rewrapped as GeneralSecurityException, keeping the
        // original as the cause.
        try {
            StoredPrivateKey spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPairWithCertificate.keyPair().getPrivate());
            return new StoredCertificate(type, operator, keyPairWithCertificate.certificate(), spk, issuer);
        } catch (EncryptionKeyException | EncryptionFailureException | ScrambleKeyMissingException e) {
            throw new GeneralSecurityException("Error during encryption of the certificate key", e);
        } catch (CertificateEncodingException e) {
            throw new GeneralSecurityException("Error during CertificateEncodingException ", e);
        }
    }

    /**
     * Returns the issuer name recorded in the given certificate, decoded from its stored encoding;
     * for a self-signed CA this is the same as its subject.
     */
    X500Name getIssuer(StoredCertificate certificate) throws GeneralSecurityException {
        X509Certificate issuerCert = CertificateUtil.decodeCert(certificate.getCertificate());
        return JcaX500NameUtil.getIssuer(issuerCert);
    }

    PrivateKey getIssuerPrivateKey(StoredPrivateKey privateKey) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, GeneralSecurityException {
        // The stored key is scrambled; it is decrypted with the same keyEncryptor used when
        // storing it, then decoded with the algorithm saved alongside it.
        byte[] privateKeyBytes = keyEncryptor.decryptBytes(privateKey.getScrambledPrivateKey());
        return CertificateUtil.decodePrivateKey(privateKeyBytes, privateKey.getPrivateKeyAlgorithm());
    }

    /**
     * validates and returns true if the child was signed by parent. Returns false if any exception.
     */
    protected boolean isCertificateSignedByParent(X509Certificate parent, X509Certificate child) {
        // verify throws on a wrong key or a bad signature, and any exception, including unrelated
        // ones, yields false.
        try {
            child.verify(parent.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
