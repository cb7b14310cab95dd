/*
 * Manages the VMA certificate authority: it creates or imports a root CA together with its signing
 * and client certificates, signs device, app-client and site CSRs, and keeps in-memory caches of
 * the live root chain, the live signing chain and the trust anchors in step with the database.
 * Each signing request is parsed and checked against a key spec or template. It is then either
 * forwarded to the CVM, when this installation is a site configured to let the CVM issue, or
 * signed locally with the decrypted private key of the live root. Database work runs inside a
 * PssHibernateThreadContext, and cache clearing and config-change events are registered as commit
 * callbacks, so listeners only hear about persisted changes. Several methods are synchronized on
 * the instance, while createSiteCertFromCvmKeySpec locks only around its database step.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateHelper;
import com.albenex.pss.manager.logic.certificates.create.VmaCaClientCertificateGenerator;
import com.albenex.pss.manager.logic.certificates.create.VmaCaCvmSigningCertificateGenerator;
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
import com.albenex.pss.manager.logic.certificates.signing.NotACaVerifier;
import com.albenex.pss.manager.logic.certificates.signing.RemoteCsrSigningHandler;
import com.albenex.pss.manager.logic.certificates.signing.X500NameVerifier;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CvmVmaCaConfiguration;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssDatabaseProviderImpl;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Implements CertificateAuthorityManagementListener so that deleting a VMA CA certificate is
 * audited and empties the live, signing and trust-anchor caches.
 */
public class VmaCertLogic extends BaseLogic implements CertificateAuthorityManagementListener {

    static private final Log LOG = Log.makeLog();

    /**
     * Decrypts the scrambled private keys of stored issuers before signing and encrypts newly
     * generated keys; isKeyOk gates every local signing check.
     */
    private final KeyEncryptor keyEncryptor;

    /**
     * Its leaf is the live VMA root. get() returns null when there is no live root, and several
     * methods read that null as "cannot enrol or sign".
     */
    private final LiveCertificateCache liveCertificateCache;

    /**
     * Chain returned by findLiveSigningCert; a null value makes canSignConnectionInfoRightNow
     * return false.
     */
    private final LiveCertificateCache liveSigningCertificateCache;

    /**
     * Trust anchors handed to CertificateVerifier on import; cleared through
     * clearCachedTrustAnchors whenever VMA roots change.
     */
    private final TrustAnchorCache vmaTrustAnchorCache;

    /**
     * Separate anchor set for client roots, read by getClientTrustRoots and cleared only by
     * clearClientTrustAnchors.
     */
    private final TrustAnchorCache clientTrustAnchorCache;

    /**
     * Builds the providers that produce key specs for devices and for VMA signing sites.
     */
    private final GenerateKeySpecProviderFactory generateKeySpecProviderFactory;

    protected VmaCertLogic(
        Logic logic,
        PssServerListenerSet listeners,
        KeyEncryptor keyEncryptor,
        LiveCertificateCache liveCertificateCache,
        LiveCertificateCache liveSigningCertificateCache,
        TrustAnchorCache vmaTrustAnchorCache,
        TrustAnchorCache clientTrustAnchorCache,
        GenerateKeySpecProviderFactory generateKeySpecProviderFactory
    ) {
        super(logic, listeners);
        this.keyEncryptor = keyEncryptor;
        this.liveCertificateCache = liveCertificateCache;
        this.liveSigningCertificateCache = liveSigningCertificateCache;
        this.vmaTrustAnchorCache = vmaTrustAnchorCache;
        this.clientTrustAnchorCache = clientTrustAnchorCache;
        this.generateKeySpecProviderFactory = generateKeySpecProviderFactory;
    }

    /**
     * Enrolment needs only a live root and the security-model flag; unlike signing, it does not
     * check the key encryptor or whether the CVM is the issuer.
     */
    public synchronized boolean canEnrollDevice() {
        if (liveCertificateCache.get() == null) {
            return false;
        }
        return logic.getInitSettings().isVmaSecurityModelEnabled();
    }

    /** Returns true if (right now) we could issue certificates if the need arose. */
    public synchronized boolean canSignCertificatesRightNow(boolean bypassFeatureFlag) {
        // isCvmIssuingCerts is evaluated on every call and has a side effect on the live cache, so
        // even a pure capability check refreshes the cache's local-key setting.
        return isCvmIssuingCerts()
            ? canSignCertificatesRightNowAsSite()
            : canSignCertificatesRightNowAsCvm(bypassFeatureFlag);
    }

    private boolean isCvmIssuingCerts() {
        // Only an installation connected to a server through VDS counts as a site; the CVM issues
        // only if the VmaCaDrivenByCvm init setting is also on.
        boolean isSite = logic.getSettings().getVdsConnectToServer();
        boolean cvmIssuesCerts = isSite && logic.getInitSettings().isVmaCaDrivenByCvm();
        // Tells the cache to use a local private key exactly when this node signs for itself. For
        // example, a site with CVM-driven CA gets updateLocalPrivateKey(false), while a standalone
        // server gets true.
        liveCertificateCache.updateLocalPrivateKey(!cvmIssuesCerts);
        return cvmIssuesCerts;
    }

    private boolean canSignCertificatesRightNowAsCvm(boolean bypassFeatureFlag) {
        // A locked or missing encryption key makes local signing impossible, because the root's
        // private key could not be decrypted in getPrivateKeyForSigning.
        if (!keyEncryptor.isKeyOk()) {
            return false;
        }
        if (liveCertificateCache.get() == null) {
            return false;
        }
        // bypassFeatureFlag lets callers sign when the VMA security model is switched off;
        // createAppClientCertificate passes true, while the device and site signing paths pass
        // false.
        return bypassFeatureFlag || logic.getInitSettings().isVmaSecurityModelEnabled();
    }

    public LiveCertificateCache getLiveCertificate() {
        return liveCertificateCache;
    }

    private boolean canSignCertificatesRightNowAsSite() {
        // As a site, signing is possible only while the VDS link reports SITE_CONNECTED and
        // replication logic says the CVM can issue; no local key or root is checked here.
        if (!logic.getVdsClient().getStatusMonitor().isState(VdsStatus.SITE_CONNECTED)) {
            return false;
        }
        return logic.replicationLogic().canCvmIssueCertificates();
    }

    /** Returns true if (right now) we could sign connection info if the need arose. */
    public synchronized boolean canSignConnectionInfoRightNow() {
        // Connection info is always signed locally, so this check has no site branch and no
        // feature-flag bypass.
        if (!keyEncryptor.isKeyOk()) {
            return false;
        }
        if (!logic.getInitSettings().isVmaSecurityModelEnabled()) {
            return false;
        }
        return findLiveSigningCert() != null;
    }

    protected void fireTrustAnchorsChanged() {
        // Both hooks currently raise the same VMA CA config change; they are protected so the two
        // events stay separately overridable.
        fireConfigChange();
    }

    protected void fireActiveTrustRootChanged() {
        fireConfigChange();
    }

    ////////////////////////////////////////////////////////////////////////////

    private void fireConfigChange() {
        ConfigChangeInfo cci = new ConfigChangeInfo();
        // The vmaCaChange flag marks the event as VMA-CA related for configuration listeners.
        cci.vmaCaChange = true;
        listeners.fireConfigurationChanged(cci);
    }

    /**
     * Creates a self-signed root valid from now until expiryDate, issues a signing and a client
     * certificate under its fresh private key, and saves all three in one batch. The root's
     * StoredCertificate is returned.
     */
    public synchronized StoredCertificate createRootCAAndSingingCert(
        VmCertificateDistinguishedNameAdto subject,
        Instant expiryDate,
        AuditSession auditSession
    ) throws CertificateCreateException {

        // The helper is given a supplier rather than a context, so it opens database contexts
        // itself when saving.
        CertificateCreateHelper helper = new CertificateCreateHelper(() -> logic.getContext(), keyEncryptor);

        X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);
        Instant start = DateUtil.getInstantMs();
        KeyPairWithCertificate keyPairWithCert = helper.generateKeyPairAndSelfSingedCertificate(x500Name, start, expiryDate);

        // The audit entry is written as soon as the key pair and certificate exist, before the
        // database save.
        logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VMA_CERT_CREATED_MANUAL, "Created VM CA certificate " + x500Name));

        StoredCertificate certificateForDb = helper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_CA, null, null);

        // Both child certificates are signed with the new root's private key, and they must exist
        // before the save because the three are persisted together.
        StoredCertificate signingCertificate = createSigningCertificate(helper, certificateForDb, keyPairWithCert.keyPair().getPrivate(), auditSession);
        StoredCertificate vmClientCertificate = createVmaClientCertificate(helper, certificateForDb, keyPairWithCert.keyPair().getPrivate(), auditSession);
        // cleanupCertsBeforeReplacementRoot removes the existing VMA_CA, VMA_SIGNING and
        // VMA_CLIENT private keys when the saved certificate is a VMA_CA. createCertOnCommit makes
        // the new certificate the active trust root and queues a trust-anchor event.
        helper.saveCertificateAndKeyPairInDb(
            List.of(certificateForDb, signingCertificate, vmClientCertificate),
            this::cleanupCertsBeforeReplacementRoot,
            this::createCertOnCommit
        );
        // Dropping the VMA anchors means the next import verification uses the new root; this also
        // fires a config change.
        clearCachedTrustAnchors();

        return certificateForDb;
    }

    /**
     * Signing-certificate lifetime comes from the VmaSigningCertificateLengthDays init setting; a
     * value of 730, for example, becomes Duration.ofDays(730). The public web URI may be null when
     * none is configured.
     */
    private StoredCertificate createSigningCertificate(
        CertificateCreateHelper createHelper,
        StoredCertificate issuer,
        PrivateKey issuerPrivateKey,
        AuditSession auditSession
    ) throws CertificateCreateException {
        VmaCaCvmSigningCertificateGenerator signingCertGenerator = new VmaCaCvmSigningCertificateGenerator(
            Duration.ofDays(logic.getInitSettings().getVmaSigningCertificateLengthDays()),
            issuerPrivateKey,
            getX500Name(issuer),
            logic.getSettings().getPublicWebUriOrNull());
        KeyPairWithCertificate keyPairWithCert = signingCertGenerator.generate();

        logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VMA_SIGNING_CERTIFICATE_CREATED, "Created VMA signing certificate " + signingCertGenerator.getSingningCertificateX500Name()));
        // Stored as VMA_SIGNING with the issuer reference set, so it links to the root passed in.
        return createHelper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_SIGNING, null, issuer);
    }

    private StoredCertificate createVmaClientCertificate(
        CertificateCreateHelper createHelper,
        StoredCertificate issuer,
        PrivateKey issuerPrivateKey,
        AuditSession auditSession
    ) throws CertificateCreateException {
        // Unlike the signing generator, this one receives the issuer StoredCertificate itself and
        // no explicit lifetime.
        VmaCaClientCertificateGenerator vmClientCertGenerator = new VmaCaClientCertificateGenerator(
            issuer,
            issuerPrivateKey,
            getX500Name(issuer),
            logic.getSettings().getPublicWebUriOrNull());
        KeyPairWithCertificate keyPairWithCert = vmClientCertGenerator.generate();

        logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VMA_CLIENT_CERTIFICATE_CREATED, "Created VMA client certificate for " + vmClientCertGenerator.getClientCertificateX500Name()));
        return createHelper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_CLIENT, null, issuer);
    }

    /**
     * Decoding failures are logged with the thumbprint and turned into a null return, which
     * callers hand straight to the certificate generators.
     */
    private X500Name getX500Name(StoredCertificate certificate) {
        CertificateX500NameDecoder certificateNameDecoder = new CertificateX500NameDecoder();

        try {
            return certificateNameDecoder.decode(certificate.getCertificate());
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to decode cached certificate %s", certificate.getThumbprint());
            return null;
        }
    }

    private void createCertOnCommit(PssHibernateThreadContext ctxt, StoredCertificate certificate) {

        // Removes the private keys of earlier live roots before the trust-anchor event is queued.
        replaceActiveTrustRoot(certificate);

        // The trust-anchor event fires only after the caller's context commits.
        ctxt.onCommit(this::fireTrustAnchorsChanged);
    }

    /**
     * Removes the private keys of the previously live trust roots, then clears the live caches on commit.
     */
    protected void replaceActiveTrustRoot(StoredCertificate newCert) {

        // Opens its own writable context and commits it here, independently of any context the
        // caller holds.
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Which certificates count as older live roots is decided by findOldLiveTrustRoot for
            // newCert within the VMA_CA type.
            List<StoredCertificate> oldTrustRoot = ctxt.db.certificates.findOldLiveTrustRoot(newCert, StoredCertificateType.VMA_CA);
            for (StoredCertificate sc : oldTrustRoot) {
                StoredPrivateKey spk = sc.getPrivateKey();
                // The key row is deleted and the reference cleared before update, so the
                // certificate row stays but no longer points at a deleted key.
                ctxt.db.privateKeys.delete(spk);
                sc.setPrivateKey(null);
                ctxt.db.certificates.update(sc);
            }
            // Caches are cleared only after commit, so a rolled-back replacement leaves them
            // showing the previous root.
            ctxt.onCommit(() -> {
                liveCertificateCache.clear();
                liveSigningCertificateCache.clear();
                fireActiveTrustRootChanged();
            });
            ctxt.commit();
        }
    }

    public StoredCertificateChain findLiveSigningCert() {
        // Returns null when there is no live signing chain.
        return liveSigningCertificateCache.get();
    }

    /** Key spec for creating a device client certificate. */
    public GenerateKeySpecAdto createDeviceClientCertCreationSpec(String did, String serialNumber) {
        // Device client certificates use the same key spec as any device certificate.
        return createDeviceCertCreationSpec(did, serialNumber);
    }

    public GenerateKeySpecAdto createDeviceCertCreationSpec(String did, String serial) {
        // The key spec depends on both the device identifier and its serial number.
        GenerateKeySpecProvider generateKeySpecProvider = generateKeySpecProviderFactory.createForDevice(did, serial);

        try {
            return generateKeySpecProvider.generate();
        } catch (KeySpecGenerationException e) {
            // A failed key-spec generation is logged and rethrown as an Error, so callers never
            // receive a null spec.
            LOG.error(e, "Failed to generate device key spec for %s", did);
            throw new Error(e);
        }
    }

    public List<StoredCertificate> getServerTrustRoots() {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Uses a read-only context, since it only lists SERVER_TRUST_ROOT certificates.
            return ctxt.db.certificates.findAllRoot(StoredCertificateType.SERVER_TRUST_ROOT, false);
        }
    }

    public Set<TrustAnchor> getClientTrustRoots() {
        return clientTrustAnchorCache.get();
    }

    public void clearClientTrustAnchors() {
        clientTrustAnchorCache.clear();
    }

    /**
     * Resolves the requester for auditing, checks signing capability, then parses the CSR and
     * checks it against the key spec handed out earlier. Signing goes to the CVM or is done
     * locally. Throws GeneralSecurityException when the identifier matches neither a device
     * controller nor a dock controller.
     */
    public StoredCertificateChain signDeviceClientCertRequest(String deviceDid, String csrPem, GenerateKeySpecAdto originalKeySpec) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        // audit location based on device/controller
        DeviceController dc = logic.deviceLogic().findDeviceController(deviceDid);
        final Device device;
        final AuditLocation auditLocation;
        if (dc == null) {
            DockControllerController dockController = logic.dockControllerLogic().findDockController(deviceDid);
            if (dockController == null) {
                throw new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceDid);
            }
            // Dock controllers have no Device, so the audit entry carries only the controller's
            // last known location.
            device = null;
            auditLocation = dockController.getLastKnownLocation();
        } else {
            device = dc.getDevice();
            auditLocation = dc.getAuditLocation();
        }

        // Passing false means that, on a node signing for itself, the VMA security model must be
        // enabled.
        if (!canSignCertificatesRightNow(false)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        // An empty payload is rejected before parsing, with a signing exception rather than a
        // parse error.
        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        // The CSR subject is compared with the x500NameMap and its extensions with the
        // extensionsMap of the spec originally generated for this device.
        new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
        new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);

        if (isCvmIssuingCerts()) {
            // The remote path sends the raw PEM to the CVM. The importer is built for VMA_CA with
            // fireTrustAnchorsChanged as its callback, and no local audit handler is used.
            RemoteCsrSigningHandler remoteCsrSigner = new RemoteCsrSigningHandler(
                getLogic().getVdsClient(),
                new PssDatabaseProviderImpl(logic),
                new CertificateChainImporter(StoredCertificateType.VMA_CA, this::fireTrustAnchorsChanged));
            return remoteCsrSigner.sign(StoredCertificateType.VMA_DEVICE_CLIENT, csrPem);
        }
        // The local audit entry names the device (null for dock controllers) and its location
        // under the SYSTEM session.
        CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
            getLogic().auditLogic(),
            AuditEntryBuilder.create(AuditSession.SYSTEM).withAffectedDevice(device).withLocation(auditLocation),
            AuditTemplateType.VMA_DEVICE_CLIENT_CERT_CREATED,
            null);
        // Device client lifetime comes from VMADeviceClientCertificateLengthDays.
        return signVerifiedCsr(auditHandler, csr, StoredCertificateType.VMA_DEVICE_CLIENT, getInitSettings().getVMADeviceClientCertificateLengthDays());
    }

    /**
     * Signs a device CSR on behalf of a named site. Unlike signDeviceClientCertRequest, it does
     * not call canSignCertificatesRightNow or compare the CSR with a key spec. Its only CSR check
     * is NotACaVerifier, and signing is always local.
     */
    public StoredCertificateChain signDeviceClientCertRequestForSite(String csrPem, String siteName) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        new NotACaVerifier().verify(csr);

        CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
            getLogic().auditLogic(),
            AuditEntryBuilder.create(AuditSession.SYSTEM),
            AuditTemplateType.VMA_DEVICE_CLIENT_CERT_CREATED_FOR_SITE,
            siteName);
        return signVerifiedCsr(auditHandler, csr, StoredCertificateType.VMA_DEVICE_CLIENT, getInitSettings().getVMADeviceClientCertificateLengthDays());
    }

    /**
     * Requires a live root: the issuer is the leaf of liveCertificateCache, and a null chain there
     * would throw NullPointerException. The issuer's key is decrypted per call and never cached.
     */
    private StoredCertificateChain signVerifiedCsr(CsrSignerAuditHandler auditHandler, PKCS10CertificationRequest csr, StoredCertificateType type, int durationDays)
        throws KeyInvalidException, DecryptionFailureException, GeneralSecurityException, EncryptionKeyException, CertificateLogic.CertificateSigningException {

        StoredCertificate issuer = liveCertificateCache.get().getLeafCert();
        // The database handler is given the certificate type and issuer so the new certificate is
        // stored with them; the audit handler is supplied by the caller.
        LocalCsrSigningHandler localCsrSigner = new LocalCsrSigningHandler(
            new CsrX509Decoder(),
            new CsrSigner(),
            new CsrSignerDbHandler(new PssDatabaseProviderImpl(logic), type, issuer),
            auditHandler
        );
        return localCsrSigner.sign(
            issuer,
            csr,
            getPrivateKeyForSigning(issuer),
            durationDays);
    }

    /** Signs a CSR for an app client, checked against the given template. */
    public X509Certificate createAppClientCertificate(String clientId, Map<String, String> csrTemplate, String csrPem) throws GeneralSecurityException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException, CertificateLogic.CertificateSigningException {
        if (!canSignCertificatesRightNow(true)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        new X500NameVerifier(csrTemplate).verify(csr);
        new NotACaVerifier().verify(csr);

        final StoredCertificateChain storedCertificate;
        if (isCvmIssuingCerts()) {
            RemoteCsrSigningHandler remoteCsrSigner = new RemoteCsrSigningHandler(
                getLogic().getVdsClient(),
                new PssDatabaseProviderImpl(logic),
                new CertificateChainImporter(StoredCertificateType.VMA_CA, this::fireTrustAnchorsChanged));
            // Certificates issued through the CVM are requested as TRANSFER_AGENT_CLIENT, the same
            // type used locally.
            storedCertificate = remoteCsrSigner.sign(StoredCertificateType.TRANSFER_AGENT_CLIENT, csrPem);
        } else {
            CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
                getLogic().auditLogic(),
                AuditEntryBuilder.create(AuditSession.SYSTEM).withClient(clientId),
                AuditTemplateType.VMA_APP_CLIENT_CERT_CREATED,
                null);
            // App-client lifetime uses its own setting,
            // VMATransferAgentClientCertificateLengthDays.
            storedCertificate = signVerifiedCsr(auditHandler, csr, StoredCertificateType.TRANSFER_AGENT_CLIENT, getInitSettings().getVMATransferAgentClientCertificateLengthDays());
        }
        // Only the leaf is returned, decoded as an X509Certificate; the rest of the chain is
        // dropped.
        return CertificateUtil.decodeCert(storedCertificate.getLeafCert().getCertificate());
    }

    public StoredCertificate getVmaRootStoredCertificate() {
        // A missing live root yields null plus a warning rather than an exception.
        StoredCertificateChain vmaRoot = liveCertificateCache.get();
        if (vmaRoot == null) {
            LOG.warn("No VMA root certificate found");
            return null;
        }
        return vmaRoot.getLeafCert();
    }

    public String getVmaRootPem() {
        StoredCertificateChain vmaRoot = liveCertificateCache.get();
        if (vmaRoot == null) {
            LOG.warn("No VMA root certificate found");
            return null;
        }
        // The PEM is built from the leaf of the live chain, which is the VMA root itself.
        return CertificateUtil.certToPem(vmaRoot.getLeafCert().getCertificate());
    }

    public StoredCertificate fetchCertificate(long certificateId) {

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
            // Missing, withdrawn and non-VMA_CA certificates all give the same null, so callers
            // cannot tell which case occurred.
            if (sc == null || sc.getWithdrawnDate() != null || !sc.isType(StoredCertificateType.VMA_CA)) {
                return null;
            }
            return sc;
        }
    }

    /**
     * Result of createKeyStoreWithClientCertificate: the root used as issuer, the new client
     * certificate, and a PKCS12 store holding both with the client key.
     */
    public record ClientCertificateInfo(
        StoredCertificate issuerCertificate,
        X509Certificate clientCertificate,
        KeyStore keyStore) {
    }

    /**
     * Generates a fresh client key pair and a certificate signed by the live root's key, then
     * packs them into a password-protected PKCS12 store. Returns null when there is no live root.
     */
    public ClientCertificateInfo createKeyStoreWithClientCertificate(String subject, String password) throws GeneralSecurityException, KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, IOException {

        StoredCertificate vmaRootStoredCertificate = getVmaRootStoredCertificate();
        if (vmaRootStoredCertificate == null) {
            return null;
        }
        X509Certificate rootCertificate = CertificateUtil.decodeCert(vmaRootStoredCertificate.getCertificate());
        // Decrypts via getIssuerPrivateKey, which calls decryptBytes without a key id, unlike the
        // signing path.
        PrivateKey issuerPrivateKey = getIssuerPrivateKey(vmaRootStoredCertificate.getPrivateKey());
        // The client certificate starts now and ends at the earlier of now plus 3650 days and the
        // root's expiry.
        Pair<Instant, Instant> certificateDates = getClientCertificateDates(vmaRootStoredCertificate.getExpiryDate());
        KeyPair clientKeyPair = CertificateUtil.createKeyPair();
        X509Certificate clientCertificate = CertificateUtil.createClientCertificate(
            new X500Name(subject),
            clientKeyPair.getPublic(),
            CertificateUtil.convertX500PrincipalToX500Name(rootCertificate.getSubjectX500Principal()),
            issuerPrivateKey,
            certificateDates.getLeft(),
            certificateDates.getRight());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; setKeyEntry on an uninitialised KeyStore
        // would throw KeyStoreException.
        keyStore.load(null, null);
        // The chain lists the client certificate first, then the root, as KeyStore requires the
        // certificate for the key at index 0; the password protects this entry.
        keyStore.setKeyEntry("ECMS Private Key",
            clientKeyPair.getPrivate(),
            password.toCharArray(),
            new Certificate[] { clientCertificate, rootCertificate });
        return new ClientCertificateInfo(vmaRootStoredCertificate, clientCertificate, keyStore);
    }

    /**
     * Package-private decryption using only the scrambled bytes; getPrivateKeyForSigning also
     * passes the key id.
     */
    PrivateKey getIssuerPrivateKey(StoredPrivateKey privateKey) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, GeneralSecurityException {
        byte[] privateKeyBytes = keyEncryptor.decryptBytes(privateKey.getScrambledPrivateKey());
        return CertificateUtil.decodePrivateKey(privateKeyBytes, privateKey.getPrivateKeyAlgorithm());
    }

    /**
     * Imports a VMA CA from raw bytes, optionally with a private key. With dryRun the import is
     * only attempted, and nothing is persisted or audited here. For an ACTIVE_CA import, signing
     * and client certificates are issued under the imported key and the previous roots lose their
     * keys. Returns the imported CA.
     */
    public synchronized StoredCertificate importCertificate(
        boolean dryRun,
        byte[] certificateBytes,
        String password,
        AuditSession auditSession
    ) throws GeneralSecurityException, ScrambleKeyMissingException, CertificateImportException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException, EncryptionFailureException, CertificateCreateException {

        // Imports are checked against the VmaCaCertificateLengthDays limit and the current VMA
        // trust anchors.
        CertificateVerifier certificateVerifier = new CertificateVerifier("VMA",
            Duration.ofDays(logic.getInitSettings().getVmaCaCertificateLengthDays()),
            vmaTrustAnchorCache.get());

        // Declared outside the try so the audit message can be built after the context closes.
        CertificateImportResult result;
        try (PssHibernateThreadContext ctxt = getContext()) {
            CertificateImporterFactory certificateImporterFactory = new CertificateImporterFactory(certificateVerifier, StoredCertificateType.VMA_CA, keyEncryptor, password, ctxt);
            CertificateImportService certificateImportService = new CertificateImportService(certificateImporterFactory, ctxt);
            result = certificateImportService.tryImport(certificateBytes);

            if (!dryRun) {
                // The first result certificate is the imported CA. When a private key is imported,
                // new signing and client certificates are issued under it using that key.
                StoredCertificate vmca = result.certificates().get(0);

                // This helper takes its key encryptor from logic rather than from the field.
                CertificateCreateHelper certificateCreateHelper = new CertificateCreateHelper(() -> logic.getContext(), logic.getKeyEncryptor());
                if (result.importType() == ImportType.ACTIVE_CA) {
                    StoredCertificate signingCertificate = createSigningCertificate(certificateCreateHelper, vmca, result.privateKey(), auditSession);
                    StoredCertificate vmaClientCertificate = createVmaClientCertificate(certificateCreateHelper, vmca, result.privateKey(), auditSession);
                    // The new certificates are appended after the imported chain, so index 0 stays
                    // the imported CA; the list returned by certificates() must be mutable.
                    result.certificates().addAll(List.of(signingCertificate, vmaClientCertificate));
                }

                // Only a new signing root drops the old VMA keys; a trust-only import keeps them.
                certificateImportService.processAndPersist(result, result.importType() == ImportType.ACTIVE_CA ? this::cleanupCertsBeforeReplacementRoot : (ctx, sc) -> {
                });
                // The anchor cache is cleared only once this context commits.
                ctxt.onCommit(this::clearCachedTrustAnchors);

                if (result.importType() == ImportType.ACTIVE_CA) {
                    // replaceActiveTrustRoot runs in its own context and strips keys from the
                    // earlier live VMA_CA roots.
                    replaceActiveTrustRoot(result.certificates().get(0));
                }
            }
            // Committing also runs the callbacks registered above.
            ctxt.commit();
        }

        if (!dryRun) {
            StringBuilder auditMessage = new StringBuilder("Imported VMA CA ");
            if (result.importType() == ImportType.ACTIVE_CA) {
                auditMessage.append("with private key ");
            }
            // The count includes any signing and client certificates added above. For example, an
            // ACTIVE_CA import of one certificate gives size 3, so the message reads "Imported VMA
            // CA with private key and 2 chained certificates" followed by the subject.
            int chainLength = result.certificates().size();
            if (chainLength > 1) {
                auditMessage.append("and ").append(chainLength - 1).append(" chained certificates ");
            }
            auditMessage.append(result.subjectName());

            logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VMA_CERT_IMPORTED, auditMessage.toString()));
        }
        // For dry runs too, this is the first certificate the import produced.
        return result.certificates().get(0);
    }

    /**
     * Applies CA metadata sent from the CVM. It is ignored unless the VMA CA is CVM-driven, and
     * also when the metadata lacks a live VMA CA with a non-empty certificate.
     */
    public void importCvmMetadata(CvmVmaCaConfiguration cvmVmaCaConfiguration) throws GeneralSecurityException {
        if (!logic.getInitSettings().isVmaCaDrivenByCvm()) {
            return;
        }
        CertificateConfigurationMetadata.CaMetadata vmaCa = cvmVmaCaConfiguration.vmaCa;
        if (vmaCa == null || !vmaCa.live || StringUtil.isEmpty(vmaCa.cert)) {
            return;
        }

        try (PssHibernateThreadContext ctxt = getContext()) {

            // The predicate tells the importer whether the live cache reports a given certificate
            // as INACTIVE.
            CaMetadataImporter importer = new CaMetadataImporter(
                ctxt,
                StoredCertificateType.VMA_CA,
                cert -> liveCertificateCache.getActiveFor(cert) == CertActiveState.INACTIVE);

            boolean trustRootsChanged = importer.importMetadata(List.of(cvmVmaCaConfiguration.vmaCa));
            if (trustRootsChanged) {
                // Anchors are cleared, after commit, only when the importer reports that trust
                // roots changed.
                ctxt.onCommit(this::clearCachedTrustAnchors);
            }
            ctxt.commit();
        }
    }

    protected synchronized void clearCachedTrustAnchors() {
        // Clearing the anchors and firing the event together keeps listeners from seeing stale VMA
        // anchors.
        vmaTrustAnchorCache.clear();
        fireTrustAnchorsChanged();
    }

    synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
        // Both live caches drop entries older than the same threshold, the signing cache first.
        liveSigningCertificateCache.cleanup(expiryThreshold);
        liveCertificateCache.cleanup(expiryThreshold);
    }

    /**
     * Client certificates are valid for 3650 days, but never beyond the root's expiry.
     */
    @SuppressWarnings("SameParameterValue")
    private static Pair<Instant, Instant> getClientCertificateDates(Instant rootExpireDate) {
        Instant startDate = Instant.now();
        Instant endDate = startDate.plus(3650, ChronoUnit.DAYS);
        // Caps the lifetime at the root's expiry. A root expiring in 1000 days gives an end 1000
        // days from now; one expiring in 5000 days gives now plus 3650 days.
        if (endDate.isAfter(rootExpireDate)) {
            endDate = rootExpireDate;
        }
        return Pair.of(startDate, endDate);
    }

    ////////////////////////////////////////////////////////////////////////////
    public StoredCertificateChain unitTest_ensureRootCertificateCreated() throws CertificateCreateException {
        // Test helper: a root with only a common name, valid for 365 days, created under the
        // SYSTEM session.
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        subject.commonName = "UnitTest auto CA";
        return StoredCertificateChain.from(createRootCAAndSingingCert(subject, DateUtil.getInstantMs().plus(365, ChronoUnit.DAYS), AuditSession.SYSTEM));
    }

    synchronized void deleteAllPrivateKeys(boolean deleteCertsForUnitTests) {

        try (PssHibernateThreadContext ctxt = getContext()) {
            // With the flag set, VMA certificate rows are deleted and then all certificates;
            // otherwise only the private keys of the VMA certificate types go.
            if (deleteCertsForUnitTests) {
                ctxt.db.certificates.deleteAllOfType(StoredCertificateType.VMA_CERT_TYPES);
                ctxt.db.certificates.deleteAll();
            } else {
                ctxt.db.certificates.deletePrivateKeysForTypes(StoredCertificateType.VMA_CERT_TYPES);
            }
            // The caches are cleared after commit, so they never point at rows that a rollback
            // would have kept.
            ctxt.onCommit(() -> {
                liveCertificateCache.clear();
                liveSigningCertificateCache.clear();
                clearCachedTrustAnchors();
            });
            ctxt.commit();
        }
    }

    private PrivateKey getPrivateKeyForSigning(StoredCertificate issuer) throws KeyInvalidException, DecryptionFailureException, EncryptionKeyException, GeneralSecurityException {
        StoredPrivateKey issuerPrivateKey = issuer.getPrivateKey();
        // The key id is passed along with the scrambled bytes, so decryption uses the key recorded
        // for this issuer.
        return CertificateUtil.decodePrivateKey(
            keyEncryptor.decryptBytes(issuerPrivateKey.getKeyId(),
                issuerPrivateKey.getScrambledPrivateKey()),
            issuerPrivateKey.getPrivateKeyAlgorithm());
    }

    /////////SITE

    public GenerateKeySpecAdto createSiteSigningCertCreationSpec(VdsSiteController site) {
        liveCertificateCache.get();
        // Produces the spec a site uses to request a VMA signing certificate; generation errors
        // are logged with the site name and rethrown as Error.
        GenerateKeySpecProvider generateKeySpecProvider = generateKeySpecProviderFactory.createForVmaSigningSite(site);

        try {
            return generateKeySpecProvider.generate();
        } catch (KeySpecGenerationException e) {
            LOG.error(e, "Failed to generate site key spec for %s", site.getName());
            throw new Error(e);
        }
    }

    /**
     * Site-side counterpart of signSiteSigningCert. It generates a key pair locally, builds a CSR
     * from the CVM-supplied spec and sends it through sendCsrFunc. On success it stores the
     * encrypted key, the signed certificate and its chain, then makes it the active root. A non-OK
     * response is only logged and the method returns normally.
     */
    public void createSiteCertFromCvmKeySpec(
        GenerateKeySpecAdto keySpec,
        SendCsrFunc sendCsrFunc
    ) throws InterruptedException, GeneralSecurityException, OperatorCreationException, IOException, Transport.TransportException, ScrambleKeyMissingException {
        KeyPair keyPair = CertificateUtil.createKeyPair();
        // The private key never leaves this node; only the CSR built from the spec's subject and
        // extensions is sent.
        PKCS10CertificationRequest csr = CertificateUtil.createCsr(keySpec.x500NameMap, keySpec.extensionsMap, keyPair);

        VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
        adto.purpose = VdsSiteCsrPurpose.VMA_SIGNING;
        // The CSR's DER encoding is wrapped as PEM for transport.
        adto.csr = CertificateUtil.certToPem(csr.getEncoded());

        LOG.info("Sending VMA signing cert creation request to CVM");
        VdsResponse r = sendCsrFunc.sendCsr(adto);

        if (!r.isOk()) {
            LOG.info("Error creating footage signing CA via CVM %s", r);
        } else {

            List<X509Certificate> certificateChain = CertificateAuthorityLogicHelper.extractX509ChainFromCvmCertificateAdto(r);

            // Index 0 of the returned chain is the newly signed certificate; the remaining entries
            // are its issuers.
            X509Certificate signedCertificate = certificateChain.get(0);

            LOG.info("Storing site VMA signing CA cert subject:%s issuer:%s",
                signedCertificate.getSubjectX500Principal(),
                signedCertificate.getIssuerX500Principal());

            logic.log(AuditLog.event(AuditSession.SYSTEM, AuditEntry.EventType.VM_CERT_CREATED_AUTO, "Created VMA signing cert  for site, signed by CVM"));

            final StoredPrivateKey spk;
            final StoredCertificate sc;
            try {
                // The private key is encrypted before anything is saved, and encryption failures
                // are rethrown as GeneralSecurityException.
                spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPair.getPrivate());
                sc = new StoredCertificate(StoredCertificateType.VMA_SIGNING, null, signedCertificate, spk, null);
            } catch (EncryptionKeyException | EncryptionFailureException e) {
                throw new GeneralSecurityException("Error during encryption of the private key", e);
            }

            // Only the database step holds the lock, so the network round trip above runs without
            // blocking other synchronized methods.
            synchronized (this) {
                try (PssHibernateThreadContext ctxt = getContext()) {
                    // The key row is saved before the certificate that references it.
                    ctxt.db.privateKeys.save(spk);
                    ctxt.db.certificates.save(sc);
                    CertificateChainImporter chainImporter = new CertificateChainImporter(StoredCertificateType.VMA_CA, this::fireTrustAnchorsChanged);
                    // The rest of the chain is imported as VMA_CA certificates linked to the new
                    // signing certificate.
                    chainImporter.importChain(ctxt, sc, certificateChain);
                    ctxt.onCommit(this::clearCachedTrustAnchors);
                    // The newly stored VMA_SIGNING certificate is passed as the replacement root,
                    // so keys of the old live VMA_CA roots are removed.
                    replaceActiveTrustRoot(sc);
                    ctxt.commit();
                }
            }
        }
    }

    /**
     * Signs a signing-certificate CSR from a site, after verifying the subject and extensions
     * against the spec issued for it. Signing is local, with VMA_SIGNING type and the
     * signing-certificate lifetime. There is no empty-payload check before parsing.
     */
    public StoredCertificateChain signSiteSigningCert(String siteName, String csrPem, GenerateKeySpecAdto originalKeySpec) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        if (!canSignCertificatesRightNow(false)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
        new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);

        CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
            getLogic().auditLogic(),
            AuditEntryBuilder.createWithSystemSession(),
            AuditTemplateType.VMA_SITE_SIGNING_CERT_CREATED,
            siteName);
        return signVerifiedCsr(auditHandler, csr, StoredCertificateType.VMA_SIGNING, getInitSettings().getVmaSigningCertificateLengthDays());
    }

    private void cleanupCertsBeforeReplacementRoot(PssHibernateThreadContext context, StoredCertificate newCert) {
        // Only a new VMA_CA triggers cleanup; other types pass through untouched.
        if (!newCert.isType(StoredCertificateType.VMA_CA)) {
            return;
        }
        // Only private keys are removed and the certificates remain. Device-client and
        // transfer-agent keys are not affected.
        context.db.certificates.deletePrivateKeysForTypes(Set.of(
            StoredCertificateType.VMA_CA,
            StoredCertificateType.VMA_SIGNING,
            StoredCertificateType.VMA_CLIENT));
    }

    @Override
    public void certificateDeleted(String identifier, AuditSession auditSession) {
        // Each deletion is audited under the caller's session with the certificate identifier.
        logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VM_CERT_DELETED, "Deleted VMA CA certificate " + identifier));
    }

    @Override
    public void certificateDeletedOnCommit() {
        // All three VMA caches are emptied once the deletion commits; the client trust-anchor
        // cache is left alone.
        liveSigningCertificateCache.clear();
        liveCertificateCache.clear();
        vmaTrustAnchorCache.clear();
    }

    @Override
    public void certificatesDeletedComplete(StoredCertificate certificate) {
        // we deleted the CA
        if (certificate.getIssuer() == null) {
            // Replicated certificate metadata is cleared only when the deleted certificate has no
            // issuer.
            logic.certificateLogic().clearReplicatedCertificateMetadata();
        }
    }
}
