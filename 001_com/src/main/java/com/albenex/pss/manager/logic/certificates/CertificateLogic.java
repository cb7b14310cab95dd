/*
 * Coordinates the certificate and key components of the server. It holds the encryptors and the
 * per-area certificate logic objects passed in at construction, and fans shared operations out to
 * them. Replication export and import, expiry cleanup and crypto key reset each call the
 * components in a fixed order, then read or change the certificate and private key tables through
 * short database contexts. An expiry check runs every 12 hours, and a key reset reports its
 * outcome through a callback rather than a return value.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CertificateLogic extends BaseLogic
{
    private static final Log LOG = Log.makeLog();

    private static final int CHECK_CERT_HOURS = 12;

    private final BaseKeyEncryptor coreKeyEncryptor;
    private final KeyEncryptor keyEncryptor;
    private final CompAppCertLogic compAppCertLogic;
    private final BleKeyLogic bleKeyLogic;
    private final FootageSigningCertLogic footageSigningCertLogic;
    private final VmaCertLogic vmaCertLogic;
    private final TrustedTimestampCertLogic trustedTimestampCertLogic;
    private final KmsLogic kmsLogic;

    public CertificateLogic(Logic logic, PssServerListenerSet listeners, EncryptorSet encryptorSet, EncryptorSublogicSet sublogic)
    {
        super(logic, listeners);
        this.coreKeyEncryptor = encryptorSet.coreEncryptor();
        this.keyEncryptor = encryptorSet.keyEncryptor();
        this.compAppCertLogic = sublogic.compAppCertLogic();
        this.bleKeyLogic = sublogic.bleKeyLogic();
        this.footageSigningCertLogic = sublogic.footageSigningCertLogic();
        this.kmsLogic = sublogic.kmsLogic();
        this.vmaCertLogic = sublogic.vmaCertLogic();
        this.trustedTimestampCertLogic = sublogic.trustedTimestampCertLogic();

        // Queued after every field is assigned, so the first check sees all components set.
        logic.scheduleLongTask(this::checkForCertificateExpiry, CHECK_CERT_HOURS, TimeUnit.HOURS);
    }

    public KeyEncryptor getEncryptor()
    {
        return keyEncryptor;
    }

    public BaseKeyEncryptor getCoreEncryptor()
    {
        return coreKeyEncryptor;
    }

    public CompAppCertLogic compAppCertLogic()
    {
        return compAppCertLogic;
    }

    public BleKeyLogic bleKeyLogic()
    {
        return bleKeyLogic;
    }

    public FootageSigningCertLogic footageSigningCertLogic()
    {
        return footageSigningCertLogic;
    }

    public TrustedTimestampCertLogic trustedTimestampCertLogic()
    {
        return this.trustedTimestampCertLogic;
    }

    public VmaCertLogic vmaCertLogic()
    {
        return this.vmaCertLogic;
    }

    public void shutdown()
    {
        compAppCertLogic.shutdown();
    }

    /**
     * Makes sure the certificates replication needs exist before reading them, so the returned
     * list includes any that the first call created.
     */
    public List<StoredCertificate> getCertsForCvmReplication() throws GeneralSecurityException, ScrambleKeyMissingException,
        EncryptionKeyException
    {
        compAppCertLogic.ensureCertsCreatedForCvmReplication();

        try (PssHibernateThreadContext ctxt = getReadOnlyContext())
        {
            return ctxt.db.certificates.getReplicatableRootCertificates();
        }
    }

    public List<StoredPrivateKey> getKeysForCvmReplication() throws GeneralSecurityException, ScrambleKeyMissingException,
        EncryptionKeyException
    {
        // The returned key is discarded; the call is made only for its effect before the
        // replicatable keys are read.
        bleKeyLogic.getEstateBleKey();

        try (PssHibernateThreadContext ctxt = getReadOnlyContext())
        {
            return ctxt.db.privateKeys.getReplicatableKeys();
        }
    }

    /**
     * Imports in order: app certificates, footage signing certificates, then server and client
     * trust anchors. The BLE key cache is cleared last, so no BLE key cached before the import is
     * served afterwards.
     */
    public void importCvmMetadata(CertificateConfigurationMetadata certificateMetadata)
        throws ScrambleKeyMissingException, GeneralSecurityException
    {
        compAppCertLogic.importCvmMetadata(certificateMetadata);
        footageSigningCertLogic.importCvmMetadata(certificateMetadata);
        importVmaTrustAnchorsMetadata(certificateMetadata);
        bleKeyLogic.clearCache();
    }

    private void importVmaTrustAnchorsMetadata(CertificateConfigurationMetadata certificateMetadata) throws
        GeneralSecurityException
    {
        // Both trust root types get the same metadata, each through its own manager.
        for (StoredCertificateType certificateType : List.of(StoredCertificateType.SERVER_TRUST_ROOT,
            StoredCertificateType.CLIENT_TRUST_ROOT))
        {
            TrustAnchorsManager manager = logic.getTrustAnchorManager(certificateType);
            manager.importCertificateMetadata(certificateMetadata);
        }
    }

    public void cleanupExpiredCertificates()
    {
        Instant now = DateUtil.getInstant();

        // The same threshold goes to all three components; with now at day 100 they all receive
        // day 40.
        Instant expiryThreshold = now.minus(60l, ChronoUnit.DAYS);

        compAppCertLogic.cleanupExpiredCertificates(expiryThreshold);
        footageSigningCertLogic.cleanupExpiredCertificates(expiryThreshold);
        vmaCertLogic.cleanupExpiredCertificates(expiryThreshold);
    }

    /**
     * Reports through onComplete instead of returning. With no core encryptor, or a key that is
     * fine, nothing is reset and onComplete gets true at once, without an audit entry. Otherwise
     * the reset is audited and the work is handed to the listeners as a callback.
     */
    public void resetLocalCryptoKey(AuditSession as, Consumer<Boolean> onComplete)
    {
        if (this.coreKeyEncryptor != null && !this.coreKeyEncryptor.isKeyOk())
        {
            logic.auditLogic().logAudit(AuditEntryBuilder.create(as), AuditTemplateType.CRYPTO_KEY_RESET);
        }
        else
        {
            onComplete.accept(true);
            return;
        }

        // Catching Throwable means onComplete is called with false on any failure instead of never
        // being called.
        listeners.fireCryptoKeyAboutToReset(() ->
        {
            boolean success = false;
            try
            {
                // Key deletion and key file removal share the lock that
                // deleteOrClearPrivateKeysAll also takes. No other synchronized call on this
                // object runs between them, and the nested call does not block because Java locks
                // are reentrant.
                synchronized(this)
                {
                    LOG.info("Deleting all stored certificates");
                    deleteOrClearPrivateKeysAll(false);

                    coreKeyEncryptor.deleteKeyFromDiskIfExists();
                }

                // Lets the encryptor re-read the key state after the file is gone, then resets the
                // replicated estate metadata.
                recheckLocalCryptoKey();
                clearReplicatedCertificateMetadata();

                success = true;
            }
            catch (Throwable t)
            {
                LOG.error(t, "Error resetting crypto key");
            }

            onComplete.accept(success);
        });
    }

    /**
     * Does nothing while KMS is active or when the key is already fine. Only a broken or missing
     * core key gets a file recheck, and listeners are told only when that recheck succeeds.
     */
    public void recheckLocalCryptoKey()
    {
        if (kmsLogic.isKmsActive())
        {
            LOG.info("Skipping recheck of crypto key - KMS is active");
            return;
        }

        if (coreKeyEncryptor != null && !coreKeyEncryptor.isKeyOk())
        {
            if (coreKeyEncryptor.recheckKeyFile())
            {
                LOG.info("Rechecking crypto key file - key now OK");
                listeners.fireCryptoKeyRecovered();
            }
            else
            {
                LOG.info("Rechecking crypto key file - key still broken/missing");
            }
        }
    }

    void clearReplicatedCertificateMetadata()
    {
        // The vault resync is registered on commit, so it runs only after the configuration change
        // commits and only when resetEstateAuth returns true.
        logic.replicationLogic().updateConfiguration((cfg, ctxt) ->
        {
            if (cfg.resetEstateAuth())
            {
                ctxt.onCommit(() -> logic.getVdsClient().forceVaultResync(true));
            }
        });
    }

    /**
     * Only the three checked exceptions are caught and logged, so the next check is still queued
     * after them; each run schedules the next one 12 hours later.
     */
    private void checkForCertificateExpiry()
    {
        try
        {
            compAppCertLogic.checkForCertificateExpiry();
        }
        catch (GeneralSecurityException | ScrambleKeyMissingException | EncryptionKeyException e)
        {
            LOG.warn("Error checking for certificate expiry - %s", e);
        }

        logic.scheduleLongTask(this::checkForCertificateExpiry, CHECK_CERT_HOURS, TimeUnit.HOURS);
    }

    public StoredCertificateChain getCertificateChain(long certificateId)
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);

            return StoredCertificateChain.from(sc);
        }
    }

    public static class CertificateSigningException extends Exception
    {
        private static final long serialVersionUID = 4409404936438161872L;

        public CertificateSigningException(String message)
        {
            super(message);
        }

        public CertificateSigningException(String message, Exception cause)
        {
            super(message, cause);
        }
    }


    public void unitTest_deleteAll()
    {
        deleteOrClearPrivateKeysAll(true);
        coreKeyEncryptor.recheckKeyFile();
    }

    /**
     * Runs under the instance lock. Each component clears its own keys first, then the key
     * encryptor check entries are deleted. With the flag set, certificates are deleted too, and an
     * Error is thrown if any certificate row remains.
     */
    private synchronized void deleteOrClearPrivateKeysAll(boolean deleteCertsForUnitTests)
    {
        compAppCertLogic.deleteAll();
        bleKeyLogic.deleteAll();
        footageSigningCertLogic.deleteAllPrivateKeys(deleteCertsForUnitTests);
        vmaCertLogic.deleteAllPrivateKeys(deleteCertsForUnitTests);

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            ctxt.db.privateKeys.deleteAllOfType(Set.of(StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK));

            if (deleteCertsForUnitTests && !ctxt.db.certificates.findAll().isEmpty())
            {
                throw new Error("Failed to delete all certificates");
            }
        }
    }



    /**
     * The private key is included only when the leaf has one; it is decrypted with its key id and
     * turned into PEM. Every certificate is added as PEM in the chain's own order, and the
     * thumbprint comes from the leaf.
     */
    public X509CertificateAdto mkCertAdto(StoredCertificateChain certChain) throws KeyInvalidException,
        DecryptionFailureException, EncryptionKeyException
    {
        KeyEncryptor localKeyEncryptor = getLogic().certificateLogic().getEncryptor();

        X509CertificateAdto result = new X509CertificateAdto();

        StoredCertificate leafCert = certChain.getLeafCert();
        StoredPrivateKey spk = leafCert.getPrivateKey();
        if (spk != null)
        {
            result.privateKeyAlgorithm = spk.getPrivateKeyAlgorithm();
            result.privateKey = CertificateUtil.keyToPem(localKeyEncryptor.decryptBytes(spk.getKeyId(), spk.getScrambledPrivateKey()));
        }

        result.certificates = new ArrayList<>();
        for (StoredCertificate cert : certChain.certs)
        {
            result.certificates.add(CertificateUtil.certToPem(cert.getCertificate()));
        }

        result.thumbprint = leafCert.getThumbprint();

        return result;
    }

    public X509TrustAnchorAdto mkTrustAnchorAdto(StoredCertificate cert)
    {
        X509TrustAnchorAdto result = new X509TrustAnchorAdto();
        result.certificate = CertificateUtil.certToPem(cert.getCertificate());

        return result;
    }

    public CertificateWebRequestHelper getWebRequestHelper()
    {
        return new CertificateWebRequestHelper();
    }
}
