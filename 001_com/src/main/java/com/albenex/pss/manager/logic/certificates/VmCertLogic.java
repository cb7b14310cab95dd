/*
 * Acts as the VM certificate authority: it signs device footage and site CA certificate requests,
 * obtains its own site CA certificate from the CVM, and keeps the stored VM CA trust roots in step
 * with replicated CVM metadata. Both signing entry points delegate to the inherited
 * signCertRequest, differing only in validity length, certificate type, audit details and the
 * optional site name. Site certificate creation runs from a key spec (built by
 * createSiteCertCreationSpec) through a locally generated key pair and CSR to a caller-supplied
 * send function, then stores the returned chain as the new active VM CA root. Stored roots,
 * private keys and the cached trust anchors are shared state; writes to them go through a database
 * context and clear the cache only after commit.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DecryptionFailureException;
import com.albenex.pss.util.EncryptionFailureException;
import com.albenex.pss.util.EncryptionKeyException;
import com.albenex.pss.util.KeyInvalidException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ScrambleKeyMissingException;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;

public class VmCertLogic extends BaseCertificateAuthorityLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Fixes the authority context to the VM CA variant built from the init settings, so every
     * inherited operation works on VM CA certificates.
     */
    protected VmCertLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
        super(logic, listeners, keyEncryptor, CertificateAuthorityContext.forVmCa(logic.getInitSettings()));
    }

    public StoredCertificateChain signDeviceFootageCertRequest(String deviceDid, String csrPem, GenerateKeySpecAdto originalKeySpec)
            throws GeneralSecurityException, ScrambleKeyMissingException, KeyInvalidException,
            CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        // The device must be known before signing, because its device record and audit location
        // are put on the audit entry.
        DeviceController dc = logic.deviceLogic().findDeviceController(deviceDid);
        if (dc == null) {
            throw new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceDid);
        }

        // Validity comes from the VM device signing length in the init settings. The last argument
        // is null here, whereas signSiteCaCertRequest passes the site name in that position.
        return signCertRequest(
                csrPem,
                originalKeySpec,
                getInitSettings().getVMDeviceSigningCertificateLengthDays(),
                StoredCertificateType.VM_DEVICE_SIGNING,
                AuditEntryBuilder.createWithSystemSession()
                        .withSafeAffectedDevice(dc.getDevice())
                        .withLocation(dc.getAuditLocation()),
                AuditTemplateType.DEVICE_SIGNING_CERTIFICATE_CREATED,
                null
        );
    }

    public StoredCertificateChain signSiteCaCertRequest(String siteName, String csrPem,  GenerateKeySpecAdto originalKeySpec)
            throws GeneralSecurityException, ScrambleKeyMissingException, KeyInvalidException,
            CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        // Unlike device signing, the audit entry carries no affected device or location, and the
        // site name is passed as the final argument.
        return signCertRequest(
                csrPem,
                originalKeySpec,
                getInitSettings().getSiteCaCertificateLengthDays(),
                StoredCertificateType.VM_SITE_CA,
                AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.SITE_VMCA_CERTIFICATE_CREATED,
                siteName
        );
    }

    // --- CVM creating site certificates --------------------------------------------------------------------------------

    public GenerateKeySpecAdto createSiteCertCreationSpec(VdsSiteController site) {
        findLiveRootCert();

        GenerateKeySpecAdto keySpec = new GenerateKeySpecAdto();
        // Site keys are always requested as EC keys on the prime256v1 curve.
        keySpec.algorithm = GenerateKeySpecAdto.KeyAlgorithm.EC_prime256v1;
        keySpec.x500NameMap = getSiteKeySpecX500NameMap(site);
        keySpec.extensionsMap = getSiteKeySpecExtensionMap();
        return keySpec;
    }

    private Map<String, String> getSiteKeySpecX500NameMap(VdsSiteController site) {

        HashMap<String, String> x500Name = new HashMap<>();
        // The common name is "Site " followed by the base station UUID. L is put after
        // addCommonX500NameFields, so any L value set there is overwritten by the site name.
        x500Name.put("CN", "Site " + site.getBasestation().getUuid());
        addCommonX500NameFields(x500Name);
        x500Name.put("L", site.getName());
        return x500Name;
    }

    private Map<String, String> getSiteKeySpecExtensionMap() {
        try {
            HashMap<String, String> extensions = new HashMap<>();
            // Maps the basic constraints OID to the hex of its DER encoding with CA set to true.
            // createSiteVmCaCsr later decodes this hex back into the extension value.
            extensions.put(
                    Extension.basicConstraints.getId(),
                    Hex.toHexString(new BasicConstraints(true).getEncoded("DER")));
            return extensions;
        } catch (IOException e) {
            throw new Error(e); // Should not happen - developer error
        }
    }

    public void tryCreateSiteCertFromCvmKeySpec(GenerateKeySpecAdto keySpec, SendCsrFunc sendCsrFunc)
            throws InterruptedException, GeneralSecurityException, OperatorCreationException, IOException,
            Transport.TransportException, ScrambleKeyMissingException, CertificateImportException {

        // A fresh key pair is generated locally. Only the CSR leaves this method; the private key
        // is kept and stored once the CVM answers.
        KeyPair keyPair = CertificateUtil.createKeyPair();

        PKCS10CertificationRequest csr = createSiteVmCaCsr(keySpec, keyPair);

        VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
        // The DER-encoded CSR is converted to PEM text with the same helper that is used for
        // certificates.
        adto.csr = CertificateUtil.certToPem(csr.getEncoded());

        LOG.info("Sending VMCA creation request to CVM");
        VdsResponse r = sendCsrFunc.sendCsr(adto);

        // A non-OK response is only logged. Nothing is stored and no exception is thrown, so the
        // method simply returns.
        if (!r.isOk()) {
            LOG.info("Error creating VM CA via CVM %s", r);
        } else {
            // A missing or empty payload on an OK response throws an Error rather than one of the
            // declared checked exceptions.
            X509CertificateAdto certAdto = r.getPayload(X509CertificateAdto.class);
            if (certAdto == null) {
                throw new Error("No cert ADTO received from CVM");
            }
            if (certAdto.certificates == null || certAdto.certificates.isEmpty()) {
                throw new Error("Empty cert ADTO received from CVM");
            }

            List<X509Certificate> certChain = new ArrayList<>();
            // Each PEM string is decoded in order, and index 0 is treated as the leaf below.
            for (String c : certAdto.certificates) {
                certChain.add(CertificateUtil.decodeCert(c.getBytes(StandardCharsets.UTF_8)));
            }

            X509Certificate leaf = certChain.get(0);
            LOG.info("Storing site VMCA cert subject:%s issuer:%s", leaf.getSubjectX500Principal(), leaf.getIssuerX500Principal());

            logic.log(AuditLog.event(AuditSession.SYSTEM, AuditEntry.EventType.VM_CERT_CREATED_AUTO, "Created VMCA certificate for site, signed by CVM"));

            StoredPrivateKey spk;
            StoredCertificate sc;

            try {
                // The private key is encrypted through keyEncryptor before storage. Encryption
                // failures are rethrown as GeneralSecurityException, so nothing is saved.
                spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPair.getPrivate());
                // The certificate is stored as a VM_CA root tied to the encrypted key, making it
                // usable for signing.
                sc = new StoredCertificate(StoredCertificateType.VM_CA, null, certChain.get(0), spk, null);
            } catch (EncryptionKeyException | EncryptionFailureException e) {
                throw new GeneralSecurityException("Error during encryption of the private key", e);
            }

            // Locking on this serialises the save and the active-root swap with other synchronized
            // methods on this object, such as canSignCertificatesRightNow.
            synchronized (this) {
                try (
                        PssHibernateThreadContext ctxt = getContext()
                ) {
                    ctxt.db.privateKeys.save(spk);
                    ctxt.db.certificates.save(sc);
                    importChain(ctxt, sc, certChain);
                    // Registering the cache clear as a commit callback means a failed transaction
                    // leaves the cached trust anchors untouched.
                    ctxt.onCommit(this::clearCachedTrustAnchors);
                    // The active trust root is replaced before commit, inside the same context as
                    // the saves.
                    this.replaceActiveTrustRoot(sc);
                    ctxt.commit();
                }
            }
        }
    }

    private PKCS10CertificationRequest createSiteVmCaCsr(GenerateKeySpecAdto keySpec, KeyPair keyPair)
            throws GeneralSecurityException, OperatorCreationException {
        X500NameBuilder principalBuilder = new X500NameBuilder();
        // Attribute names such as CN or L are mapped to OIDs through BCStyle. Unknown names are
        // dropped with a log line, and the RDN order follows the map's iteration order.
        for (Map.Entry<String, String> entry : keySpec.x500NameMap.entrySet()) {
            ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
            if (oid != null) {
                principalBuilder.addRDN(oid, entry.getValue());
            } else {
                LOG.info("Cannot convert X500 Name element %s to OID - ignoring", entry.getKey());
            }
        }

        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(principalBuilder.build(), keyPair.getPublic());

        if (keySpec.extensionsMap != null) {
            ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
            for (Map.Entry<String, String> entry : keySpec.extensionsMap.entrySet()) {
                ASN1ObjectIdentifier keyIdentifier = new ASN1ObjectIdentifier(entry.getKey());
                extensionsGenerator.addExtension(keyIdentifier, true, Hex.decode(entry.getValue()));
            }

            // Extensions travel in the CSR as a PKCS#9 extensionRequest attribute, which is what
            // CAs read when copying requested extensions.
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
        }

        // The signature algorithm is chosen from the private key's algorithm name, so an EC key
        // gets an EC signature algorithm.
        JcaContentSignerBuilder signerBuilder =
                new JcaContentSignerBuilder(CertificateUtil.getSignatureAlgorithmForKey(keyPair.getPrivate().getAlgorithm()));

        ContentSigner signer = signerBuilder.build(keyPair.getPrivate());

        PKCS10CertificationRequest csr = builder.build(signer);
        return csr;
    }

    // ----- replication -----------------------------------------------------------------------------------------------


    void importCvmMetadata(CertificateConfigurationMetadata certificateMetadata) throws GeneralSecurityException, ScrambleKeyMissingException {
        try (
                PssHibernateThreadContext ctxt = getContext()) {
            boolean trustRootsChanged = importReplicatedTrustRoots(ctxt, certificateMetadata.getVmCaTrustRoots());

            // The cache is cleared only when the import actually changed a root, and only after
            // commit.
            if (trustRootsChanged) {
                ctxt.onCommit(this::clearCachedTrustAnchors);
            }
            ctxt.commit();
        }
    }

    private boolean importReplicatedTrustRoots(PssHibernateThreadContext ctxt, List<CertificateConfigurationMetadata.CaMetadata> certificates) throws GeneralSecurityException {
        boolean trustRootsChanged = false;
        // A null list changes nothing and returns false. An empty list leaves every stored root
        // unmatched, so inactive ones are withdrawn.
        if (certificates != null) {
            // This list is used as a work list: matched roots are removed, so whatever remains is
            // stored but absent from the metadata.
            List<StoredCertificate> certs = ctxt.db.certificates.findAllRoot(StoredCertificateType.VM_CA, true);
            for (CertificateConfigurationMetadata.CaMetadata certificate : certificates) {
                byte[] certBytes = certificate.getCert();
                // Roots are matched by byte-for-byte comparison of the encoded certificate.
                StoredCertificate sc = certs.stream().filter(scl -> Arrays.compare(certBytes, scl.getCertificate()) == 0).findFirst().orElse(null);
                if (sc != null) {
                    // Clearing the withdrawn date counts as a change only if the root had been
                    // withdrawn.
                    if (sc.getWithdrawnDate() != null) {
                        trustRootsChanged = true;
                    }
                    sc.setWithdrawnDate(null);
                    certs.remove(sc);
                } else {
                    // Roots seen only in the metadata are stored without a private key, so they
                    // act as trust anchors, not signers.
                    X509Certificate cert = CertificateUtil.decodeCert(certificate.getCert());
                    sc = new StoredCertificate(StoredCertificateType.VM_CA, null, cert, null, null);
                    ctxt.db.certificates.save(sc);
                    trustRootsChanged = true;
                }
            }
            // Example: stored A, B, C and metadata A, D. A is kept or restored, D is added, and B
            // and C are withdrawn only if their state is INACTIVE.
            for (StoredCertificate c : certs) {
                CertActiveState activeState = getActiveState(c);
                if (activeState == CertActiveState.INACTIVE) {
                    trustRootsChanged = true;
                    c.setWithdrawnDate(DateUtil.getInstantMs());
                }
            }
        }
        return trustRootsChanged;
    }

    // ----- listeners -------------------------------------------------------------------------------------------------

    @Override
    protected void fireTrustAnchorsChanged() {
        // Signals only the trust-anchor flag, so listeners can tell this from an active-root
        // change.
        final ConfigChangeInfo cci = new ConfigChangeInfo();
        cci.vmCaTrustAnchorsChanged = true;
        this.listeners.fireConfigurationChanged(cci);
    }

    @Override
    protected void fireActiveTrustRootChanged() {
        final ConfigChangeInfo cci = new ConfigChangeInfo();
        // Sets only the active VM CA flag on the change notice.
        cci.activeVmCaChanged = true;
        this.listeners.fireConfigurationChanged(cci);
    }


    // ----- accessors -------------------------------------------------------------------------------------------------

    @Override
    public synchronized boolean canSignCertificatesRightNow() {
        // Signing additionally needs device footage signing to be enabled in the settings, on top
        // of the base checks.
        if (!super.canSignCertificatesRightNow()) {
            return false;
        }
        return getSettings().isDeviceFootageSigningEnabled();
    }

}
