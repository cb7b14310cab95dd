/*
 * Runs the footage-signing certificate authority. It creates or imports a root CA, signs device
 * and site CSRs with the live issuer's decrypted private key, and obtains a site CA certificate
 * from a remote signer through SendCsrFunc. Database writes run inside PssHibernateThreadContext
 * transactions. Cache clearing and listener notifications are registered with onCommit, so they
 * run only when the transaction commits. Two caches are shared: liveCertificateCache supplies the
 * issuing certificate, and trustAnchorCache supplies the anchors used to verify imports. When a
 * new active root is stored, replaceActiveTrustRoot strips the private keys from the older live
 * roots that the database query returns.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateHelper;
import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProvider;
import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProviderFactory;
import com.albenex.pss.manager.logic.certificates.csrgeneration.KeySpecGenerationException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportResult;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportService;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImporterFactory;
import com.albenex.pss.manager.logic.certificates.importer.CertificateVerifier;
import com.albenex.pss.manager.logic.certificates.importer.ImportType;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementListener;
import com.albenex.pss.manager.logic.certificates.signing.CsrParser;
import com.albenex.pss.manager.logic.certificates.signing.CsrSigner;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerAuditHandler;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerDbHandler;
import com.albenex.pss.manager.logic.certificates.signing.CsrX509Decoder;
import com.albenex.pss.manager.logic.certificates.signing.KeyExtensionVerifier;
import com.albenex.pss.manager.logic.certificates.signing.LocalCsrSigningHandler;
import com.albenex.pss.manager.logic.certificates.signing.X500NameVerifier;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssDatabaseProviderImpl;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Implementing CertificateAuthorityManagementListener makes deletions of footage-signing CA
 * certificates write an audit entry and clear both caches.
 */
public class FootageSigningCertLogic extends BaseLogic implements CertificateAuthorityManagementListener {

   private static final Log LOG = Log.makeLog();

   /**
    * Encrypts newly generated private keys before they are stored, and decrypts the issuer key
    * when signing; canSignCertificatesRightNow also requires isKeyOk.
    */
   private final KeyEncryptor keyEncryptor;
   /**
    * Holds the live chain whose leaf certificate issues signed certificates. It is cleared after
    * any commit that changes roots or deletes keys.
    */
   private final LiveCertificateCache liveCertificateCache;
   /**
    * Holds the trust anchors that importCertificate passes to its verifier.
    * clearCachedTrustAnchors empties it after imports and deletions.
    */
   private final TrustAnchorCache trustAnchorCache;
   private final GenerateKeySpecProviderFactory generateKeySpecProviderFactory;

   protected FootageSigningCertLogic(
         Logic logic,
         PssServerListenerSet listeners,
         KeyEncryptor keyEncryptor,
         LiveCertificateCache liveCertificateCache,
         TrustAnchorCache trustAnchorCache,
         GenerateKeySpecProviderFactory generateKeySpecProviderFactory
   ) {
      super(logic, listeners);
      this.keyEncryptor = keyEncryptor;
      this.liveCertificateCache = liveCertificateCache;
      this.trustAnchorCache = trustAnchorCache;
      this.generateKeySpecProviderFactory = generateKeySpecProviderFactory;
   }

   public Set<TrustAnchor> getTrustAnchors() {
      return trustAnchorCache.get();
   }

   /**
    * Builds a self-signed root valid from the current instant until expiryDate and stores it as
    * FOOTAGE_SIGNING_CA. The audit entry is written before the save, so it is logged even if the
    * save throws. Storing the root goes through createCertOnCommit, which retires older live
    * roots.
    */
   public StoredCertificate createRootCA(
         VmCertificateDistinguishedNameAdto subject,
         Instant expiryDate,
         AuditSession auditSession
   )
         throws CertificateCreateException {
      // The helper gets a supplier rather than a context, so it opens its own context for the
      // save.
      var helper = new CertificateCreateHelper(() -> logic.getContext(), keyEncryptor);

      X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);

      Instant start = DateUtil.getInstantMs();
      var keyPairWithCert = helper.generateKeyPairAndSelfSingedCertificate(x500Name, start, expiryDate);

      logic.log(AuditLog.event(
            auditSession,
            AuditEntry.EventType.VM_CERT_CREATED_MANUAL,
            "Created footage signing CA certificate " + x500Name
      ));

      // Both trailing nulls leave the stored certificate without the optional values this helper
      // accepts, as fits a self-signed root.
      var certificateForDb = helper.getCertificateToStoreInDb(
            keyPairWithCert,
            StoredCertificateType.FOOTAGE_SIGNING_CA,
            null,
            null
      );

      // The empty callback adds no per-certificate work. The root replacement and trust-anchor
      // notification come from createCertOnCommit.
      helper.saveCertificateAndKeyPairInDb(List.of(certificateForDb), (ctxt, sc) -> {
      }, this::createCertOnCommit);

      return certificateForDb;
   }

   /**
    * Replaces the active root first. It then defers the trust-anchor notification until the
    * caller's context commits.
    */
   private void createCertOnCommit(PssHibernateThreadContext ctxt, StoredCertificate certificate) {
      replaceActiveTrustRoot(certificate);
      ctxt.onCommit(this::fireTrustAnchorsChanged);
   }

   /**
    * Opens its own context, separate from any caller's. The old roots stay in the database as
    * certificates but lose their private keys. The key row is deleted, the reference is nulled and
    * the certificate is updated, so no certificate is left pointing at a deleted key.
    */
   private void replaceActiveTrustRoot(StoredCertificate newCert) {
      try (PssHibernateThreadContext ctxt = getContext()) {
         List<StoredCertificate> oldTrustRoot = ctxt.db.certificates.findOldLiveTrustRoot(newCert,
               StoredCertificateType.FOOTAGE_SIGNING_CA
         );
         for (var sc : oldTrustRoot) {
            StoredPrivateKey spk = sc.getPrivateKey();
            ctxt.db.privateKeys.delete(spk);
            sc.setPrivateKey(null);
            ctxt.db.certificates.update(sc);
         }
         // Clearing the live cache and firing the active-root change wait for commit, so neither
         // happens if this transaction never commits.
         ctxt.onCommit(() -> {
            liveCertificateCache.clear();
            fireActiveTrustRootChanged();
         });
         ctxt.commit();
      }
   }

   /**
    * Synchronized so two imports cannot both pick an active root. When dryRun is true the
    * certificate is only verified: nothing is persisted, no caches change and no audit entry is
    * written. A dry run still commits the context, even on failure.
    */
   public synchronized StoredCertificate importCertificate(
         boolean dryRun,
         byte[] certificateBytes,
         String password,
         AuditSession auditSession
   )
         throws GeneralSecurityException, ScrambleKeyMissingException, CertificateImportException {

      // The verifier captures the trust anchors and the configured CA length in days when the call
      // begins. Anchors changed during this import do not affect its own check.
      var certificateVerifier = new CertificateVerifier(
            "footage signing",
            Duration.ofDays(logic.getInitSettings().getFootageSigningCaCertificateLengthDays()),
            this.getTrustAnchors()
      );

      CertificateImportResult result;
      try (PssHibernateThreadContext ctxt = getContext()) {
         try {
            CertificateImporterFactory certificateImporterFactory = new CertificateImporterFactory(
                  certificateVerifier,
                  StoredCertificateType.FOOTAGE_SIGNING_CA,
                  keyEncryptor,
                  password,
                  ctxt
            );
            CertificateImportService certificateImportService = new CertificateImportService(
                  certificateImporterFactory,
                  ctxt
            );

            // The import is attempted in both modes. A dry run stops here, so invalid input still
            // surfaces as an exception without anything being persisted.
            result = certificateImportService.tryImport(certificateBytes);

            if (!dryRun) {
               certificateImportService.processAndPersist(result, (ctx, sc) -> {
               });
               // Trust anchors are cleared only after commit, so other threads keep the old set
               // until the new certificates are committed.
               ctxt.onCommit(this::clearCachedTrustAnchors);

               // Only an ACTIVE_CA import (one carrying a private key, per the audit text) makes
               // the first certificate the active root.
               if (result.importType() == ImportType.ACTIVE_CA) {
                  replaceActiveTrustRoot(result.certificates().get(0));
               }
               ctxt.commit();
            }
         } finally {
            // A dry run commits in finally, even on failure; a real import commits only once every
            // write has succeeded.
            if (dryRun) {
               ctxt.commit();
            }
         }
      }

      // Example: an ACTIVE_CA import with a chain of 3 gives "Imported footage signing CA with
      // private key and 2 chained certificates " followed by the subject name.
      if (!dryRun) {
         StringBuilder auditMessage = new StringBuilder("Imported footage signing CA ");
         if (result.importType() == ImportType.ACTIVE_CA) {
            auditMessage.append("with private key ");
         }
         int chainLength = result.certificates().size();
         if (chainLength > 1) {
            auditMessage.append("and ").append(chainLength - 1).append(" chained certificates ");
         }
         auditMessage.append(result.subjectName());

         logic.log(AuditLog.event(
               auditSession,
               AuditEntry.EventType.VM_CERT_IMPORTED,
               auditMessage.toString()
         ));
      }

      // Returns the first certificate of the result in both modes, so the result must hold at
      // least one certificate.
      return result.certificates().get(0);
   }

   /**
    * An unknown device id is rejected before any parsing. The audit entry uses the system session,
    * tagged with the device and its audit location. No site name is passed.
    */
   public StoredCertificateChain signDeviceFootageCertRequest(
         String deviceDid,
         String csrPem,
         GenerateKeySpecAdto originalKeySpec
   )
         throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException,
         DecryptionFailureException, EncryptionKeyException {

      DeviceController dc = logic.deviceLogic().findDeviceController(deviceDid);
      if (dc == null) {
         throw new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceDid);
      }

      var auditEntryBuilder = AuditEntryBuilder.createWithSystemSession()
            .withSafeAffectedDevice(dc.getDevice())
            .withLocation(dc.getAuditLocation());

      return signCertRequest(
            csrPem, originalKeySpec,
            getInitSettings().getDeviceFootageSigningCertificateLengthDays(),
            StoredCertificateType.DEVICE_FOOTAGE_SIGNING,
            auditEntryBuilder,
            AuditTemplateType.DEVICE_SIGNING_CERTIFICATE_CREATED,
            null
      );
   }

   /**
    * Unlike the device path, the audit entry has no device. The site name is passed through to the
    * audit handler instead.
    */
   public StoredCertificateChain signSiteCaCertRequest(
         String siteName, String csrPem, GenerateKeySpecAdto originalKeySpec
   )
         throws GeneralSecurityException, ScrambleKeyMissingException, KeyInvalidException,
         CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {

      return signCertRequest(
            csrPem,
            originalKeySpec,
            getInitSettings().getSiteFootageSigningCaCertificateLengthDays(),
            StoredCertificateType.FOOTAGE_SIGNING_SITE_CA,
            AuditEntryBuilder.createWithSystemSession(),
            AuditTemplateType.SITE_VMCA_CERTIFICATE_CREATED,
            siteName
      );
   }

   /**
    * Order matters: readiness is checked first, then the PEM is parsed, then the CSR's subject
    * names and extensions are checked against originalKeySpec. Only after that does
    * signVerifiedCsr decrypt the issuer key and sign.
    */
   private StoredCertificateChain signCertRequest(
         String csrPem,
         GenerateKeySpecAdto originalKeySpec,
         int validityDays,
         StoredCertificateType certType,
         AuditEntryBuilder auditEntryBuilder,
         AuditTemplateType auditTemplateType,
         String siteName
   )
         throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException,
         DecryptionFailureException, EncryptionKeyException {

      // Fails fast when the key encryptor is not ready, when there is no live certificate, or when
      // device footage signing is disabled in settings.
      if (!canSignCertificatesRightNow()) {
         throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
      }

      var csrParser = new CsrParser();
      PKCS10CertificationRequest csr = csrParser.parse(csrPem);

      X500NameVerifier x500NameVerifier = new X500NameVerifier(originalKeySpec.x500NameMap);
      x500NameVerifier.verify(csr);

      KeyExtensionVerifier keyExtensionVerifier = new KeyExtensionVerifier(originalKeySpec.extensionsMap);
      keyExtensionVerifier.verify(csr);

      var auditHandler = new CsrSignerAuditHandler(
            getLogic().auditLogic(),
            auditEntryBuilder,
            auditTemplateType,
            siteName
      );
      return signVerifiedCsr(auditHandler, csr, certType, validityDays);
   }

   /**
    * Combines CSR decoding, signing, storage of the result under certType with the issuer, and
    * auditing in one LocalCsrSigningHandler. The handler returns the stored chain.
    */
   private StoredCertificateChain signVerifiedCsr(
         CsrSignerAuditHandler auditHandler, PKCS10CertificationRequest csr, StoredCertificateType certType,
         int validityDays
   )
         throws KeyInvalidException, DecryptionFailureException, GeneralSecurityException, EncryptionKeyException,
         CertificateLogic.CertificateSigningException {
      // canSignCertificatesRightNow has just required the live cache to be non-null. Its leaf
      // certificate is the issuer.
      StoredCertificate issuer = liveCertificateCache.get().getLeafCert();

      var localCsrSigner = new LocalCsrSigningHandler(
            new CsrX509Decoder(),
            new CsrSigner(),
            new CsrSignerDbHandler(new PssDatabaseProviderImpl(logic), certType, issuer),
            auditHandler
      );

      return localCsrSigner.sign(issuer, csr, getPrivateKeyForSigning(issuer), validityDays);
   }

   /**
    * Decrypts the issuer's stored scrambled key bytes with the key id saved alongside them. It
    * then decodes the bytes using the algorithm name stored with the key.
    */
   private PrivateKey getPrivateKeyForSigning(StoredCertificate issuer)
         throws KeyInvalidException, DecryptionFailureException, EncryptionKeyException, GeneralSecurityException {
      StoredPrivateKey issuerPrivateKey = issuer.getPrivateKey();
      return CertificateUtil.decodePrivateKey(
            keyEncryptor.decryptBytes(issuerPrivateKey.getKeyId(), issuerPrivateKey.getScrambledPrivateKey()),
            issuerPrivateKey.getPrivateKeyAlgorithm());
   }

   /**
    * A key-spec generation failure is logged and rethrown as an Error, so callers have no checked
    * exception to handle.
    */
   public GenerateKeySpecAdto createSiteCertCreationSpec(VdsSiteController site) {
      GenerateKeySpecProvider generateKeySpecProvider = generateKeySpecProviderFactory
            .createForFootageSigningIntermediate(site);
      try {
         return generateKeySpecProvider.generate();
      }
      catch (KeySpecGenerationException e) {
         LOG.error(e, "Failed to generate site key spec for %s", site.getName());
         throw new Error(e);
      }
   }

   /**
    * The key pair is generated locally, and only the CSR PEM is sent through sendCsrFunc, so the
    * private key stays on this server. If the response is not OK, the failure is only logged:
    * nothing is stored and no exception is thrown.
    */
   public void createSiteCertFromCvmKeySpec(
         GenerateKeySpecAdto keySpec, SendCsrFunc sendCsrFunc
   )
         throws InterruptedException, GeneralSecurityException, OperatorCreationException, IOException,
         Transport.TransportException, ScrambleKeyMissingException {

      KeyPair keyPair = CertificateUtil.createKeyPair();
      PKCS10CertificationRequest csr = CertificateUtil.createCsr(keySpec.x500NameMap, keySpec.extensionsMap,
            keyPair
      );

      VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
      adto.csr = CertificateUtil.certToPem(csr.getEncoded());
      LOG.info("Sending footage signing CA creation request to CVM");
      VdsResponse r = sendCsrFunc.sendCsr(adto);
      if (r.isOk()) {
         List<X509Certificate> certificateChain = CertificateAuthorityLogicHelper
               .extractX509ChainFromCvmCertificateAdto(r);

         // The first entry of the returned chain is treated as the newly signed site CA
         // certificate. The remaining entries go to the chain importer.
         X509Certificate signedCertificate = certificateChain.get(0);
         LOG.info(
               "Storing site footage signing CA cert subject:%s issuer:%s",
               signedCertificate.getSubjectX500Principal(),
               signedCertificate.getIssuerX500Principal()
         );

         // The audit entry is written before the key and certificate are stored, so it is logged
         // even if the storage below fails.
         logic.log(
               AuditLog.event(
                     AuditSession.SYSTEM,
                     AuditEntry.EventType.VM_CERT_CREATED_AUTO,
                     "Created footage signing CA for site, signed by CVM"
               ));

         final StoredPrivateKey spk;
         final StoredCertificate sc;
         try {
            spk = new StoredPrivateKey(
                  StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPair.getPrivate());

            sc = new StoredCertificate(
                  StoredCertificateType.FOOTAGE_SIGNING_CA,
                  null, signedCertificate, spk, null
            );
         }
         catch (EncryptionKeyException | EncryptionFailureException e) {
            throw new GeneralSecurityException("Error during encryption of the private key", e);
         }

         // Uses the same monitor as importCertificate, so storing this CA and making it the active
         // root cannot interleave with an import.
         synchronized (this) {
            try (PssHibernateThreadContext ctxt = getContext()) {
               ctxt.db.privateKeys.save(spk);
               ctxt.db.certificates.save(sc);
               var chainImporter = new CertificateChainImporter(
                     StoredCertificateType.FOOTAGE_SIGNING_CA,
                     this::fireTrustAnchorsChanged
               );
               chainImporter.importChain(ctxt, sc, certificateChain);
               ctxt.onCommit(this::clearCachedTrustAnchors);
               // The new site CA becomes the active root: older live roots lose their private
               // keys, and the live cache is cleared after commit.
               replaceActiveTrustRoot(sc);
               ctxt.commit();
            }
         }

      } else {
         LOG.info("Error creating footage signing CA via CVM %s", r);
      }
   }

   void importCvmMetadata(CertificateConfigurationMetadata certificateMetadata) throws GeneralSecurityException {
      try (PssHibernateThreadContext ctxt = getContext()) {
         // The importer receives a predicate that is true when the live cache reports a
         // certificate as INACTIVE.
         var importer = new CaMetadataImporter(ctxt, StoredCertificateType.FOOTAGE_SIGNING_CA,
               cert -> (this.liveCertificateCache.getActiveFor(cert) == CertActiveState.INACTIVE)
         );
         boolean trustRootsChanged = importer.importMetadata(certificateMetadata.getVmCaTrustRoots());
         // Trust anchors are cleared after commit only when the import reports a change.
         if (trustRootsChanged) {
            ctxt.onCommit(this::clearCachedTrustAnchors);
         }
         ctxt.commit();
      }
   }

   /**
    * Sets only the trust-anchor flag, so listeners can tell it apart from the active-CA change in
    * fireActiveTrustRootChanged.
    */
   protected void fireTrustAnchorsChanged() {
      ConfigChangeInfo cci = new ConfigChangeInfo();
      cci.footageSigningTrustAnchorsChanged = true;
      listeners.fireConfigurationChanged(cci);
   }

   protected void fireActiveTrustRootChanged() {
      ConfigChangeInfo cci = new ConfigChangeInfo();
      cci.activeFootageSigningCaChanged = true;
      listeners.fireConfigurationChanged(cci);
   }

   /**
    * All three conditions must hold. The key check comes first, so the cache and settings are not
    * consulted while the encryptor key is unusable.
    */
   public synchronized boolean canSignCertificatesRightNow() {
      if (!keyEncryptor.isKeyOk()) {
         return false;
      }

      return this.liveCertificateCache.get() != null
            && getSettings().isDeviceFootageSigningEnabled();
   }

   /**
    * Clears before notifying, so listeners that reload anchors read fresh data rather than the
    * stale cache.
    */
   protected synchronized void clearCachedTrustAnchors() {
      trustAnchorCache.clear();
      fireTrustAnchorsChanged();
   }

   synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
      liveCertificateCache.cleanup(expiryThreshold);
   }

   public LiveCertificateCache getLiveCertificate() {
      return this.liveCertificateCache;
   }

   /**
    * Creates a root whose only subject field is the common name, valid for 365 days from now.
    */
   public StoredCertificateChain unitTest_ensureRootCertificateCreated()
         throws CertificateCreateException {
      VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
      subject.commonName = "UnitTest auto CA";
      return StoredCertificateChain.from(
            createRootCA(
                  subject,
                  DateUtil.getInstantMs().plus(365, ChronoUnit.DAYS),
                  AuditSession.SYSTEM
            )
      );
   }

   /**
    * When true, all certificates are removed: footage-signing types first, then every certificate.
    * When false, only the private keys of footage-signing types are removed and the certificates
    * are kept. Either way, both caches are cleared after commit.
    */
   synchronized void deleteAllPrivateKeys(boolean deleteCertsForUnitTests) {
      try (PssHibernateThreadContext ctxt = getContext()) {
         if (deleteCertsForUnitTests) {
            ctxt.db.certificates.deleteAllOfType(StoredCertificateType.FOOTAGE_SIGNING_CERT_TYPES);
            ctxt.db.certificates.deleteAll();
         } else {
            ctxt.db.certificates.deletePrivateKeysForTypes(StoredCertificateType.FOOTAGE_SIGNING_CERT_TYPES);
         }
         ctxt.onCommit(() -> {
            liveCertificateCache.clear();
            this.clearCachedTrustAnchors();
         });
         ctxt.commit();
      }
   }

   /**
    * Same error handling as createSiteCertCreationSpec: a failure is logged with the device id and
    * rethrown as an Error.
    */
   public GenerateKeySpecAdto createDeviceCertCreationSpec(String did, String serial) {
      GenerateKeySpecProvider generateKeySpecProvider = generateKeySpecProviderFactory.createForDevice(did, serial);
      try {
         return generateKeySpecProvider.generate();
      }
      catch (KeySpecGenerationException e) {
         LOG.error(e, "Failed to generate device key spec for %s", did);
         throw new Error(e);
      }
   }

   @Override
   public void certificateDeleted(
         String identifier,
         AuditSession auditSession
   ) {
      logic.log(
            AuditLog.event(
                  auditSession,
                  AuditEntry.EventType.VM_CERT_DELETED,
                  "Deleted footage signing CA certificate " + identifier
            ));
   }

   /**
    * Clears the live cache before the trust anchors, so the anchor notification fires after both
    * caches are empty.
    */
   @Override
   public void certificateDeletedOnCommit() {
      liveCertificateCache.clear();
      clearCachedTrustAnchors();
   }

   @Override
   public void certificatesDeletedComplete(StoredCertificate certificate) {
      if (certificate.getIssuer() == null) {
         // Clear metadata if root CA was deleted
         this.logic.certificateLogic().clearReplicatedCertificateMetadata();
      }
   }
}
