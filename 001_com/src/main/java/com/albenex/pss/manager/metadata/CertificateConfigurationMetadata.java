/*
 * Builds a replicable snapshot of the estate's certificate configuration. Each stored certificate
 * is sorted into lists by every type mapping it carries, and the estate BLE private key is
 * decrypted and base64-encoded. CaMetadata wraps a single certificate, optionally with its
 * decrypted private key. A key-validity or decryption failure is logged and leaves that key out
 * instead of stopping the build. The constructor calls recomputeHash only after every field is
 * set, and unavailable() yields an empty instance flagged as unavailable that still gets a hash.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CertificateConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    
    private static final Log LOG = Log.makeLog();

    // False when built via unavailable(); the other properties are then not populated
    private boolean available;
    
    private List<CaMetadata> estateAuthCerts; // can be null
    
    /**
     * Stays null when no ESTATE_BLE_KEY key is present or every such key fails to decrypt. With
     * several such keys, each successful decryption overwrites the previous one, so the last one
     * wins.
     */
    private String estateBleKey; // Base 64 encoded
    
    private List<CaMetadata> androidAuthCerts; // can be null
    
    private boolean footageSigningEnabled;
    
    private List<CaMetadata> vmCaTrustRoots; //non-null unless unavailable
    private List<CaMetadata> vmaServerTrustAnchors; //non-null unless unavailable
    private List<CaMetadata> vmaClientTrustAnchors; //non-null unless unavailable
    
    /**
     * Base64 form of one CA certificate. withdrawn is true whenever a withdrawn date is set. live
     * reports whether a private key is stored for the certificate, whether or not that key was
     * included.
     */
    public static class CaMetadata {
        
        public String cert;
        public String privateKey; // Only included when requested and the certificate is not withdrawn.
        public String privateKeyAlg; // Set together with privateKey.
        public boolean withdrawn;
        public boolean live;
        
        protected CaMetadata() {}
        
        public CaMetadata(StoredCertificate caCert) {
            this.cert = StringUtil.toBase64(caCert.getCertificate());
            this.withdrawn = caCert.getWithdrawnDate() != null;
            this.live = caCert.getPrivateKey() != null;
        }
        
        /**
         * Decrypts the private key only when all three conditions hold: it was requested, the
         * certificate is not withdrawn, and a key exists. A KeyInvalidException or
         * DecryptionFailureException is logged and leaves both privateKey and privateKeyAlg null.
         * An EncryptionKeyException propagates to the caller.
         */
        public CaMetadata(StoredCertificate caCert, KeyEncryptor keyEncryptor, boolean includePrivateKey) throws EncryptionKeyException {
            this(caCert);
            
            StoredPrivateKey privateKey = caCert.getPrivateKey();
            if (includePrivateKey && !withdrawn && privateKey != null) {
                try {
                    this.privateKey = StringUtil.toBase64(keyEncryptor.decryptBytes(privateKey.getKeyId(), privateKey.getScrambledPrivateKey()));
                    // Assigned only after decryption succeeds, so the algorithm is never set
                    // without its key.
                    this.privateKeyAlg = privateKey.getPrivateKeyAlgorithm();
                } catch (KeyInvalidException e) {
                    LOG.error(e, "Cannot replicate estate auth CA private key");
                } catch (DecryptionFailureException e) {
                    LOG.error(e, "Cannot replicate estate auth CA private key, unable to decrypt");
                }
            }
        }
        
        /**
         * Reverses the base64 encoding done in the constructor.
         */
        public byte[] getCert() {
            return StringUtil.base64toByteArray(cert);
        }
    }
    
    protected CertificateConfigurationMetadata() {}
    
    /**
     * A certificate mapped to several types lands in several lists. For example, one mapped to
     * both COMPAPP_AUTH_CA and ANDROID_SSL_CA gives two separate CaMetadata objects, one in each
     * auth list.
     */
    public CertificateConfigurationMetadata(List<StoredCertificate> certificates, List<StoredPrivateKey> privateKeys, KeyEncryptor keyEncryptor, boolean footageSigningEnabled) throws ScrambleKeyMissingException, EncryptionKeyException {
        this.available = true;
        
        this.estateAuthCerts = new ArrayList<>();
        this.androidAuthCerts = new ArrayList<>();
        this.vmCaTrustRoots = new ArrayList<>();
        this.vmaServerTrustAnchors = new ArrayList<>();
        this.vmaClientTrustAnchors = new ArrayList<>();
        
        this.footageSigningEnabled = footageSigningEnabled;
        
        // The two auth CA lists keep withdrawn certificates, flagged as withdrawn and without
        // keys. The three trust lists skip withdrawn certificates entirely and never carry private
        // keys.
        for (StoredCertificate cert : certificates) {
            for (StoredCertificateTypeMapping certType : cert.getTypes()) {
                switch (certType.getCertificateType()) {
                case COMPAPP_AUTH_CA:
                    estateAuthCerts.add(new CaMetadata(cert, keyEncryptor, true));
                    break;
                case ANDROID_SSL_CA:
                    androidAuthCerts.add(new CaMetadata(cert, keyEncryptor, true));
                    break;
                case FOOTAGE_SIGNING_CA:
                    if (cert.getWithdrawnDate() == null) {
                        vmCaTrustRoots.add(new CaMetadata(cert));
                    }
                    break;
                case SERVER_TRUST_ROOT:
                    if (cert.getWithdrawnDate() == null) {
                        vmaServerTrustAnchors.add(new CaMetadata(cert));
                    }
                    break;
                case CLIENT_TRUST_ROOT:
                    if (cert.getWithdrawnDate() == null) {
                        vmaClientTrustAnchors.add(new CaMetadata(cert));
                    }
                    break;
                default: break;
                }
            }
        }
        
        for (StoredPrivateKey privateKey : privateKeys) {
            if (privateKey.getType() == StoredPrivateKeyType.ESTATE_BLE_KEY) {
                try {
                    this.estateBleKey = StringUtil.toBase64(keyEncryptor.decryptBytes(privateKey.getKeyId(), privateKey.getScrambledPrivateKey()));
                } catch (KeyInvalidException e) {
                    LOG.error(e, "Cannot replicate estate BLE key");
                } catch (DecryptionFailureException e) {
                    LOG.error(e, "Cannot replicate estate BLE key, unable to decrypt");
                }
            }
        }
        
        // Runs last so that the hash is computed over the fully populated fields.
        recomputeHash();
    }
    
    /**
     * Leaves available false, every list null, estateBleKey null and footageSigningEnabled false.
     * The hash is still computed for this empty state.
     */
    public static CertificateConfigurationMetadata unavailable() {
        CertificateConfigurationMetadata config = new CertificateConfigurationMetadata();
        config.recomputeHash();
        return config;
    }

    public boolean isAvailable() {
        return available;
    }

    public List<CaMetadata> getEstateAuthCerts() {
        return estateAuthCerts;
    }

    /**
     * Decodes the stored base64 string each time it is called.
     */
    public byte[] getEstateBleKey() {
        return StringUtil.base64toByteArray(estateBleKey);
    }

    public List<CaMetadata> getAndroidAuthCerts() {
        return androidAuthCerts;
    }

    public List<CaMetadata> getVmCaTrustRoots() {
        return vmCaTrustRoots;
    }

    public List<CaMetadata> getVmaServerTrustAnchors() {
        return vmaServerTrustAnchors;
    }

    public List<CaMetadata> getVmaClientTrustAnchors() {
        return vmaClientTrustAnchors;
    }

    public boolean isFootageSigningEnabled() {
        return footageSigningEnabled;
    }
    
}
