/*
 * Creates, wraps and saves certificates together with their private keys. A caller first gets a
 * key pair with a certificate, either self-signed here or from one of the generators. It then
 * turns each into a StoredCertificate whose private key is built with the injected key encryptor.
 * Finally it saves a list of these in one database context. Failures in the first two steps
 * surface as CertificateCreateException, while the save step declares no checked exception.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class CertificateCreateHelper {
    private static final Log LOG = Log.makeLog();
    /**
     * Called once per save to obtain a fresh database context, which the save method closes itself
     * through try-with-resources.
     */
    private final Supplier<PssHibernateThreadContext> databaseProvider;
    private final KeyEncryptor keyEncryptor;

    public CertificateCreateHelper(final Supplier<PssHibernateThreadContext> databaseProvider, final KeyEncryptor keyEncryptor) {
        this.databaseProvider = databaseProvider;
        this.keyEncryptor = keyEncryptor;
    }

    /**
     * Makes a new key pair and a self-signed CA certificate for it, valid from start to end and
     * allowing any extended key usage; a security failure is logged and then rethrown wrapped,
     * with the name in the message.
     */
    public KeyPairWithCertificate generateKeyPairAndSelfSingedCertificate(final X500Name x500Name, final Instant start, final Instant end) throws CertificateCreateException {
        try {
            final KeyPair keyPair = CertificateUtil.createKeyPair();
            final X509Certificate cert = CertificateUtil.createSelfSignedCaCertificate(x500Name, KeyPurposeId.anyExtendedKeyUsage, keyPair, start, end);
            return new KeyPairWithCertificate(keyPair, cert);
        } catch (final GeneralSecurityException e) {
            LOG.error(e, "Failed to generate certificate and keypair '%s'", x500Name);
            throw new CertificateCreateException("Failed to generate certificate and keypair ' " + x500Name + "'", e);
        }
    }

    /**
     * The private key is stored as a CERTIFICATE-type StoredPrivateKey built with the key
     * encryptor, then attached to the new StoredCertificate with the given type, operator and
     * issuer. Encryption errors and certificate encoding errors are rethrown with distinct
     * messages.
     */
    public StoredCertificate getCertificateToStoreInDb(final KeyPairWithCertificate keyPairWithCertificate, final StoredCertificateType type, final PssUserOrGroup operator, final StoredCertificate issuer)
            throws CertificateCreateException {
        try {
            final StoredPrivateKey spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPairWithCertificate.keyPair().getPrivate());
            return new StoredCertificate(type, operator, keyPairWithCertificate.certificate(), spk, issuer);
        } catch (final EncryptionKeyException | EncryptionFailureException | ScrambleKeyMissingException e) {
            throw new CertificateCreateException("Error during encryption of the certificate key", e);
        } catch (final CertificateEncodingException e) {
            throw new CertificateCreateException("Error during certificate encoding ", e);
        }
    }

    /**
     * Saves every entry in one context and commits once. The first entry is treated as the root
     * and is the only one handed to the callbacks, so an empty list fails at get(0) before any
     * context opens. prepareDb runs before any save, and onCommit runs after all saves but before
     * commit, so their work joins the same commit. If anything throws, commit is not reached and
     * the context is still closed.
     */
    public void saveCertificateAndKeyPairInDb(final List<StoredCertificate> storedCertsAndPrivateKey, final BiConsumer<PssHibernateThreadContext, StoredCertificate> prepareDb,
                                              final BiConsumer<PssHibernateThreadContext, StoredCertificate> onCommit) {
        final StoredCertificate root = storedCertsAndPrivateKey.get(0);
        try (final PssHibernateThreadContext ctxt = databaseProvider.get()) {
            prepareDb.accept(ctxt, root);
            for (final StoredCertificate scpk: storedCertsAndPrivateKey) {
                // Each private key is saved before the certificate that was built with it.
                ctxt.db.privateKeys.save(scpk.getPrivateKey());
                ctxt.db.certificates.save(scpk);
            }
            onCommit.accept(ctxt, root);
            ctxt.commit();
        }
    }
}
